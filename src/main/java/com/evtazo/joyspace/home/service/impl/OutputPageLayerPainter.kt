/*
 * Paints one template layer onto an existing Cairo surface, used as a (Layer) -> Unit function.
 * Each image slot typed "user" is filled from the order's uploaded images and each "sticker" slot
 * from srcDir, both through NTemplateServiceImpl; other types are skipped. For ID-photo products
 * with a non-blank note, it also renders the note to note.png in outputDir and draws that file
 * after the user image, so the note lies on top.
 */
package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.Layer
import com.evtazo.joyspace.home.dto.PrintOrderImageDTO
import com.evtazo.joyspace.home.dto.ProductType
import com.evtazo.joyspace.home.dto.Scene
import com.evtazo.joyspace.home.service.PrintProcess
import java.io.File

internal class OutputPageLayerPainter(
        private val productType: Int,
        private val orderItemImages: List<PrintOrderImageDTO>,
        private val service: NTemplateServiceImpl,
        private val printResolution: Int,
        private val printProcess: PrintProcess,
        private val surfaceId: Int,
        private val srcDir: File,
        private val productName:String?,
        private val note: String?,
        private val outputDir: File,
        private val noteColorStr:String?,
        private val page: Scene) : (Layer) -> Unit {


    override fun invoke(imageLayer: Layer) {

        for (img in imageLayer.images) {
            NTemplateServiceImpl.log.debug("img.type: " + img.type)
            if (img.type == "user") {
                // Other products match the order image named "<pageId>_<slotId>", e.g. page 3 slot
                // 7 needs "3_7", and leave the slot empty if none exists; ID photos take the first
                // order image, so an empty list throws.
                val userImg = if (productType != ProductType.ID_PHOTO.value) {
                    orderItemImages.firstOrNull { it.name == "${page.id}_${img.id}" }
                } else {
                    orderItemImages[0]
                }
                if (null != userImg) {
                    service.paintUserImage(img, printResolution, printProcess, surfaceId, userImg, srcDir,productType,productName,note)
                }
                if (productType == ProductType.ID_PHOTO.value) {
                    if (!note.isNullOrBlank()) {
                        val noteImage = File(outputDir, "note.png")
                        // Note placement converts with printResolution.
                        val x = service.mmToPixel(img.x, printResolution)
                        val y = service.mmToPixel(img.y, printResolution)
                        val width = service.mmToPixel(img.width, printResolution)
                        val height = service.mmToPixel(img.height, printResolution)
                        // 结婚类产品的备注字幕特殊处理
                        if(productName!=null && productName.indexOf("结婚",0)>-1){
                            var newNote = note!!;
                            // Short notes are centred by padding: the loop 0..otherL adds otherL+1
                            // spaces per side, so an 11-character note gets 16 on each side (43
                            // characters) before the extra eight in the call.
                            if(note.length < 41){
                                val otherL = (41 - note.length)/2;
                                for(j in 0..otherL){
                                    newNote = ' '+newNote+' '
                                }
                            }
                            service.createNoteImage(width.toInt(), height.toInt(), service.mmToPixel(60.0, 360).toInt(), service.mmToPixel(4.0, 360).toInt(), 2, 32, "        " + newNote + "        ", noteColorStr?:"", noteImage)
                        }else{
                            var newNote = note!!;
                            // Same padding with a limit of 18: a 10-character note gets 5 spaces
                            // per side (20 characters), then two more per side in the call.
                            if(note.length < 18){
                                val otherL = (18 - note.length)/2;
                                for(j in 0..otherL){
                                    newNote = ' '+newNote+' '
                                }
                            }
                            service.createNoteImage(width.toInt(), height.toInt(), service.mmToPixel(55.0, 360).toInt(), service.mmToPixel(7.0, 360).toInt(), 8, 70, "  " + newNote + "  ", noteColorStr?:"", noteImage)
                        }

                        // The note is drawn only if createNoteImage produced the file; a reply
                        // without a surface id falls back to -1.
                        if (noteImage.exists()) {
                            val data = (printProcess.runCommand(CairoLoadSurfaceFromPNGCommand(noteImage.absolutePath)) as CairoSurfaceIdRet).data
                            val noteSurfaceId = data?.surfaceId ?: -1
                            NTemplateServiceImpl.log.info("加载note 图层")
                            NTemplateServiceImpl.log.info("$x $y $width $height")
                            printProcess.runCommand(CairoDrawImageCommand(surfaceId, noteSurfaceId, x, y, width, height))
                        }
                    }

                }
            } else if (img.type == "sticker") {
                service.paintStickerImage(img, printResolution, printProcess, surfaceId, srcDir)
            }
        }
    }

}

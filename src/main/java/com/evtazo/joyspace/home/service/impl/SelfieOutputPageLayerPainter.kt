/*
 * Paints one template layer onto a Cairo surface like OutputPageLayerPainter, but with no note
 * handling: "user" slots get an order image, "sticker" slots a sticker, and other types are
 * skipped.
 */
package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.Layer
import com.evtazo.joyspace.home.dto.PrintOrderImageDTO
import com.evtazo.joyspace.home.dto.ProductType
import com.evtazo.joyspace.home.dto.Scene
import com.evtazo.joyspace.home.service.PrintProcess
import java.io.File

internal class SelfieOutputPageLayerPainter(
        private val productType: Int,
        private val orderItemImages: List<PrintOrderImageDTO>,
        private val service: NTemplateServiceImpl,
        private val printResolution: Int,
        private val printProcess: PrintProcess,
        private val surfaceId: Int,
        private val srcDir: File,
        private val page: Scene) : (Layer) -> Unit {


    override fun invoke(imageLayer: Layer) {
        for (img in imageLayer.images) {

            if (img.type == "user") {
                // Non-ID-photo slots look up the order image named "<pageId>_<slotId>" and stay
                // empty when it is absent; ID photos take the first image, which throws on an
                // empty list. Product name and note are passed as empty strings.
                val userImg = if (productType != ProductType.ID_PHOTO.value) {
                    orderItemImages.firstOrNull { it.name == "${page.id}_${img.id}" }
                } else {
                    orderItemImages[0]
                }
                if (null != userImg) {
                    service.paintUserImage(img, printResolution, printProcess, surfaceId, userImg, srcDir,productType,"","")
                }

            } else if (img.type == "sticker") {
                service.paintStickerImage(img, printResolution, printProcess, surfaceId, srcDir)
            }
        }
    }

}

/*
 * Turns one print order item into files on disk. createOrderItemOutputImage looks up the item's
 * template by product id, picks a print resolution, and sends each template scene (a page) to an
 * output routine chosen by product type. Some routines render the page onto a surface owned by a
 * PrintProcess. That process is fetched from the Spring context and closed when the routine ends.
 * Rendering paints the background, image and front layers in that order through a layer painter
 * that is given this service, the process and the surface. Other routines copy the user's uploaded
 * file unchanged. When direct printing applies, a JSON file beside each output records the page
 * size in millimetres.
 */
package com.evtazo.joyspace.home.service.impl

import com.fasterxml.jackson.databind.ObjectMapper
import com.evtazo.joyspace.home.dto.HomeNoticeInfo
import com.evtazo.joyspace.home.dto.ImageOutputInfo
import com.evtazo.joyspace.home.dto.Img
import com.evtazo.joyspace.home.dto.NewImageProcessParams
import com.evtazo.joyspace.home.dto.PrintOrderDTO
import com.evtazo.joyspace.home.dto.PrintOrderImageDTO
import com.evtazo.joyspace.home.dto.PrintOrderItem
import com.evtazo.joyspace.home.dto.ProductType
import com.evtazo.joyspace.home.dto.Scene
import com.evtazo.joyspace.home.event.HomeNoticeEvent
import com.evtazo.joyspace.home.event.HomeNoticeMessage
import com.evtazo.joyspace.home.service.FileDownloadService
import com.evtazo.joyspace.home.service.HomeErrorLogService
import com.evtazo.joyspace.home.service.ImageProcessService
import com.evtazo.joyspace.home.service.NTemplateService
import com.evtazo.joyspace.home.service.PrintProcess
import com.evtazo.joyspace.home.service.PrintStationService
import com.evtazo.joyspace.home.service.SettingService
import com.evtazo.joyspace.home.service.SystemService
import com.evtazo.joyspace.home.util.Utils

import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileOutputStream
import java.net.URLEncoder
import java.nio.file.Files
import java.util.UUID

import javax.imageio.ImageIO

import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.ApplicationContext
import org.springframework.context.ApplicationEventPublisher
import org.springframework.stereotype.Component

/**
 * Spring component whose collaborators are field-injected lateinit properties, so reading any of
 * them before the container has set it throws UninitializedPropertyAccessException.
 */
@Component
class NTemplateServiceImpl : NTemplateService {
    companion object {
        val log = LoggerFactory.getLogger(NTemplateServiceImpl::class.java)
    }
    @Autowired
    lateinit var systemService: SystemService
    @Autowired
    lateinit var settingService: SettingService
    /**
     * Gives the printer type used to choose the resolution, and the session id used when a failed
     * template download is reported.
     */
    @Autowired
    lateinit var printStationService: PrintStationService
    /**
     * Resizes and converts user and template images into PNG files, which are then loaded as
     * surfaces.
     */
    @Autowired
    lateinit var imageProcessService: ImageProcessService
    @Autowired
    lateinit var fileDownloadService: FileDownloadService
    /**
     * Used to fetch a PrintProcess bean at the start of every output routine.
     */
    @Autowired
    lateinit var applicationContext: ApplicationContext
    /**
     * Parses each image's processParams JSON string and writes the page-size JSON files.
     */
    @Autowired
    lateinit var objectMapper: ObjectMapper
    /**
     * Publishes a HomeNoticeEvent when a template resource cannot be downloaded.
     */
    @Autowired
    lateinit var eventPublisher: ApplicationEventPublisher
    @Autowired
    lateinit var homeErrorLogService: HomeErrorLogService


    /**
     * Returns the absolute paths of the files meant for printing, in scene order. It returns an
     * empty list when the order holds no template under the item's product id. Preview images are
     * written but never returned. Document and web-article copies are added without checking the
     * file. Every other branch adds a path only when it is non-empty and the file exists, which
     * drops pages whose surface could not be created.
     */
    override fun createOrderItemOutputImage(printOrder: PrintOrderDTO, orderItem: PrintOrderItem, outputDir: File): List<String> {
        val isDIYProduct = ProductType.isDIYProduct(orderItem.productType)
        val isCDProduct = ProductType.isCDProduct(orderItem.productType)
        // Direct printing needs both a direct-print product type and an order printType other than
        // 1. For any other combination, no JSON size file is written beside the outputs.
        val isDirectPrint = ProductType.isDirectPrintProduct(orderItem.productType) && 1 != printOrder.printType
        log.info("Create Order item output image, orderId: ${printOrder.id}, orderItemId: ${orderItem.id}, productType: ${orderItem.productType}")
        // The source folder is built from the order id and item id under the working directory.
        // User images are read from here, and processed temp copies of them are written back into
        // it.
        val srcDir = systemService.getDirInWorkingDir("PrintOrder", printOrder.id, "orderItem_${orderItem.id}", "src")

        //获取template的定义
        val template = printOrder.productTemplate[orderItem.productId.toString()]
        // Without a template for this product, nothing is written and the empty list is returned.
        if (template != null) {

            //计算分辨率
            val printerType = printStationService.printerType
            // On the PHOTOME printer model the resolution is always 305. Otherwise a template of
            // type TEMPLATE uses its own printResolution when set, and everything else uses 360.
            // For example, a TEMPLATE with printResolution 300 on another printer renders at 300,
            // while the same template with any other type renders at 360.
            val printResolution = if (printerType != null && printerType.name == systemService.PHOTOME_PRINTER_MODEL_NAME) {
              305
            } else {
                if (template.printResolution != null && template.type == ProductType.TEMPLATE.value) {
                    template.printResolution ?: 360
                } else {
                    360
                }
            }
            log.info("this printer type is ${printStationService.printerType?.name}, this order output image print resolution is : $printResolution")

            val outputImageFiles = mutableListOf<String>()
            // Document-printer products: DOCUMENT and WEB_ARTICLES copy the user file, COPY either
            // copies or renders, and DOC_PIC renders the page. Any other type in this group
            // produces no output at all.
            if(ProductType.isDocumentPrinter(orderItem.productType)) {
                // 文档类产品打印
                for (page in template.scenes) {
                    if(ProductType.DOCUMENT.value == orderItem.productType || ProductType.WEB_ARTICLES.value == orderItem.productType){
                        log.info("document print output ...")
                        // Every scene copies the same first user image, and its path is added
                        // without the existence check used elsewhere.
                        val outputFilePath = outputPageForDocument(srcDir, outputDir, page, printResolution, isDirectPrint, orderItem.productType, orderItem.orderImages)
                        outputImageFiles.add(outputFilePath)
                    }else{
                        if(ProductType.COPY.value == orderItem.productType){
                            log.info("copy print output ...")
                            // For the listed product ids, the user's file is copied as is with an
                            // A4 size file. Every other COPY product is rendered from its layers,
                            // then fitted onto a 210 x 297 mm canvas inside outputPage.
                            var outputFilePath = if(orderItem.productId == 755 || orderItem.productId == 756 || orderItem.productId == 718 || orderItem.productId == 719 || orderItem.productId == 1720){
                                log.info("复印产品直接用用户图片输出")
                                outputPageForCopySinglePage(srcDir, outputDir, page, printResolution, isDirectPrint, orderItem.productType, orderItem.orderImages)
                            }else {
                                outputPage(srcDir, outputDir, page, printResolution, isDirectPrint, orderItem.productType,
                                    orderItem.productName, orderItem.note, orderItem.noteColor, orderItem.orderImages)
                            }
                            // An empty path means the surface could not be created, so that page
                            // is skipped.
                            if (outputFilePath != "" && File(outputFilePath).exists()) {
                                outputImageFiles.add(outputFilePath)
                            }
                        }else{
                            if(ProductType.DOC_PIC.value == orderItem.productType){
                                val outputFilePath = outputPage(srcDir, outputDir, page, printResolution, isDirectPrint, orderItem.productType,
                                    orderItem.productName, orderItem.note, orderItem.noteColor, orderItem.orderImages)
                                if (outputFilePath != "" && File(outputFilePath).exists()) {
                                    outputImageFiles.add(outputFilePath)
                                }
                            }
                        }
                    }
                }
            }else {
                // Each scene may give a preview, one crop per user image frame, and a print image.
                for (page in template.scenes) {
                    // The preview is rendered at 72 ppi into outputDir/preview and never as direct
                    // print. Its path is discarded, so it does not appear in the returned list.
                    if (isDIYProduct) {
                        //输出整个页面的预览图片。
                        outputPage(srcDir, File(outputDir, "preview"), page, 72, false, orderItem.productType,
                            orderItem.productName, orderItem.note, orderItem.noteColor,
                            orderItem.orderImages)
                    }

                    // Each user frame that has a matching upload is cropped into its own PNG under
                    // outputDir/print. Those paths are returned together with the page image.
                    if (isDIYProduct) {
                        //输出图片框的照片。
                        findImageFrames(page, orderItem.orderImages).forEach { (img, userImg) ->
                            val outputFilePath =
                                outputImageFrame(srcDir, File(outputDir, "print"), page, img, userImg, printResolution, orderItem.productType)
                            if (outputFilePath != "" && File(outputFilePath).exists()) {
                                outputImageFiles.add(outputFilePath)
                            }
                        }
                    }

                    // CD products copy the user's file instead of rendering the layers.
                    if (isCDProduct) { //光盘刻录
                        log.info("光盘刻录::${orderItem.productType}")
                        val outputFilePath =
                            outputPageForCD(srcDir, outputDir, page, printResolution, isDirectPrint, orderItem.productType, orderItem.orderImages)
                        if (outputFilePath != "" && File(outputFilePath).exists()) {
                            outputImageFiles.add(outputFilePath)
                        }
                    } else {
                        //输出页面照片。
                        if (orderItem.productType == 19 || orderItem.productType == 1) {
                            val outputFilePath = outputPage(
                                srcDir, outputDir, page, printResolution, isDirectPrint, orderItem.productType,
                                orderItem.productName, orderItem.note, orderItem.noteColor, orderItem.orderImages
                            )
                            log.info("srcDir:${srcDir}")
                            if (outputFilePath != "" && File(outputFilePath).exists()) {
                                outputImageFiles.add(outputFilePath)
                            }
                        } else {
                            val outputFilePath = outputPage(
                                srcDir, outputDir, page, printResolution, isDirectPrint, orderItem.productType,
                                orderItem.productName, orderItem.note, orderItem.noteColor, orderItem.orderImages
                            )
                            if (outputFilePath != "" && File(outputFilePath).exists()) {
                                outputImageFiles.add(outputFilePath)
                            }
                        }
                    }
                }
            }
            log.info(outputImageFiles.toString())
            return outputImageFiles
        } else {
            return emptyList()
        }
    }

    /**
     * Pairs every image slot of type "user", walked layer by layer, with the order image named
     * "<pageId>_<imgId>". For example, page 3 with slot 7 matches the image named "3_7". When
     * several images share that name the first one wins. Slots with no matching upload are left
     * out.
     */
    private fun findImageFrames(page: Scene, orderItemImages: List<PrintOrderImageDTO>): List<Pair<Img, PrintOrderImageDTO>> {
        val imgFrames = mutableListOf<Pair<Img, PrintOrderImageDTO>>()
        for (layer in page.layers)
            for (img in layer.images) {
                if (img.type == "user") {
                    val userImg = orderItemImages.firstOrNull { it.name == "${page.id}_${img.id}" }
                    if (userImg != null) imgFrames.add(Pair(img, userImg))
                }
            }
        return imgFrames
    }

    /**
     * Renders one user image frame on its own. The surface is exactly the frame's pixel size and
     * transparent. The surface is shifted by minus the frame origin, so paintUserImage, which
     * draws at the frame's page position, lands at 0,0. Returns the PNG path, or "" if the surface
     * could not be created.
     */
    private fun outputImageFrame(
        srcDir: File,
        outputDir: File,
        page: Scene,
        img: Img,
        orderImage: PrintOrderImageDTO,
        printResolution: Int,
        productType: Int
    ) :String {
        // use closes the PrintProcess when the block exits, including on the early return.
        applicationContext.getBean(PrintProcess::class.java).use { printProcess ->
            //创建一个surfaceId, 长宽为图片框的尺寸
            val outputImgWid = mmToPixel(img.width.toDouble(), printResolution).toInt()
            val outputImgHei = mmToPixel(img.height.toDouble(), printResolution).toInt()
            val resp = printProcess
                .runCommand(CairoCreateSurfaceCommand(outputImgWid, outputImgHei, "rgba(1,1,1,0)"))
                    as CairoSurfaceIdRet
            // A missing response payload is treated the same as a failed creation, using -1.
            val surfaceId = resp.data?.surfaceId ?: -1
            if (surfaceId == -1) {
                log.warn("Create Surface of size " + outputImgWid + " x " + outputImgHei + " failed")
                return ""
            }

            //放置图片
            val ix = mmToPixel(img.x, printResolution)
            val iy = mmToPixel(img.y, printResolution)

            // Example: a frame at x = 25.4 mm and 360 ppi gives ix = 360. Translating by -360
            // moves the clip that paintUserImage places at 360 to 0.
            printProcess.runCommand(CairoTranslateCommand(surfaceId, -ix, -iy))
            paintUserImage(img, printResolution, printProcess, surfaceId, orderImage, srcDir, productType, "" , null)

            outputDir.mkdirs()
            // The name combines the page and the frame, so each frame of a page gets its own path.
            val outputFile = File(outputDir, "${page.name}_${img.id}.png")
            printProcess.runCommand(CairoSaveSurfaceToPNGCommand(surfaceId,outputFile.absolutePath))
            return outputFile.absolutePath
        }
    }

    /**
     * Renders one whole page to "<name>.png" in outputDir and returns its absolute path, or ""
     * when no surface could be created. Non-photography products need orderItemImages[0] with
     * non-null processParams. Otherwise the indexing or !! throws. The surface is normally the
     * page size. It is smaller when the product must not scale and the user zoomed in. COPY output
     * is then fitted to 210 x 297 mm before saving.
     */
    private fun outputPage(
        srcDir: File,
        outputDir: File,
        page: Scene,
        printResolution: Int,
        isForDirectPrint: Boolean,
        productType: Int,
        productName: String?,
        note: String?,
        noteColorStr: String?,
        orderItemImages: List<PrintOrderImageDTO>
    ) :String {
        applicationContext.getBean(PrintProcess::class.java).use { printProcess ->
            val outputImgWid = mmToPixel(page.width, printResolution).toInt()
            val outputImgHei = mmToPixel(page.height, printResolution).toInt()
            // DIY pages get a transparent background so only painted content shows; every other
            // product gets opaque white.
            val background = if (ProductType.isDIYProduct(productType)) "rgba(255,255,255,0)" else "rgba(255,255,255,255)"
            //非摄影类产品按用户图片设置计算画布尺寸
            val surfaceId = if(productType != ProductType.PHOTOGRAPHY.value){
                // 获取用户图片属性，暂时只能取下标为 0 的
                val orderImage = orderItemImages[0]
                val processParams = orderImage.processParams
                val processParams1 = objectMapper.readValue(processParams!!, NewImageProcessParams::class.java)
                val printerType = systemService.settingService.printerType

                //如果产品不缩放，并且用户设置过放大，则按放大后的尺寸计算surfaceId。
                if (ProductType.notScaleByUserImage(productType, printerType) && processParams1.scale > 1.0){

                    //用户图片分辨率与打印分辨率的比例。
                    val dpiScale = processParams1.dpi * 1.0 / (printResolution * 1.0)

                    // 重新计算图片尺寸
                    val width = (outputImgWid / processParams1.scale * dpiScale).toInt()
                    val height = (outputImgHei / processParams1.scale * dpiScale).toInt()

                    val resp = printProcess
                        .runCommand(CairoCreateSurfaceCommand(width, height, background))
                            as CairoSurfaceIdRet
                    val surfaceId = resp.data?.surfaceId ?: -1

                    Companion.log.info("产品不缩放分支： productType = $productType , surfaceId : $surfaceId , width : $width , height : $height")
                    surfaceId
                }else{
                    Companion.log.info("产品缩放分支： productType = $productType")
                    //创建一个surfaceId, 长宽为图纸尺寸
                    val resp = printProcess
                        .runCommand(CairoCreateSurfaceCommand(outputImgWid, outputImgHei, background))
                            as CairoSurfaceIdRet
                    resp.data?.surfaceId ?: -1
                }
            }else{
                //创建一个surfaceId, 长宽为图纸尺寸
                val resp = printProcess
                    .runCommand(CairoCreateSurfaceCommand(outputImgWid, outputImgHei, background))
                        as CairoSurfaceIdRet
                resp.data?.surfaceId ?: -1
            }

            // This single check covers the surface from all three branches above.
            if (surfaceId == -1) {
                log.warn("Create Surface of size " + outputImgWid + " x " + outputImgHei + " failed")
                return ""
            }
            // The painter receives this service together with the process, surface, folders and
            // note data it needs to draw each layer.
            val paintLayer = OutputPageLayerPainter(
                productType,
                orderItemImages,
                this,
                printResolution,
                printProcess,
                surfaceId,
                srcDir,
                productName,
                note,
                outputDir,
                noteColorStr,
                page
            )

            // Created before painting, because the painter is given outputDir too.
            outputDir.mkdirs()
            //按层顺序绘图
            page.layers.filter { it.type == "background" }.forEach(paintLayer)
            page.layers.filter { it.type == "image" }.forEach(paintLayer)
            page.layers.filter { it.type == "front" }.forEach(paintLayer)

            // A blank page name falls back to page_<id>_output. Pages that share a name write to
            // the same file, and the later one replaces the earlier.
            val outputFileName = if (page.name.isBlank()) "page_${page.id}_output" else page.name

            //保存文件。
            val outputFile = File(outputDir, "$outputFileName.png")
            log.info("outputFile:" + outputFile.absolutePath)

            // For copy, fit or resize to 210 x 297 before output.
            if (productType == ProductType.COPY.value) {
                log.info("复印件分支 转移或偏移图片：")
                // The paper is measured at a fixed 360 ppi whatever printResolution is: 210 mm
                // gives 2976.38 px and 297 mm gives 4209.45 px.
                val wi = mmToPixel(210.0, 360)
                val hi = mmToPixel(297.0, 360)
                var x = 0.0
                var y = 0.0
                var w = outputImgWid * 1.0
                var h = outputImgHei * 1.0
                // Only the width decides the case. A page narrower than the paper keeps its size
                // and is centred. For example, 2480 x 3508 px is placed at x = 248.19, y = 350.73.
                // A wider page is stretched to exactly the paper size, without keeping its aspect
                // ratio.
                if (wi >= w) {
                    log.info("不变")
                    // Leave the size unchange, change position for center printing.
                    x = (wi - w) / 2
                    y = (hi - h) / 2
                } else {
                    log.info("缩小")
                    // Resize the image to fit the paper.
                    w = wi
                    h = hi
                    printProcess.runCommand(ResizeImageCommand(surfaceId, w.toInt(), h.toInt()))
                }
                log.info("复印重置后位置： x = ${x}, y  = ${y}, w  = ${w}, h  = ${h}")

                // A new paper-sized surface receives the page at x, y, w, h, and this new surface
                // is the one saved to the PNG.
                val surfaceIdOfNew = (printProcess
                    .runCommand(CairoCreateSurfaceCommand(wi.toInt(), hi.toInt(), background))
                        as CairoSurfaceIdRet).data?.surfaceId ?: -1
                printProcess.runCommand(CairoDrawImageCommand(surfaceIdOfNew, surfaceId, x, y, w, h))

                printProcess.runCommand(CairoSaveSurfaceToPNGCommand(surfaceIdOfNew, outputFile.absolutePath))
            } else {
                printProcess.runCommand(CairoSaveSurfaceToPNGCommand(surfaceId, outputFile.absolutePath))
            }

            //如果是支持直接打印的产品，则生成包含 page 尺寸的配置。
            if (isForDirectPrint) {
                val outputInfoFile = File(outputDir, "$outputFileName.json")
                // 如果是复印件，配置改为A4配置。
                if (ProductType.COPY.value == productType) {
                    objectMapper.writeValue(outputInfoFile, ImageOutputInfo(outputWidthInMM = 210.0, outputHeightInMM = 297.0))
                } else {
                    objectMapper.writeValue(outputInfoFile, ImageOutputInfo(outputWidthInMM = page.width, outputHeightInMM = page.height))
                }
            }

            // For product type 19, the rendered PNG is replaced by the raw bytes of the user's
            // source file, which keep the .png name whatever the source format is.
            if (productType == 19){
                val userImageFile = orderItemImages[0].userImageFile!!
                FileOutputStream(File(outputFile.absolutePath)).use { Files.copy(File("${srcDir}/${userImageFile.fileName}.${userImageFile.type}").toPath(), it) }
                log.info("fileName:${userImageFile.fileName}")
                return outputFile.absolutePath
            }

            return outputFile.absolutePath
        }
    }

    /**
     * Same surface sizing and layer order as outputPage, but always on an opaque white background.
     * It draws through SelfieOutputPageLayerPainter and has no copy fitting, no JSON file and no
     * note data. It needs orderItemImages[0] with non-null processParams, and returns "" when the
     * surface cannot be created.
     */
    override fun selfieOutputPage(
        srcDir: File,
        outputDir: File,
        page: Scene,
        printResolution: Int,
        productType: Int,
        orderItemImages: List<PrintOrderImageDTO>
    ): String {
        applicationContext.getBean(PrintProcess::class.java).use { printProcess ->
            val outputImgWid = mmToPixel(page.width, printResolution).toInt()
            val outputImgHei = mmToPixel(page.height, printResolution).toInt()
            val background = "rgba(255,255,255,255)"

                // 获取用户图片属性，暂时只能取下标为 0 的
                val orderImage = orderItemImages[0]
                val processParams = orderImage.processParams
                val processParams1 = objectMapper.readValue(processParams!!, NewImageProcessParams::class.java)
                val printerType = systemService.settingService.printerType

                // Same no-scale rule as outputPage: a zoomed-in image on a product that must not
                // scale shrinks the canvas to the image's native pixels.
                val surfaceId = if (ProductType.notScaleByUserImage(
                        productType,
                        printerType
                    ) && processParams1.scale > 1.0
                ) {

                    //用户图片分辨率与打印分辨率的比例。
                    val dpiScale = processParams1.dpi * 1.0 / (printResolution * 1.0)

                    // 重新计算图片尺寸
                    val width = (outputImgWid / processParams1.scale * dpiScale).toInt()
                    val height = (outputImgHei / processParams1.scale * dpiScale).toInt()

                    val resp = printProcess
                        .runCommand(CairoCreateSurfaceCommand(width, height, background))
                            as CairoSurfaceIdRet
                    val surfaceId = resp.data?.surfaceId ?: -1

                    Companion.log.info("产品不缩放分支： productType = $productType , surfaceId : $surfaceId , width : $width , height : $height")
                    surfaceId
                } else {
                    Companion.log.info("产品缩放分支： productType = $productType")
                    //创建一个surfaceId, 长宽为图纸尺寸
                    val resp = printProcess
                        .runCommand(CairoCreateSurfaceCommand(outputImgWid, outputImgHei, background))
                            as CairoSurfaceIdRet
                    resp.data?.surfaceId ?: -1
                }

            if (surfaceId == -1) {
                log.warn("Create Surface of size " + outputImgWid + " x " + outputImgHei + " failed")
                return ""
            }

            val paintLayer = SelfieOutputPageLayerPainter(
                productType,
                orderItemImages,
                this,
                printResolution,
                printProcess,
                surfaceId,
                srcDir,
                page
            )

            outputDir.mkdirs()
            //按层顺序绘图
            page.layers.filter { it.type == "background" }.forEach(paintLayer)
            page.layers.filter { it.type == "image" }.forEach(paintLayer)
            page.layers.filter { it.type == "front" }.forEach(paintLayer)

            val outputFileName = if (page.name.isBlank()) "page_${page.id}_output" else page.name

            //保存文件。
            val outputFile = File(outputDir, "$outputFileName.png")

            log.info("outputFile:" + outputFile.absolutePath)

            printProcess.runCommand(CairoSaveSurfaceToPNGCommand(surfaceId, outputFile.absolutePath))

            return outputFile.absolutePath

        }
    }

    /**
     * Copies the first user image byte for byte; nothing is drawn. A blank page name is replaced
     * by a random 32-character hex name, so each such call creates a new file. The extension comes
     * from the user file's type.
     */
    private fun outputPageForCD(
        srcDir: File,
        outputDir: File,
        page: Scene,
        printResolution: Int,
        isForDirectPrint: Boolean,
        productType: Int,
        orderItemImages: List<PrintOrderImageDTO>
    ): String {
        applicationContext.getBean(PrintProcess::class.java).use{ printProcess ->
            val userImg = orderItemImages[0].userImageFile!!
            val userImgFile = File(srcDir, "${userImg.fileName}.${userImg.type}")

            outputDir.mkdirs()
            val outputFileName = if (page.name.isBlank()) UUID.randomUUID().toString().replace("-","") else page.name

            //保存文件。
            val outputFile = File(outputDir, "$outputFileName.${userImg.type}")
            // Reads the whole source into memory; a missing source file throws here.
            outputFile.outputStream().use {  fos -> fos.write(userImgFile.readBytes()) }

            if (isForDirectPrint) {
                val outputInfoFile = File(outputDir, "$outputFileName.json")
                objectMapper.writeValue(outputInfoFile, ImageOutputInfo(outputWidthInMM = page.width, outputHeightInMM = page.height))
            }
            return outputFile.absolutePath
        }
    }

    /**
     * Copies the first user image under the page name, or page_<id>_output when the name is blank.
     * When direct printing applies, it writes a JSON file with the page size.
     */
    private fun outputPageForDocument(
        srcDir: File,
        outputDir: File,
        page: Scene,
        printResolution: Int,
        isForDirectPrint: Boolean,
        productType: Int,
        orderItemImages: List<PrintOrderImageDTO>
    ): String {
        applicationContext.getBean(PrintProcess::class.java).use{ printProcess ->
            val userImg = orderItemImages[0].userImageFile!!
            val userImgFile = File(srcDir, "${userImg.fileName}.${userImg.type}")

            outputDir.mkdirs()
            val outputFileName = if (page.name.isBlank()) "page_${page.id}_output" else page.name

            //保存文件。
            val outputFile = File(outputDir, "$outputFileName.${userImg.type}")
            outputFile.outputStream().use {  fos -> fos.write(userImgFile.readBytes()) }

            if (isForDirectPrint) {
                val outputInfoFile = File(outputDir, "$outputFileName.json")
                objectMapper.writeValue(outputInfoFile, ImageOutputInfo(outputWidthInMM = page.width, outputHeightInMM = page.height))
            }
            return outputFile.absolutePath
        }
    }

    /**
     * Identical to the document copy except that the JSON file always states 210 x 297 mm instead
     * of the page size.
     */
    private fun outputPageForCopySinglePage(
        srcDir: File,
        outputDir: File,
        page: Scene,
        printResolution: Int,
        isForDirectPrint: Boolean,
        productType: Int,
        orderItemImages: List<PrintOrderImageDTO>
    ): String {
        applicationContext.getBean(PrintProcess::class.java).use{ printProcess ->
            val userImg = orderItemImages[0].userImageFile!!
            val userImgFile = File(srcDir, "${userImg.fileName}.${userImg.type}")

            outputDir.mkdirs()
            val outputFileName = if (page.name.isBlank()) "page_${page.id}_output" else page.name

            //保存文件。
            val outputFile = File(outputDir, "$outputFileName.${userImg.type}")
            outputFile.outputStream().use {  fos -> fos.write(userImgFile.readBytes()) }

            if (isForDirectPrint) {
                val outputInfoFile = File(outputDir, "$outputFileName.json")
                objectMapper.writeValue(outputInfoFile, ImageOutputInfo(outputWidthInMM = 210.0, outputHeightInMM = 297.0))
            }
            return outputFile.absolutePath
        }
    }

    //将图片的尺寸压缩到大小合适的范围内
    private fun limitSize(width: Double, height: Double): List<Int> {
        val sizeLimit = 100L * 1024 * 1024
        if (width * height * 3 > sizeLimit) {
            //如果width, height乘计算所需的内存大小, 会超过sizeLimit, 则压缩图像的size避免超出这个限制。
            val scale = width / height
            val img_h = Math.sqrt(sizeLimit / 3.0 / scale)
            val img_w = img_h * scale
            return listOf(img_w.toInt(), img_h.toInt())
        } else {
            return listOf(width.toInt(), height.toInt())
        }
    }

    //放置用户图片。
    internal fun paintUserImage(
        img: Img,
        printResolution: Int,
        printProcess: PrintProcess,
        surfaceId: Int,
        orderImage: PrintOrderImageDTO,
        srcDir: File,
        productType:Int,
        productName: String?,
        note: String?
    ) {
        // Both userImageFile and processParams must be present; !! throws otherwise.
        val userImageFile = orderImage.userImageFile!!
        //图片文件上描述了文件名，宽、高。
        val userImg = userImageFile

        //图片处理参数。
        val processParams = objectMapper.readValue(orderImage.processParams!!, NewImageProcessParams::class.java)
        //打印分辨率与用户图片分辨率的比例。
        val mmToPixelScale = printResolution.toDouble() / processParams.dpi

        var disableResize = false
        //获取本地副本文件
        val userImgFile = File(srcDir, "${userImg.fileName}.${userImg.type}")
        //产品设置为不能缩放的情况。
        val printerType = systemService.settingService.printerType

        if (ProductType.notScaleByUserImage(productType, printerType) && processParams.scale > 1.0) { //不能缩放，并且放大了。
            log.info("产品不放大")
            //用户图片分辨率与打印分辨率的比例。
            val dpiScale = processParams.dpi * 1.0 / (printResolution * 1.0)

            // The product may not be scaled and the user zoomed in, so the image is drawn at its
            // native pixel size. x and y are rescaled, and scale becomes dpi / printResolution, so
            // imgScale below works out to (dpi / res) * (res / dpi) = 1. For example, dpi 300 at
            // 360 gives scale 0.833 and imgScale 1.0.
            processParams.x = (processParams.x / processParams.scale * dpiScale).toInt()
            processParams.y = (processParams.y / processParams.scale * dpiScale).toInt()
            processParams.scale = 1.0  * dpiScale

            disableResize = true
        }

        // Example: scale 0.5 at dpi 300 and 360 ppi gives imgScale 0.6, so a 4000 x 3000 image is
        // drawn at 2400 x 1800.
        val imgScale = processParams.scale * mmToPixelScale
        val userImgDrawWidth = userImg.width * imgScale
        val userImgDrawHeight = userImg.height * imgScale

        // A drawn size this small is skipped, and the frame stays empty.
        if (userImgDrawWidth <= 5.0 || userImgDrawHeight <= 5.0) {
            log.warn("User image draw size too small, userImgDrawWidth: ${userImgDrawWidth}, userImgDrawHeight: ${userImgDrawHeight}, userImgFile: ${userImgFile.absolutePath}")
            return
        }

        // The resize target is the drawn size, reduced by limitSize when it would exceed the
        // memory cap.
        val (userImgResizeWidth, userImgResizeHeight) = limitSize(userImgDrawWidth, userImgDrawHeight)
        //创建处理后用户图片文件, 如果已经存在并且Source未修改，则不用重复处理。

        val userImgTempFile =
            File(srcDir, "${userImg.fileName}.temp_${userImgResizeWidth}x${userImgResizeHeight}.png")

        //如果设置了黑白打印，则需要转换图像为黑白。
        val isBlackAndWhite = systemService.settingService.blackAndWhite == "BLACK_AND_WHITE"

        // The processed file is reused while it is at least as new as the source. Its name carries
        // the target size, so each size gets its own cached file.
        if (userImgTempFile.exists() && userImgTempFile.lastModified() >= userImgFile.lastModified()) {
            log.info("不进行图片处理。")
        } else {
            log.info("进行图片处理")
            //按产品类型处理用户图片
            imageProcessService.processImageFile(
                userImgFile,
                userImgTempFile,
                userImgResizeWidth,
                userImgResizeHeight,
                 (out@{
                     // Evaluated at once: false for COPY, the idPhotoOptimize setting for
                     // ID_PHOTO, and true for every other product.
                     if (productType == ProductType.COPY.value )
                         return@out false
                     else if(productType == ProductType.ID_PHOTO.value)
                         return@out settingService.idPhotoOptimize
                     else
                    return@out true
                 }).invoke(),
                productType == ProductType.COPY.value,
                true,
                disableResize,
                isBlackAndWhite,
                (if (productType == ProductType.ID_PHOTO.value) {
                    // The last argument is the idPhotoSharpen setting for ID_PHOTO, "none" for
                    // COPY, and empty for everything else.
                    settingService.idPhotoSharpen
                }else if(productType == ProductType.COPY.value){
                    "none"
                }else{
                    ""
                })
            )
        }

        val userImgSurfaceId = (printProcess
            .runCommand(CairoLoadSurfaceFromPNGCommand(userImgTempFile.absolutePath))
                as CairoSurfaceIdRet).data?.surfaceId ?: -1

        // If loading fails the frame stays empty, and the caller still saves the page.
        if (userImgSurfaceId == -1) {
            log.warn("Load user image file " + userImgFile.absolutePath + " failed")
            return
        }

        log.debug("x = " + processParams.x + ",y = " + processParams.y + ",s = " + mmToPixelScale)
        // The user's offsets are in image pixels and are converted to print pixels; for example, x
        // = 100 at 1.2 gives 120.
        val imgTransX = processParams.x * mmToPixelScale
        val imgTransY = processParams.y * mmToPixelScale
        val imgCenterX = userImgDrawWidth / 2.0
        val imgCenterY = userImgDrawHeight / 2.0

        var ix = mmToPixel(img.x, printResolution)
        var iy = mmToPixel(img.y, printResolution)
        var iw = mmToPixel(img.width, printResolution)
        var ih = mmToPixel(img.height, printResolution)

        // In the unscaled case the clip starts at 0,0 and has the user image's native pixel size,
        // and the frame's position and size are ignored.
        if (disableResize) {
            ix = 0.0
            iy = 0.0
            iw = orderImage.userImageFile!!.width * 1.0
            ih = orderImage.userImageFile!!.height * 1.0
            log.info("照片输出原图大小 :  ${iw.toString()+"x"+ih.toString()}")
        }

        // The save/restore pair brackets the clip and transforms, so they are undone afterwards.
        // Without it, every later layer on this surface would stay clipped to this frame.
        printProcess.runCommand(CairoSaveCommand(surfaceId))
        log.debug("ix:"+ix+",iy:"+iy+",iw:"+iw+",ih:"+ih)
        printProcess.runCommand(CairoClipCommand(surfaceId, ix, iy, iw, ih))
        // The steps run in this order: move to the frame origin, add the user's offset, then
        // rotate about the drawn image's centre. The image is then drawn at 0,0 at its drawn size.
        printProcess.runCommand(CairoTranslateCommand(surfaceId, ix, iy))
        log.debug("imgTransX:"+imgTransX+",imgTranY:"+imgTransY)
        printProcess.runCommand(CairoTranslateCommand(surfaceId, imgTransX, imgTransY))
        log.debug("rotate = " + processParams.rotate)
        printProcess.runCommand(CairoRotateCommand(surfaceId, processParams.rotate, imgCenterX, imgCenterY))
        printProcess
            .runCommand(CairoDrawImageCommand(surfaceId, userImgSurfaceId, 0.0, 0.0, userImgDrawWidth, userImgDrawHeight))
        printProcess.runCommand(CairoRestoreCommand(surfaceId))
    }

    //放置贴纸。
    internal fun paintStickerImage(img: Img, printResolution: Int, printProcess: PrintProcess, surfaceId: Int, srcDir: File) {
        var ix = mmToPixel(img.x, printResolution)
        var iy = mmToPixel(img.y, printResolution)
        var iw = mmToPixel(img.width, printResolution)
        var ih = mmToPixel(img.height, printResolution)
        val stickerImgSurfaceId = loadTemplateResourceImage(printProcess, img.resourceURL,
            iw.toInt(), ih.toInt(), srcDir)
        if (stickerImgSurfaceId != null) {
            printProcess.runCommand(CairoSaveCommand(surfaceId))
            printProcess.runCommand(CairoClipCommand(surfaceId, ix, iy, iw, ih))
            printProcess.runCommand(CairoDrawImageCommand(surfaceId, stickerImgSurfaceId, ix, iy, iw, ih))
            printProcess.runCommand(CairoRestoreCommand(surfaceId))
            //删除图片surfaceId
            printProcess.runCommand(CairoDestroySurfaceCommand(stickerImgSurfaceId))
        }
    }

    //下载模板资源文件。
    @Synchronized
    private fun loadTemplateResourceImage(
        printProcess: PrintProcess,
        resourceUrl: String,
        width: Int,
        height: Int,
        tempDir: File
    ): Int? {
        // Downloaded resources are cached under workingDir/Templates/preview, where they survive
        // between orders.
        val dir = File(systemService.settingService.workingDir, "Templates")
        log.info("serverUrl = ${settingService.serverUrl}")

        // The cache path is the resource URL with "<serverUrl>/assets/template/preview" removed.
        // For example, ".../preview/a/b.png" becomes "/a/b.png" under the preview folder.
        var localTemplateFile = resourceUrl.replace("${settingService.serverUrl}/assets/template/preview","")

        // When serverUrl does not start with "https", the prefix is rebuilt with "http" replaced
        // by "https". The result replaces the first attempt.
        if(settingService.serverUrl.indexOf("https") != 0){
            val httpsServerUrl = settingService.serverUrl.replace("http","https")
            log.info("不是 https 协议，重新替换路径 : $httpsServerUrl")
            localTemplateFile = resourceUrl.replace("${httpsServerUrl}/assets/template/preview","")
        }

        // 考虑 本地 预览文件夹，是否有该资源
        val thisTemplateLocalPreviewDir = File(dir, "preview")
        if( !thisTemplateLocalPreviewDir.exists() ){
            thisTemplateLocalPreviewDir.mkdirs()
        }
        val thisTemplateLocalFile = File(thisTemplateLocalPreviewDir, localTemplateFile)
        URLEncoder.encode(resourceUrl, "UTF-8")
        // A zero-length cached file counts as missing and is downloaded again.
        if(thisTemplateLocalFile.exists() && thisTemplateLocalFile.length() != 0L){
            log.info("本地模板文件已存在，-${thisTemplateLocalFile.absolutePath}")
        }else {
            log.info("本地模板文件不存在，从服务器下载文件到本地：-${thisTemplateLocalFile.absolutePath}")
            // Only the last path segment is URL-encoded. URLEncoder uses form encoding, which
            // turns spaces into "+", so "+" is swapped for "%20". For example, "my sticker.png"
            // becomes "my%20sticker.png".
            val lastIndexOf = resourceUrl.lastIndexOf('/')
            val fileName = resourceUrl.substring(lastIndexOf + 1)
            val encodeFileName = URLEncoder.encode(fileName, "utf-8")
            val newFileName = encodeFileName.replace("+", "%20")
            val subUrl = resourceUrl.substring(0, lastIndexOf + 1)
            val urlEncodeVal = subUrl + newFileName
            log.info("本地模板文件不存在，从服务器下载文件 resourceUrl-$resourceUrl")
            log.info("本地模板文件不存在，从服务器下载文件 urlEncode-$urlEncodeVal")
            log.info("${thisTemplateLocalFile.absolutePath}")
            val downloadSuccess = fileDownloadService.downloadFile(urlEncodeVal, thisTemplateLocalFile)
            // On failure the user sees a notice, the error is uploaded when a non-empty session id
            // exists, and null is returned so the sticker is skipped.
            if (!downloadSuccess) {
                eventPublisher.publishEvent(HomeNoticeEvent(HomeNoticeMessage("下载文件失败，可能不能正常打印。请联系系统管理员。如果已支付，可联系店家进行退款，谢谢。")))

                val sessionId = printStationService.sessionId
                sessionId?.let {
                    if (it.isNotEmpty()){
                        homeErrorLogService.uploadHomeNoticeInfo(
                            it,
                            System.getProperty("com.evtazo.joyspace.home.version", "-1"),
                            HomeNoticeInfo(
                                notice = "点位ID[${settingService.printStationId}]，下载产品模板失败，请及时关注",
                                content = "下载产品模板失败，路径：${resourceUrl}"
                            )
                        )
                    }
                }
                return null
            }
        }

        // Checked again so that a download reporting success but leaving no usable file is not
        // loaded.
        if (thisTemplateLocalFile.exists() && thisTemplateLocalFile.length() != 0L) {
            val isBlackAndWhite = systemService.settingService.blackAndWhite == "BLACK_AND_WHITE"
            //加载图片，并进行缩放和黑白处理。
            try {
                //保存文件。
                val tempFileName = UUID.randomUUID().toString().replace("-","")
                val tempFile = File(tempDir, "$tempFileName.png")
                imageProcessService.processImageFile(
                    thisTemplateLocalFile,
                    tempFile,
                    width,
                    height,
                    false ,
                    true,
                    true,
                    false,
                    isBlackAndWhite,
                    ""
                )

                val resp = printProcess.runCommand(CairoLoadSurfaceFromPNGCommand(tempFile.absolutePath)) as CairoSurfaceIdRet
                return resp.data?.surfaceId
            } catch (e: Exception) {
                Utils.printStackTrace(e)
            }
        }
        return null
    }

    //将毫米转为Cairo使用的像素。
    internal fun mmToPixel(mmValue: Double, resolution: Int): Double {
        return mmValue / 25.4 * resolution
    }

    //生成Note图片。
    internal fun createNoteImage(
        srcImgWidth: Int,
        srcImgHeight: Int,
        noteWidth: Int,
        noteHeight: Int,
        heightOffSet: Int,
        noteFontSize: Int,
        noteContent: String,
        noteColorStr: String,
        noteFile: File
    ) {
        val noteColor = when {
            "black" == noteColorStr.lowercase() -> {
                Color.BLACK
            }
            "blue" == noteColorStr.lowercase() -> {
                Color.blue
            }
            "red" == noteColorStr.lowercase()  -> {
                Color.red
            }
            else -> {
                Color.BLACK
            }
        }

        // The strip is a white rectangle with the text baseline at noteHeight - noteFontSize / 2,
        // starting at x = 0.
        val noteImg = BufferedImage(noteWidth, noteHeight, BufferedImage.TYPE_INT_RGB)
        var tarGraphics = noteImg.createGraphics()
        tarGraphics.dispose()
        tarGraphics = noteImg.createGraphics()
        tarGraphics.setRenderingHint(
            RenderingHints.KEY_TEXT_ANTIALIASING,
            RenderingHints.VALUE_TEXT_ANTIALIAS_ON
        )
        tarGraphics.color = Color.WHITE
        tarGraphics.fillRect(0, 0, noteWidth, noteHeight)
        tarGraphics.font = Font("SansSerif", Font.PLAIN, noteFontSize)
        tarGraphics.color = noteColor
        tarGraphics.drawString(noteContent, 0, noteHeight - noteFontSize / 2)
        tarGraphics.dispose()

        //创建与原图尺寸一致的图片。
        val tarImgBuff = BufferedImage(srcImgWidth, srcImgHeight, BufferedImage.TYPE_INT_ARGB_PRE)
        val tarGraphics1 = tarImgBuff.createGraphics()
        // Example: a source 2400 px wide and a strip 600 px wide give s = 4. A 50 px strip is then
        // drawn 200 px tall, starting 200 px above the bottom.
        val s = srcImgWidth.toDouble() / noteWidth
        log.info("note img 缩放比 " + s)

        val drawNoteHeight = (noteHeight * s).toInt()
        //在图片底部放置note图片。
        tarGraphics1.drawImage(
            noteImg,
            0,
            srcImgHeight - drawNoteHeight,
            srcImgWidth,
            drawNoteHeight,
            null
        )
        // The four lines are the left and right edges and the strip's top edge, plus a bottom line
        // heightOffSet pixels above the image's bottom.
        tarGraphics1.color = Color.BLACK
        tarGraphics1.drawLine(
            0,
            srcImgHeight - drawNoteHeight,
            0,
            srcImgHeight - heightOffSet
        )
        tarGraphics1.drawLine(
            srcImgWidth - 1,
            srcImgHeight - drawNoteHeight,
            srcImgWidth - 1,
            srcImgHeight - heightOffSet
        )
        tarGraphics1.drawLine(
            0,
            srcImgHeight - drawNoteHeight,
            srcImgWidth - 1,
            srcImgHeight - drawNoteHeight
        )
        tarGraphics1.drawLine(
            0,
            srcImgHeight - heightOffSet,
            srcImgWidth,
            srcImgHeight - heightOffSet
        )
        tarGraphics1.dispose()
        // ImageIO replaces any existing noteFile.
        ImageIO.write(tarImgBuff, "png", noteFile)
    }


    /**
     * Same strip and box as createNoteImage, with these differences: it is drawn over the source
     * image itself, the text is always black, the canvas is opaque RGB, and the result overwrites
     * srcImgFile. ImageIO.read returns null for an unreadable format, and that fails the non-null
     * type declared here.
     */
    private fun createNoteToUserImage(
        noteWidth: Int,
        noteHeight: Int,
        heightOffSet: Int,
        noteFontSize: Int,
        noteContent: String,
        srcImgFile: File
    ) {
        val srcImg: BufferedImage = ImageIO.read(srcImgFile)
        val srcImgWidth = srcImg.getWidth(null)
        val srcImgHeight = srcImg.getHeight(null)

        val noteImg = BufferedImage(noteWidth, noteHeight, BufferedImage.TYPE_INT_RGB)
        var tarGraphics = noteImg.createGraphics()
        tarGraphics.dispose()
        tarGraphics = noteImg.createGraphics()
        tarGraphics.setRenderingHint(
            RenderingHints.KEY_TEXT_ANTIALIASING,
            RenderingHints.VALUE_TEXT_ANTIALIAS_ON
        )
        tarGraphics.color = Color.WHITE
        tarGraphics.fillRect(0, 0, noteWidth, noteHeight)
        tarGraphics.font = Font("SansSerif", Font.PLAIN, noteFontSize)
        tarGraphics.color = Color.BLACK
        tarGraphics.drawString(noteContent, 0, noteHeight - noteFontSize / 2)
        tarGraphics.dispose()

        //创建与原图尺寸一致的图片。
        val tarImgBuff = BufferedImage(srcImgWidth, srcImgHeight, BufferedImage.TYPE_INT_RGB)
        val tarGraphics1 = tarImgBuff.createGraphics()
        tarGraphics1.drawImage(srcImg, 0, 0, srcImgWidth, srcImgHeight, null)

        val s = srcImgWidth.toDouble() / noteWidth
        log.info("note img 缩放比 " + s)

        // The strip is scaled by the image width over the note width, so its height grows with it.
        val drawNoteHeight = (noteHeight * s).toInt()
        //在图片底部放置note图片。
        tarGraphics1.drawImage(
            noteImg,
            0,
            srcImgHeight - drawNoteHeight,
            srcImgWidth,
            drawNoteHeight,
            null
        )
        tarGraphics1.color = Color.BLACK
        tarGraphics1.drawLine(
            0,
            srcImgHeight - drawNoteHeight,
            0,
            srcImgHeight - heightOffSet
        )
        tarGraphics1.drawLine(
            srcImgWidth - 1,
            srcImgHeight - drawNoteHeight,
            srcImgWidth - 1,
            srcImgHeight - heightOffSet
        )
        tarGraphics1.drawLine(
            0,
            srcImgHeight - drawNoteHeight,
            srcImgWidth - 1,
            srcImgHeight - drawNoteHeight
        )
        tarGraphics1.drawLine(
            0,
            srcImgHeight - heightOffSet,
            srcImgWidth,
            srcImgHeight - heightOffSet
        )
        tarGraphics1.dispose()
        // Writes back to the input file, so the original image is lost.
        ImageIO.write(tarImgBuff, "png", srcImgFile)
    }

}

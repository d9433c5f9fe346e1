/*
 * Orders live in a ConcurrentHashMap keyed by id. downloadPrintOrder hands processPrintOrder to a
 * single daemon thread, which fetches the template and images and renders each item to pages, each
 * with a sidecar JSON of its size in mm. It then makes PDFs for products printed elsewhere and
 * prints the rest through checkOrderProcessed. Every change to an order runs through update, which
 * locks on that order. A scheduled job retries postponed orders every minute, and
 * updateOrderProcessInfo turns the map into UI messages and a progress upload.
 */
package com.evtazo.joyspace.home.service.impl

import com.fasterxml.jackson.databind.ObjectMapper
import com.evtazo.joyspace.home.dto.CREATED_PDF
import com.evtazo.joyspace.home.dto.DOWNLOAD_FAILED
import com.evtazo.joyspace.home.dto.DOWNLOADED_STATUS_ON_SERVER
import com.evtazo.joyspace.home.dto.ImageOutputInfo
import com.evtazo.joyspace.home.dto.NOT_CREATE_PDF
import com.evtazo.joyspace.home.dto.NOT_DOWNLOADED
import com.evtazo.joyspace.home.dto.NOT_PRINTED
import com.evtazo.joyspace.home.dto.PRINTED
import com.evtazo.joyspace.home.dto.PRINTED_STATUS_ON_SERVER
import com.evtazo.joyspace.home.dto.PRINT_FAILED
import com.evtazo.joyspace.home.dto.PrintOrderDTO
import com.evtazo.joyspace.home.dto.PrintOrderImageDTO
import com.evtazo.joyspace.home.dto.PrintOrderImageStatus
import com.evtazo.joyspace.home.dto.PrintOrderItem
import com.evtazo.joyspace.home.dto.PrintOrderType
import com.evtazo.joyspace.home.dto.ProductType
import com.evtazo.joyspace.home.dto.RestResponse
import com.evtazo.joyspace.home.dto.ResultCode
import com.evtazo.joyspace.home.dto.TemplateDetailResponse
import com.evtazo.joyspace.home.dto.UserImageFileDTO
import com.evtazo.joyspace.home.event.DeleteMessageEvent
import com.evtazo.joyspace.home.event.Message
import com.evtazo.joyspace.home.event.MessageType
import com.evtazo.joyspace.home.event.UpdateMessageEvent
import com.evtazo.joyspace.home.model.HotFolder
import com.evtazo.joyspace.home.service.FileDownloadService
import com.evtazo.joyspace.home.service.ImageProcessService
import com.evtazo.joyspace.home.service.JoySpaceU826PrintService
import com.evtazo.joyspace.home.service.NTemplateService
import com.evtazo.joyspace.home.service.PrintOrderService
import com.evtazo.joyspace.home.service.PrintProcess
import com.evtazo.joyspace.home.service.PrintStationService
import com.evtazo.joyspace.home.service.SettingService
import com.evtazo.joyspace.home.service.SystemService
import com.evtazo.joyspace.home.util.DpiUtil
import com.evtazo.joyspace.home.util.ImageCovert2PdfUtil
import com.evtazo.joyspace.home.util.OkHttpUtil
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.ApplicationContext
import org.springframework.context.ApplicationEventPublisher
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Component

/**
 * Keeps the local orders in memory and takes each one through download (product template and
 * images), rendering to print pages, and printing through JoySpacePrint.exe, one order at a time on
 * its own thread. Sizes sent to the printer (PaperSize, PrintImage, PrintPDF) are in millimetres.
 */
@Component
class PrintOrderServiceImpl : PrintOrderService {
    companion object {
        private val log = LoggerFactory.getLogger(PrintOrderServiceImpl::class.java)

        /**
         * clearAllMessage removes every message of this group at once; single orders use the key
         * from messageKey.
         */
        private const val MESSAGE_GROUP = "PrintOrder"

        /**
         * A postponed order is given up after this many failed downloads.
         */
        private const val MAX_DOWNLOAD_TRIES = 5

        /**
         * How far (mm) a page size may be from a paper size and still be printed on it.
         */
        private const val SIZE_TOLERANCE_MM = 3.0

        /**
         * Resolution (dpi) of the pages made from hot-folder and local camera images.
         */
        private const val LOCAL_PRINT_RESOLUTION = 360

        /**
         * Placement JSON for hot-folder images: no offset, scale 1 and no rotation, at the same
         * 360 dpi as LOCAL_PRINT_RESOLUTION.
         */
        private const val DEFAULT_PROCESS_PARAMS = """{"x":0,"y":0,"scale":1.0,"rotate":0.0,"dpi":360}"""
    }

    @Autowired
    lateinit var systemService: SystemService

    @Autowired
    lateinit var settingService: SettingService

    @Autowired
    lateinit var printStationService: PrintStationService

    @Autowired
    lateinit var fileDownloadService: FileDownloadService

    @Autowired
    lateinit var nTemplateService: NTemplateService

    @Autowired
    lateinit var imageProcessService: ImageProcessService

    @Autowired
    lateinit var u826PrintService: JoySpaceU826PrintService

    /**
     * Used to fetch a PrintProcess for each printed item instead of injecting one.
     */
    @Autowired
    lateinit var applicationContext: ApplicationContext

    @Autowired
    lateinit var objectMapper: ObjectMapper

    @Autowired
    lateinit var eventPublisher: ApplicationEventPublisher

    /**
     * Shared by the order thread, the scheduler and callers of the public methods. Iteration over
     * values is weakly consistent, so an order added during a scan may or may not be seen.
     */
    private val printOrders = ConcurrentHashMap<Long, PrintOrderDTO>()

    /**
     * One worker, so orders run strictly one after another in the order they were queued. The
     * daemon thread does not keep the JVM alive at exit.
     */
    private val printOrderExecutor = Executors.newSingleThreadExecutor { Thread(it, "print-order").apply { isDaemon = true } }

    /**
     * The last progress JSON; updateOrderProcessInfo returns early when the new JSON equals it.
     */
    private var lastProcessInfo = ""

    /**
     * Volatile, so the scheduler sees the order thread clear it.
     * checkAndProcessPostponedPrintOrders sets it before queueing and resumes nothing while it is
     * true. processPrintOrder clears it in finally, and downloadPrintOrder clears it when it
     * refuses an order.
     */
    @Volatile
    override var orderPrintIng: Boolean = false

    /**
     * Counted with isDealing on every read. A postponed order never counts. A downloaded e-order
     * (printType 1) stops counting, while a downloaded normal order counts until its print status
     * leaves NOT_PRINTED.
     */
    override val homeDealOrderQuantity: Int
        get() = printOrders.values.count { isDealing(it) }

    override fun newPrintOrder(printOrder: PrintOrderDTO) {
        printOrders[printOrder.id] = printOrder
    }

    /**
     * Drops the order and its UI message; its files stay on disk.
     */
    override fun removePrintOrder(printOrder: PrintOrderDTO) {
        printOrders.remove(printOrder.id)
        eventPublisher.publishEvent(DeleteMessageEvent(key = messageKey(printOrder)))
    }

    override fun findByDownloadStatus(downloadStatus: Int): List<PrintOrderDTO> =
        printOrders.values.filter { it.downloadStatus == downloadStatus }

    override fun findByPrintStatus(printStatus: Int): List<PrintOrderDTO> =
        printOrders.values.filter { it.printStatus == printStatus }

    override fun downloadPrintOrder(printOrder: PrintOrderDTO) {
        // The order is dropped here and the flag cleared, since processPrintOrder, whose finally
        // would clear it, never runs.
        if (settingService.offlineMode && !settingService.offlineAllowLocalPrint) {
            log.warn("离线模式下不允许本地打印, 订单 {} 不处理", printOrder.id)
            removePrintOrder(printOrder)
            orderPrintIng = false
            return
        }
        // Returns at once; the work runs on the print-order thread.
        printOrderExecutor.execute { processPrintOrder(printOrder) }
    }

    /**
     * Download, render and print one order; an e-order (printType 1) is only downloaded.
     */
    internal fun processPrintOrder(printOrder: PrintOrderDTO) {
        try {
            // A failed download postpones the order. A retry skips every item or image whose
            // downloaded flag is already set, so only the rest is fetched again.
            if (!downloadOrderFiles(printOrder)) {
                postponePrintOrder(printOrder)
                return
            }
            update(printOrder, MarkDownloaded(printOrder))
            if (printOrder.printType == 1) return

            for (item in printOrder.printOrderItems) {
                // On a rerun, items that already have pages are not rendered again.
                if (item.processed && item.outputFileNames.isNotEmpty()) continue
                val outputFiles = try {
                    createOrderItemPrintImage(printOrder, item)
                } catch (e: Exception) {
                    log.error("订单 ${printOrder.id} 的订单项 ${item.id} 生成打印图片失败", e)
                    // Any rendering exception becomes an empty list, so it ends the same way as a
                    // render that produced nothing.
                    emptyList()
                }
                if (outputFiles.isEmpty()) {
                    update(printOrder, LoadItemImageFailed(item))
                    // Stops the order at the first failed item; later items are neither rendered
                    // nor printed.
                    return
                }
                update(printOrder, MarkItemProcessed(item, outputFiles))
            }
            // Runs over every stored order, not only this one.
            createPdfFileForSelfMake()
            checkOrderProcessed(printOrder)
            // When the setting allows, files of every printed order are removed here; the session
            // id is only logged.
            autoDeletePrintedOrder(printStationService.sessionId ?: "")
        } catch (e: Exception) {
            log.error("处理订单 ${printOrder.id} 失败", e)
        } finally {
            orderPrintIng = false
        }
    }

    private fun downloadOrderFiles(printOrder: PrintOrderDTO): Boolean {
        for (item in printOrder.printOrderItems) {
            val productId = item.productId
            // The template is fetched once per product id and cached in the order, so two items of
            // one product cost one request. Touch orders and items with product id 0 never fetch
            // one.
            if (productId > 0 && printOrder.orderType != PrintOrderType.TOUCH_ORDER.value
                && printOrder.productTemplate[productId.toString()] == null
            ) {
                val tplInfo = try {
                    OkHttpUtil.doGet("${settingService.serverUrl}/homeApi/v2/product/detailInMM/$productId", null)
                        ?.let { objectMapper.readValue(it, TemplateDetailResponse::class.java) }
                } catch (e: Exception) {
                    log.error("获取产品 $productId 的模板失败", e)
                    null
                }
                // A thrown request, a null body, a non-zero state or a missing result all fail the
                // download.
                if (tplInfo == null || tplInfo.state != 0 || tplInfo.result == null) {
                    update(printOrder, ProductTemplateDownloadFailed)
                    return false
                }
                update(printOrder, StoreProductTemplate(productId, tplInfo))
            }
            if (item.downloaded) continue

            val srcDir = systemService.getDirInWorkingDir("PrintOrder", printOrder.id, "orderItem_${item.id}", "src")
            for (orderImage in item.orderImages) {
                val imageFile = orderImage.userImageFile
                if (orderImage.downloaded || imageFile == null) continue
                val targetFile = File(srcDir, "${imageFile.fileName}.${imageFile.type}")
                // The cache file is named after the URL's last path segment, with the query
                // dropped. A URL ending in /img/photo.jpg?v=2 maps to photo.jpg, so two URLs
                // ending in the same name share one cache file.
                val cachedFile = imageCacheFile(imageFile.url)
                // The cached copy is moved in first; the URL is downloaded only when there is no
                // cached copy or the move fails. Each image goes through MarkOrderImageDownloaded
                // before the next one starts.
                val downloaded = (cachedFile.isFile && fileDownloadService.moveFile(cachedFile.absolutePath, targetFile))
                        || fileDownloadService.downloadFile(imageFile.url, targetFile)
                if (!downloaded) {
                    update(printOrder, MarkImageDownloadFailed(item))
                    return false
                }
                update(printOrder, MarkOrderImageDownloaded(orderImage))
            }
            update(printOrder, MarkItemDownloaded(item))
        }
        return true
    }

    /**
     * Server orders are rendered from their product template; hot-folder and local camera images
     * are fitted to the order's paper size, or composed into the selfie template when the hot folder
     * order has a product.
     */
    private fun createOrderItemPrintImage(printOrder: PrintOrderDTO, item: PrintOrderItem): List<String> {
        val outputDir = systemService.getDirInWorkingDir("PrintOrder", printOrder.id, "orderItem_${item.id}", "output")
        // Orders from the server render through nTemplateService; hot-folder and touch orders take
        // the branches below.
        if (!printOrder.hotFolderOrder && printOrder.orderType != PrintOrderType.TOUCH_ORDER.value) {
            return nTemplateService.createOrderItemOutputImage(printOrder, item, outputDir)
        }
        // A hot-folder order with product id 0 has no template and is fitted to paper. A touch
        // order uses a template only if productTemplate already holds one, since
        // downloadOrderFiles never fetches one for it.
        val template = printOrder.productTemplate[item.productId.toString()]
            ?: return fitImagesToPaper(printOrder, item, outputDir)
        val srcDir = systemService.getDirInWorkingDir("PrintOrder", printOrder.id, "orderItem_${item.id}", "src")
        return template.scenes.mapNotNull { scene ->
            val outputFile = nTemplateService.selfieOutputPage(srcDir, outputDir, scene, template.printResolution ?: 360,
                item.productType, item.orderImages)
            // Scenes that produce no file are dropped; the item fails only when every scene does.
            if (outputFile.isNotEmpty() && File(outputFile).exists()) {
                writeOutputInfo(File(outputFile), scene.width, scene.height)
                outputFile
            } else null
        }
    }

    /**
     * The order's productSize is "<width>x<height>" in mm. A hot folder's dealPicType (kept in
     * remark) "leftSpace" keeps the whole image and leaves white space; otherwise it is cropped.
     */
    private fun fitImagesToPaper(printOrder: PrintOrderDTO, item: PrintOrderItem, outputDir: File): List<String> {
        // A hot-folder order writes its size as, for example, 152.4x101.6, which gives 152.4 and
        // 101.6. A missing or malformed size throws here, and processPrintOrder turns that into a
        // failed item.
        val (width, height) = printOrder.productSize.orEmpty().split("x").map { it.trim().toDouble() }
        val leftSpace = printOrder.remark == "leftSpace"
        return item.orderImages.mapNotNull { orderImage ->
            val imageFile = orderImage.userImageFile ?: return@mapNotNull null
            // Only leftSpace turns the page to match the image's orientation: 152x102 paper and a
            // 3000x4000 image make a 102x152 page. Crop mode keeps the page as given, and the
            // image is cropped to it.
            val turn = leftSpace && (width > height) != (imageFile.width > imageFile.height)
            val pageWidth = if (turn) height else width
            val pageHeight = if (turn) width else height
            var pixWidth = DpiUtil.mmToPixelByDpi(pageWidth, LOCAL_PRINT_RESOLUTION)
            var pixHeight = DpiUtil.mmToPixelByDpi(pageHeight, LOCAL_PRINT_RESOLUTION)
            // Shrinks the target to the image's aspect ratio inside the page: a 1000x1500 px page
            // and a 2000x2000 image give scale 0.5 and a 1000x1000 target. The sidecar still
            // records the full page, so printPage centres the smaller image and leaves white
            // space. Without a known image size, this step is skipped.
            if (leftSpace && imageFile.width > 0 && imageFile.height > 0) {
                val scale = min(pixWidth / imageFile.width, pixHeight / imageFile.height)
                pixWidth = imageFile.width * scale
                pixHeight = imageFile.height * scale
            }
            val outputFile = File(outputDir, "${imageFile.fileName}.png")
            imageProcessService.processImageFile(File(imageFile.url), outputFile, pixWidth.toInt(), pixHeight.toInt(),
                true, false, false, false, false, "")
            if (outputFile.exists()) {
                writeOutputInfo(outputFile, pageWidth, pageHeight)
                outputFile.absolutePath
            } else null
        }
    }

    /**
     * Writes <name>.json beside the page, replacing any earlier one; printPage reads it to learn
     * the page's size.
     */
    private fun writeOutputInfo(outputFile: File, widthInMM: Double, heightInMM: Double) {
        objectMapper.writeValue(File(outputFile.parentFile, outputFile.nameWithoutExtension + ".json"),
            ImageOutputInfo(widthInMM, heightInMM))
    }

    /**
     * Prints every processed item that is not printed yet, on the document printer for document
     * products and on the photo printer otherwise; items of products that are not printed directly
     * are done once processed.
     */
    override fun checkOrderProcessed(printOrder: PrintOrderDTO) {
        // The printing flag is cleared in finally, on every return and every exception.
        printStationService.setPrinting(true)
        try {
            for (item in printOrder.printOrderItems) {
                if (item.printed) continue
                // Items of other products are marked done without printing;
                // createPdfFileForSelfMake gives them their PDF.
                if (!ProductType.isDirectPrintProduct(item.productType)) {
                    update(printOrder, MarkItemProcessedAndPrinted(item))
                    continue
                }
                val isDoc = ProductType.isDocumentPrinter(item.productType)
                val printerName = if (isDoc) settingService.printerNameDoc else settingService.printerName
                // A missing printer stops the whole order; items whose printed flag is set are
                // skipped on a later call.
                if (printerName.isBlank()) {
                    update(printOrder, MarkNoPrinterFound(printStationService.printerType))
                    return
                }
                // A PrintProcess is taken from the context for each item, and use closes it when
                // the item ends, even on an exception.
                val error = applicationContext.getBean(PrintProcess::class.java).use {
                    printOrderItem(it, printOrder, item, printerName, isDoc)
                }
                if (error != null) {
                    update(printOrder, error)
                    return
                }
                update(printOrder, MarkItemPrinted(item))
            }
            update(printOrder, MarkPrinted)
        } finally {
            printStationService.setPrinting(false)
        }
    }

    /**
     * @return the updater of the failure, or null when every page was printed
     */
    private fun printOrderItem(
        printProcess: PrintProcess, printOrder: PrintOrderDTO, item: PrintOrderItem, printerName: String, isDoc: Boolean
    ): ((PrintOrderDTO) -> Unit)? {
        val printerInfo = if (isDoc) printStationService.printerDocInfo else printStationService.printerInfo
        val model = printerInfo?.model ?: ""
        // These printers bypass PrintProcess: every page goes to printU826SixRideTwo once per
        // copy, and the item counts as printed once the calls return.
        if (SIX_RIDE_TWO_PAPER_PRINTERS.contains(model.uppercase())
            && (printOrder.remark == "6x2" || printOrder.productTemplate[item.productId.toString()]?.type == 30)
        ) {
            repeat(item.copies) { item.outputFileNames.forEach { u826PrintService.printU826SixRideTwo(model, printerName, it) } }
            return null
        }

        // The printer is opened only if naming it succeeded, and ClosePrinter below is sent only
        // after a successful open.
        if (printProcess.runCommand(SetPrinterNameCommand(printerName)).result != 0
            || printProcess.runCommand(OpenPrinterCommand()).result != 0
        ) {
            return PrinterConnectFailed(printerName)
        }
        // EndDoc is sent only after a StartDoc that succeeded, and it always comes before
        // ClosePrinter, whatever a page returns.
        try {
            val paperSizes = printProcess.runCommand(GetSupportedPaperSizesCommand()).data
            if (paperSizes.isNullOrEmpty()) return PaperSizeQueryFailed
            if (printProcess.runCommand(StartDocCommand("PrintOrder_${printOrder.id}_${item.id}")).result != 0) return NewJobFailed
            try {
                // Copies repeat the whole page list, so two copies of pages A and B print A, B, A,
                // B.
                repeat(item.copies) {
                    for (fileName in item.outputFileNames) {
                        // repeat and let are inline, so this return leaves printOrderItem itself,
                        // and the finally blocks still send EndDoc and ClosePrinter.
                        printPage(printProcess, item, fileName, paperSizes, printerInfo?.rollPaper == true)?.let { return it }
                    }
                }
            } finally {
                printProcess.runCommand(EndDocCommand())
            }
        } finally {
            printProcess.runCommand(ClosePrinterCommand())
        }
        return null
    }

    /**
     * A PDF is printed page by page (the item's page range) with the document offsets. An image is
     * printed at the page size in its sidecar json (the current paper when there is none), centred,
     * turned to the paper, grown by printSizeGrow (cm); a roll-paper printer may switch to another
     * of its paper sizes, any other printer must have the size loaded.
     */
    private fun printPage(
        printProcess: PrintProcess, item: PrintOrderItem, fileName: String, paperSizes: List<PaperSize>, rollPaper: Boolean
    ): ((PrintOrderDTO) -> Unit)? {
        val current = paperSizes.firstOrNull { it.current } ?: paperSizes[0]
        if (fileName.endsWith(".pdf", true)) {
            // Pages count from 1 here but are sent 0-based: with no limits and a pageCount of 0,
            // only page 1 is printed, sent as 0. Blank offsets are sent as 0.
            for (page in (item.limitStart ?: 1)..(item.limitEnd ?: max(item.pageCount, 1))) {
                val printPDF = PrintPDFCommand(fileName, (page - 1).toString(),
                    settingService.printDocOffsetStartX.ifBlank { "0" }, settingService.printDocOffsetStartY.ifBlank { "0" },
                    current.paperWidth.toString(), current.paperLength.toString())
                if (printProcess.runCommand(StartPageCommand(false)).result != 0
                    || printProcess.runCommand(printPDF).result != 0
                    || printProcess.runCommand(EndPageCommand()).result != 0
                ) {
                    return ItemPrintError(item)
                }
            }
            return null
        }

        val outputInfoFile = File(File(fileName).parentFile, File(fileName).nameWithoutExtension + ".json")
        val outputInfo = if (outputInfoFile.isFile) objectMapper.readValue(outputInfoFile, ImageOutputInfo::class.java) else null
        val width = outputInfo?.outputWidthInMM ?: current.paperWidth
        val height = outputInfo?.outputHeightInMM ?: current.paperLength
        // A roll-paper printer may use any listed size that fits; other printers only the current
        // one. No fitting size, or a failed switch, yields SizeMismatch.
        val paper = (if (rollPaper) paperSizes else listOf(current)).firstOrNull { fits(it, width, height) }
            ?: return SizeMismatch
        if (paper != current && printProcess.runCommand(SetPaperSizeCommand(paper.paperId, paper.paperWidth, paper.paperLength)).result != 0) {
            return SizeMismatch
        }
        // Landscape when page and paper differ in orientation: a 152x102 page on 102x152 paper
        // prints landscape, with pageWidth 152 and pageHeight 102 below.
        val landscape = (width > height) != (paper.paperWidth > paper.paperLength)
        printProcess.runCommand(SetPaperOrientationCommand(if (landscape) "landscape" else "portrait"))
        if (printProcess.runCommand(StartPageCommand(true)).result != 0) return ItemPrintError(item)

        val readImageRet = printProcess.runCommand(ReadImageCommand(fileName))
        val image = readImageRet.data
        if (readImageRet.result != 0 || image == null || image.width <= 0 || image.height <= 0) return LoadItemImageFailed(item)
        val pageWidth = if (landscape) paper.paperLength else paper.paperWidth
        val pageHeight = if (landscape) paper.paperWidth else paper.paperLength
        // printSizeGrow is in cm, so 0.2 adds 2 mm to each dimension.
        val grow = settingService.printSizeGrow * 10
        // Millimetres per pixel, fitted to the grown page. A 152x102 page with 2 mm grow and an
        // 1800x1200 image give min(154/1800, 104/1200) ≈ 0.0856, so about 154 by 102.7 mm. On
        // paper of that size it is placed at about (-1, -0.33) and bleeds past every edge.
        val scale = min((width + grow) / image.width, (height + grow) / image.height)
        val w = image.width * scale
        val h = image.height * scale
        val printed = printProcess.runCommand(PrintImageCommand(image.imageId, (pageWidth - w) / 2, (pageHeight - h) / 2, w, h))
        // The image is freed before the result is checked, so a failed print does not leave it
        // loaded.
        printProcess.runCommand(DestroyImageCommand(image.imageId))
        if (printed.result != 0 || printProcess.runCommand(EndPageCommand()).result != 0) return ItemPrintError(item)
        return null
    }

    /**
     * Either orientation may match within SIZE_TOLERANCE_MM: a 152x102 page fits 101.6x152.4
     * paper, with each side off by 0.4 mm.
     */
    private fun fits(paper: PaperSize, width: Double, height: Double): Boolean =
        (abs(paper.paperWidth - width) <= SIZE_TOLERANCE_MM && abs(paper.paperLength - height) <= SIZE_TOLERANCE_MM)
                || (abs(paper.paperWidth - height) <= SIZE_TOLERANCE_MM && abs(paper.paperLength - width) <= SIZE_TOLERANCE_MM)

    override fun postponePrintOrder(printOrder: PrintOrderDTO) {
        printOrder.downloadFailNum.incrementAndGet()
        update(printOrder, MarkPostponed(printOrder))
        log.warn("订单 {} 下载失败 {} 次, 稍后重试: {}", printOrder.id, printOrder.downloadFailNum.get(), printOrder.errorMessage)
    }

    @Scheduled(initialDelay = 60000, fixedDelay = 60000)
    override fun checkAndProcessPostponedPrintOrders() {
        for (printOrder in printOrders.values.filter { it.postponed }) {
            // Each failed attempt adds one before this check, so an order is tried five times in
            // all. After the fifth failure the count reaches MAX_DOWNLOAD_TRIES, and the order
            // stops being postponed and gets the abort message.
            if (printOrder.downloadFailNum.get() >= MAX_DOWNLOAD_TRIES) {
                update(printOrder, ClearPostponed)
                update(printOrder, SetDownloadTimeoutMessage("下载订单文件多次失败, 打印中止, 如已支付请联系店家退款"))
                continue
            }
            // return, not continue, so a busy station ends the scan. Since the flag is set just
            // below, normally at most one postponed order is queued per run.
            if (orderPrintIng || homeDealOrderQuantity >= settingService.maxDealPrintOrderQuantity) return
            update(printOrder, ClearPostponed)
            orderPrintIng = true
            downloadPrintOrder(printOrder)
        }
    }

    override fun downloadImageFileFromUrl(url: String) {
        // A failed pre-download is only logged; the order later downloads the URL itself.
        if (!fileDownloadService.downloadFile(url, imageCacheFile(url))) {
            log.warn("预下载订单图片失败: {}", url)
        }
    }

    /**
     * Images fetched ahead by DOWNLOAD_ORDER_IMAGE_FILE wait here, named after their URL, until an
     * order takes them.
     */
    private fun imageCacheFile(url: String): File =
        File(systemService.getDirInWorkingDir("PrintOrder", "imageCache"), url.substringBefore('?').substringAfterLast('/'))

    override fun createHotFolderPrintOrder(hotFolder: HotFolder, files: List<Path>) {
        // Product id 0 means no template, so the files are fitted to the hot folder's paper.
        createSelfiePrintOrder(hotFolder, files, 0)
    }

    /**
     * One order of the files, one item each, moved into the order's folder (the rest of the hot
     * folder is emptied later); printed at once like any other order.
     */
    override fun createSelfiePrintOrder(hotFolder: HotFolder, files: List<Path>, productId: Int) {
        val printOrder = PrintOrderDTO(
            id = System.currentTimeMillis(),
            orderType = PrintOrderType.HOT_FOLDER_ORDER.value,
            hotFolderOrder = true,
            productSize = "${hotFolder.paperWidth}x${hotFolder.paperHeight}",
            remark = hotFolder.dealPicType
        )
        val imageInfos = imageProcessService.getImageFileBasicInfo(files)
        printOrder.printOrderItems = files.mapIndexed { index, file ->
            val srcDir = systemService.getDirInWorkingDir("PrintOrder", printOrder.id, "orderItem_${index + 1}", "src")
            val srcFile = File(srcDir, file.fileName.toString())
            // Moving takes these files out of the hot folder. An IOException leaves this method
            // before the order is stored, and files already moved stay in the order folder.
            Files.move(file, srcFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
            val imageInfo = imageInfos[file]
            // url holds the local absolute path, which fitImagesToPaper opens as a file; an image
            // of unknown size gets 0 by 0.
            val userImageFile = UserImageFileDTO(srcFile.extension, imageInfo?.width ?: 0, imageInfo?.height ?: 0,
                srcFile.absolutePath, srcFile.nameWithoutExtension)
            // Items are marked downloaded, so downloadOrderFiles copies nothing; for a product id
            // above 0 it still fetches the template, as this is not a touch order.
            PrintOrderItem(
                id = index + 1, copies = hotFolder.copies, productId = productId, productType = ProductType.PHOTO.value,
                downloaded = true,
                orderImages = listOf(PrintOrderImageDTO(index + 1, "1_1", userImageFile, DEFAULT_PROCESS_PARAMS, true))
            )
        }
        log.info("HotFolder {} 创建订单 {}, 文件数: {}", hotFolder.path, printOrder.id, files.size)
        newPrintOrder(printOrder)
        downloadPrintOrder(printOrder)
    }

    /**
     * Local orders (hot folder, local camera) have nothing to report, so their status is set at
     * once.
     */
    override fun updatePrintOrderStatus(printOrder: PrintOrderDTO, status: String) {
        // || stops early, so local orders never reach the server. A server order changes status
        // only when the server answers true.
        if (printOrder.hotFolderOrder || printOrder.orderType == PrintOrderType.TOUCH_ORDER.value
            || postForm("updatePrintOrderStatus", mapOf("printOrderId" to printOrder.id, "status" to status))
        ) {
            update(printOrder, UpdateStatusByName(status))
            removeReportedPrintOrder(printOrder)
        }
    }

    override fun updatePrintOrderImageStatus(printOrderImageId: Int, status: PrintOrderImageStatus) {
        postForm("updatePrintOrderImageStatus", mapOf("printOrderImageId" to printOrderImageId, "status" to status.value))
    }

    override fun createHotFolderPrintOrderOnServer(printOrder: PrintOrderDTO) {
        val sessionId = printStationService.sessionId ?: return
        try {
            val resp = OkHttpUtil.doPostJsonWithRetryAndFallback(
                "${settingService.serverUrl}/homeApi/v2/printStation/createHotFolderPrintOrder?sessionId=$sessionId",
                objectMapper.writeValueAsString(printOrder)
            )
            // Only a true reply updates the order and may drop it; any failure is only logged.
            if ("true".equals(resp, ignoreCase = true)) {
                update(printOrder, MarkHotFolderPrintFailed)
                removeReportedPrintOrder(printOrder)
            }
        } catch (e: Exception) {
            log.error("在服务器上创建热目录订单 ${printOrder.id} 失败", e)
        }
    }

    override fun requestPickupCodeApi(printStationId: Int, pickCode: Int): RestResponse {
        return try {
            val params = mapOf<String, Any>("sessionId" to (printStationService.sessionId ?: ""),
                "printStationId" to printStationId, "pickCode" to pickCode)
            objectMapper.readValue(OkHttpUtil.doGet("${settingService.serverUrl}/homeApi/v2/printStation/pickupCode", params),
                RestResponse::class.java)
        } catch (e: Exception) {
            log.error("获取提货码 $pickCode 信息失败", e)
            // Any failure, whether network or parsing, is answered with SERVER_ERROR instead of
            // being thrown.
            RestResponse.error(ResultCode.SERVER_ERROR)
        }
    }

    /**
     * POSTs the form with the session to /homeApi/v2/printStation/<name>; true when the server
     * answers "true".
     */
    private fun postForm(name: String, params: Map<String, Any>): Boolean {
        // Without a session nothing is sent. The session is added to a copy of the params, so the
        // error log shows them without it.
        val sessionId = printStationService.sessionId ?: return false
        return try {
            "true".equals(OkHttpUtil.doPostWithRetryAndFallback(
                "${settingService.serverUrl}/homeApi/v2/printStation/$name", params + ("sessionId" to sessionId)), ignoreCase = true)
        } catch (e: Exception) {
            log.error("调用 $name 失败, 参数: $params", e)
            false
        }
    }

    /**
     * An order whose last status is on the server needs nothing more from this station.
     */
    private fun removeReportedPrintOrder(printOrder: PrintOrderDTO) {
        if (printOrder.printStatus == PRINTED_STATUS_ON_SERVER
            || (printOrder.printType == 1 && printOrder.downloadStatus == DOWNLOADED_STATUS_ON_SERVER)
        ) {
            removePrintOrder(printOrder)
        }
    }

    override fun updateOrderProcessInfo() {
        val now = System.currentTimeMillis()
        // Shown are orders still in work and those whose later of downloadTime and printTime is
        // under 60 000 ms before now. An order last touched at T stays shown until T + 60 s.
        val (shown, hidden) = printOrders.values.sortedBy { it.id }
            .partition { isDealing(it) || now - max(it.downloadTime, it.printTime) < 60_000 }
        val processInfo = shown.map { mapOf("printOrderId" to it.id, "downloadStatus" to it.downloadStatus,
            "printStatus" to it.printStatus, "message" to processMessage(it)) }
        val processInfoJson = objectMapper.writeValueAsString(processInfo)
        // An unchanged list skips both the events and the upload. An order dropping out of shown
        // changes the JSON, so its delete event is still sent.
        if (processInfoJson == lastProcessInfo) return
        lastProcessInfo = processInfoJson
        hidden.forEach { eventPublisher.publishEvent(DeleteMessageEvent(key = messageKey(it))) }
        if (shown.isNotEmpty()) {
            eventPublisher.publishEvent(UpdateMessageEvent(*shown.map {
                val messageType = when {
                    // Errors are checked first, so a failed order shows as an error even while it
                    // is postponed.
                    it.downloadStatus == DOWNLOAD_FAILED || it.printStatus == PRINT_FAILED -> MessageType.ERROR
                    isDealing(it) || it.postponed -> MessageType.LOADING
                    else -> MessageType.SUCCESS
                }
                Message(messageKey(it), MESSAGE_GROUP, processMessage(it), messageType = messageType)
            }.toTypedArray()))
        }
        // Without a session the UI is still updated but nothing is uploaded. A failed upload is
        // only logged and is not repeated until the JSON changes again.
        val sessionId = printStationService.sessionId ?: return
        try {
            OkHttpUtil.doPost("${settingService.serverUrl}/homeApi/v2/printStation/printOrderProcessInfo?sessionId=$sessionId",
                processInfoJson)
        } catch (e: Exception) {
            log.error("上传订单处理进度失败", e)
        }
    }

    private fun processMessage(printOrder: PrintOrderDTO): String = "订单 ${printOrder.id}: " + when {
        // Order matters: a postponed order reads as retrying even if its status says the download
        // failed.
        printOrder.postponed -> "下载失败, 稍后重试"
        printOrder.downloadStatus == DOWNLOAD_FAILED || printOrder.printStatus == PRINT_FAILED -> printOrder.errorMessage
        printOrder.downloadStatus == NOT_DOWNLOADED -> "下载中"
        printOrder.printType == 1 -> "下载完成"
        printOrder.printStatus == NOT_PRINTED ->
            "打印中 ${printOrder.printOrderItems.count { it.printed }}/${printOrder.printOrderItems.size}"
        else -> "打印完成"
    }

    private fun messageKey(printOrder: PrintOrderDTO) = "PrintOrder_${printOrder.id}"

    /**
     * Orders still to be downloaded, or downloaded and waiting to print.
     */
    private fun isDealing(printOrder: PrintOrderDTO): Boolean = !printOrder.postponed
            && (printOrder.downloadStatus == NOT_DOWNLOADED
            || (printOrder.printType != 1 && printOrder.downloadStatus != DOWNLOAD_FAILED && printOrder.printStatus == NOT_PRINTED))

    override fun deletePrintOrderFiles(printOrder: PrintOrderDTO) {
        if (settingService.disableDeletePrintOrderFiles) return
        systemService.getFileInWorkingDir("PrintOrder", printOrder.id).deleteRecursively()
    }

    override fun autoDeletePrintedOrder(sessionId: String) {
        if (!settingService.autoDelOrderAfterPrint) return
        // Covers locally printed and server-reported orders alike; their files go, but the orders
        // stay in the map.
        val printedOrders = findByPrintStatus(PRINTED) + findByPrintStatus(PRINTED_STATUS_ON_SERVER)
        log.info("删除已打印订单的文件, sessionId: {}, 订单: {}", sessionId, printedOrders.map { it.id })
        printedOrders.forEach { deletePrintOrderFiles(it) }
    }

    override fun clearAllMessage() {
        printOrders.values.forEach { deletePrintOrderFiles(it) }
        printOrders.clear()
        eventPublisher.publishEvent(DeleteMessageEvent(group = MESSAGE_GROUP))
    }

    /**
     * Albums and other products that are not printed here get their pages as one PDF per item.
     */
    override fun createPdfFileForSelfMake() {
        // Each item's pages become <orderId>_<itemId>.pdf in the item's folder. An order without
        // such items stays NOT_CREATE_PDF and is scanned again on the next call.
        for (printOrder in printOrders.values.filter { it.createPdfStatus == NOT_CREATE_PDF }) {
            val items = printOrder.printOrderItems.filter { it.processed && !ProductType.isDirectPrintProduct(it.productType) }
            if (items.isEmpty()) continue
            items.forEach {
                val itemDir = systemService.getDirInWorkingDir("PrintOrder", printOrder.id, "orderItem_${it.id}")
                ImageCovert2PdfUtil.toPdf(it.outputFileNames, File(itemDir, "${printOrder.id}_${it.id}.pdf").absolutePath)
            }
            update(printOrder) { it.createPdfStatus = CREATED_PDF }
        }
    }

    /**
     * Serialises changes to one order by locking on it; reads such as the find methods and the
     * progress list take no lock.
     */
    private fun update(printOrder: PrintOrderDTO, updater: (PrintOrderDTO) -> Unit) {
        synchronized(printOrder) { updater(printOrder) }
    }
}

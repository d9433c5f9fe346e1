/*
 * Tests PrintOrderServiceImpl in two ways. The first two tests use a service wired with mocks in
 * setUp and check how a failed download and a failed printer connection are recorded on the order.
 * The other tests share one Spring context, built once in startProgramParts, that joins the real
 * order, template, image, print-process, download, hot-folder and preview services. That context
 * talks to a PrintServerStandIn and to the tool launchers installed by
 * PrintProcessImplTest.installBin. Pages the printer tool writes under workingDir/stub-printers/CY
 * are read back by awaitPage, and awaitTrue polls for results of work on the program's own
 * threads. The server, the context and the pagesSeen counter persist across tests.
 */
package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.config.ThreadPoolManager
import com.evtazo.joyspace.home.dto.PRINTED
import com.fasterxml.jackson.databind.ObjectMapper
import com.evtazo.joyspace.home.dto.DOWNLOAD_FAILED
import com.evtazo.joyspace.home.dto.PRINT_FAILED
import com.evtazo.joyspace.home.dto.PrintOrderDTO
import com.evtazo.joyspace.home.dto.PrintOrderImageDTO
import com.evtazo.joyspace.home.dto.PrintOrderItem
import com.evtazo.joyspace.home.dto.ProductType
import com.evtazo.joyspace.home.dto.UserImageFileDTO
import com.evtazo.joyspace.home.model.Constant
import com.evtazo.joyspace.home.model.HotFolder
import com.evtazo.joyspace.home.model.Product
import com.evtazo.joyspace.home.model.Template
import com.evtazo.joyspace.home.service.FileDownloadService
import com.evtazo.joyspace.home.service.HomeErrorLogService
import com.evtazo.joyspace.home.service.HotFolderService
import com.evtazo.joyspace.home.service.JoySpaceU826PrintService
import com.evtazo.joyspace.home.service.PrintOrderService
import com.evtazo.joyspace.home.service.PrintProcess
import com.evtazo.joyspace.home.service.PrintStationService
import com.evtazo.joyspace.home.service.RetBase
import com.evtazo.joyspace.home.service.SettingService
import com.evtazo.joyspace.home.service.SystemService
import com.evtazo.joyspace.home.service.camera.PreviewPhotoService
import com.evtazo.joyspace.home.service.camera.impl.PreviewPhotoServiceImpl
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.function.Supplier
import javax.imageio.ImageIO
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.mockito.Mockito
import org.mockito.Mockito.RETURNS_SMART_NULLS
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.springframework.context.ApplicationContext
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder
import stubs.server.PrintServerStandIn

class PrintOrderServiceImplTest {

    @TempDir
    lateinit var tempDir: Path

    /**
     * These fields belong to the test instance, and JUnit makes a new instance per test by
     * default, so each test gets a fresh service and fresh mocks.
     */
    private val settingService = mock(SettingService::class.java)
    private val applicationContext = mock(ApplicationContext::class.java)
    private val service = PrintOrderServiceImpl()

    @BeforeEach
    fun setUp() {
        service.systemService = mock(SystemService::class.java) {
            // getDirInWorkingDir returns tempDir whatever its arguments, so every directory the
            // service asks for is the same folder.
            if (it.method.name == "getDirInWorkingDir") tempDir.toFile() else Mockito.RETURNS_DEFAULTS.answer(it)
        }
        service.settingService = settingService
        service.printStationService = mock(PrintStationService::class.java)
        service.fileDownloadService = mock(FileDownloadService::class.java) // every download fails
        service.applicationContext = applicationContext
        service.eventPublisher = mock(ApplicationEventPublisher::class.java)
        service.objectMapper = ObjectMapper()
    }

    @Test
    fun `a failed image download postpones the order with the item in the message`() {
        // The image has a URL, but the FileDownloadService mock only returns defaults, so its
        // download cannot succeed.
        val image = PrintOrderImageDTO(1, "1_1", UserImageFileDTO("jpg", 10, 10, "http://localhost/a.jpg", "a"))
        val order = PrintOrderDTO(id = 7, printOrderItems = listOf(PrintOrderItem(id = 3, orderImages = listOf(image))))
        // Set beforehand so the test can show that processPrintOrder clears the flag when the
        // download fails.
        service.orderPrintIng = true

        service.processPrintOrder(order)

        assertTrue(order.postponed)
        assertEquals(DOWNLOAD_FAILED, order.downloadStatus)
        // The expected message contains the failing item's id, 3.
        assertEquals("下载订单项 3 的图片文件失败", order.errorMessage)
        // One failed attempt gives downloadFailNum 1.
        assertEquals(1, order.downloadFailNum.get())
        assertEquals(false, service.orderPrintIng)
    }

    @Test
    fun `a printer that cannot be connected fails the print with its name`() {
        // The item is already marked downloaded and processed and has one output path, so the
        // order goes straight to printing, as the expected connection message shows.
        val item = PrintOrderItem(id = 1, productType = ProductType.PHOTO.value, downloaded = true, processed = true,
            outputFileNames = listOf(File(tempDir.toFile(), "page.png").absolutePath))
        val order = PrintOrderDTO(id = 8, printOrderItems = listOf(item))
        Mockito.`when`(settingService.printerName).thenReturn("Photo-1")
        // Methods returning void do nothing, and every other call answers RetBase(-1); the service
        // reports this as a failed connection to the printer named in settings.
        val printProcess = mock(PrintProcess::class.java) { if (it.method.returnType == Void.TYPE) null else RetBase(-1) }
        // The service gets its PrintProcess from the application context, so this stub decides the
        // print result.
        Mockito.`when`(applicationContext.getBean(PrintProcess::class.java)).thenReturn(printProcess)

        service.processPrintOrder(order)

        assertEquals(PRINT_FAILED, order.printStatus)
        // The message names the printer, Photo-1, taken from settingService.printerName.
        assertEquals("连接打印机 Photo-1 失败, 打印中止", order.errorMessage)
        assertEquals(false, item.printed)
    }

    @Test
    fun `a PROCESS_PRINT_ORDER task's order is downloaded, rendered, printed and reported`() {
        // Queues order 101 for a PHOTO product with a blue photo, and the server records it as a
        // task in its state.json.
        server.command("order", "101", ProductType.PHOTO.value.toString(), photo(Color.BLUE).path, "--station", "1")
        // The newest task is the one just queued.
        val task = ObjectMapper().readTree(File(data, "state.json")).path("tasks").last()
        // Each {base} in the task's param text is replaced by the server's URL before parsing, and
        // the program's own ObjectMapper parses it.
        val order = bean<ObjectMapper>().readValue(task.path("param").asText().replace("{base}", server.httpUrl()), PrintOrderDTO::class.java)
        val printOrderService = bean<PrintOrderService>()

        // as ScheduledTasks takes the task
        printOrderService.newPrintOrder(order)
        printOrderService.downloadPrintOrder(order)

        // The sampled pixel must be strongly blue, which shows the photo reached the printed page.
        assertThat(Color(awaitPage().getRGB(600, 900)).blue).isGreaterThan(200)
        // printStatus is set on the program's threads, so the test polls for it.
        awaitTrue { order.printStatus == PRINTED }
        printOrderService.updatePrintOrderStatus(order, "printed")
        // The recorded call must carry the order id and the status as query parameters.
        assertThat(server.calls("updatePrintOrderStatus")).anyMatch { it.contains("printOrderId=${order.id}&status=printed") }
    }

    @Test
    fun `a file put into an active hot folder is printed on the folder's paper and reported`() {
        val hotDir = File(workingDir, "hot").apply { mkdirs() }
        // Makes the folder active with one-second delays and 4x6 paper given in millimetres (101.6
        // by 152.4).
        bean<HotFolderService>().updateHotFolders(listOf(HotFolder().apply {
            path = hotDir.path; active = true; delay = 1; deleteDirDelay = 1; paperSizeName = "4x6"; paperWidth = 101.6; paperHeight = 152.4
        }))

        // A non-image file placed next to the photo must not keep the PNG from printing, and it is
        // gone too once the folder is emptied at the end.
        File(hotDir, "readme.txt").writeText("not an image")
        photo(Color.RED).copyTo(File(hotDir, "hot.png"))

        assertThat(Color(awaitPage().getRGB(600, 900)).red).isGreaterThan(200)
        // hotFolderOrder marks orders made from a hot folder; single below also requires exactly
        // one such printed order.
        awaitTrue { bean<PrintOrderService>().findByPrintStatus(PRINTED).any { it.hotFolderOrder } }
        val order = bean<PrintOrderService>().findByPrintStatus(PRINTED).single { it.hotFolderOrder }
        bean<PrintOrderService>().createHotFolderPrintOrderOnServer(order)
        // The recorded request must contain the order's id as a JSON field.
        assertThat(server.calls("createHotFolderPrintOrder")).anyMatch { it.contains("\"id\":${order.id}") }
        // the folder is turned off as in the hot-folder view; its checker empties it once idle and ends
        bean<HotFolderService>().updateHotFolders(emptyList())
        // Polls until the folder is empty; a folder that does not exist also counts, since list
        // then returns null.
        awaitTrue { hotDir.list().isNullOrEmpty() }
    }

    @Test
    fun `a local camera order from the photo preview is printed`() {
        // Constant holds shared state that printLocalOrder reads; these values stay set for any
        // later test in the same JVM.
        Constant.selfieTemplate = Template().apply { width = 102.0; height = 152.0 }
        Constant.product = Product().apply { id = 38L; name = "本地照片" }

        bean<PreviewPhotoService>().printLocalOrder(photo(Color.GREEN).path)

        // A strongly green pixel shows the local photo was printed.
        assertThat(Color(awaitPage().getRGB(600, 900)).green).isGreaterThan(200)
    }

    companion object {
        /**
         * Both directories are created once for the whole class and deleted in stopProgramParts.
         */
        private val data: File = Files.createTempDirectory("print-server").toFile()
        private val workingDir: File = Files.createTempDirectory("working-dir").toFile()
        /**
         * awaitPage looks for page files here; the directory name CY matches the printerName
         * stubbed below.
         */
        private val printer = File(workingDir, "stub-printers/CY")
        private lateinit var server: PrintServerStandIn
        private lateinit var context: AnnotationConfigApplicationContext

        /** The order services joined as in the program, with the print-server stand-in and the print program's stand-in. */
        @BeforeAll
        @JvmStatic
        fun startProgramParts() {
            // The server keeps its state, including the state.json read in the order test, in
            // data.
            server = PrintServerStandIn(data.toPath(), 0, -1, null, "admin", "admin")
            // The launchers must be in workingDir/bin before the context starts the services that
            // run them.
            PrintProcessImplTest.installBin(workingDir)
            // RETURNS_SMART_NULLS gives unstubbed getters empty values, or objects that fail with
            // a descriptive message when used, instead of plain null.
            val settings = mock(SettingService::class.java, RETURNS_SMART_NULLS)
            `when`(settings.workingDir).thenReturn(workingDir.path)
            `when`(settings.serverUrl).thenReturn(server.httpUrl())
            `when`(settings.printerName).thenReturn("CY")
            `when`(settings.imageOptimizeMode).thenReturn("NORMAL")
            val printStation = mock(PrintStationService::class.java, RETURNS_SMART_NULLS)
            `when`(printStation.sessionId).thenReturn("session-1")
            // getSettingService returns the settings above, getDirInWorkingDir creates and returns
            // workingDir plus its arguments joined by "/", and other calls get smart nulls.
            val system = mock(SystemService::class.java) {
                when (it.method.name) {
                    "getSettingService" -> settings
                    "getDirInWorkingDir" -> File(workingDir, it.arguments.joinToString("/")).apply { mkdirs() }
                    else -> RETURNS_SMART_NULLS.answer(it)
                }
            }
            // Collaborators outside the order flow are registered as supplied beans.
            // ThreadPoolManager is a bare mock, so work handed to it is not run.
            context = AnnotationConfigApplicationContext().apply {
                registerBean(SettingService::class.java, Supplier { settings })
                registerBean(SystemService::class.java, Supplier { system })
                registerBean(PrintStationService::class.java, Supplier { printStation })
                registerBean(HomeErrorLogService::class.java, Supplier { mock(HomeErrorLogService::class.java) })
                registerBean(JoySpaceU826PrintService::class.java, Supplier { mock(JoySpaceU826PrintService::class.java) })
                registerBean(ThreadPoolManager::class.java, Supplier { mock(ThreadPoolManager::class.java) })
                registerBean(ObjectMapper::class.java, Supplier { Jackson2ObjectMapperBuilder.json().build<ObjectMapper>() })
                // These classes are real beans; refresh creates them and injects the beans above.
                register(PrintOrderServiceImpl::class.java, NTemplateServiceImpl::class.java, ImageProcessServiceImpl::class.java,
                    PrintProcessImpl::class.java, FileDownloadHttpServiceImpl::class.java, OssPresignedUrlDownloaderServiceImpl::class.java,
                    HotFolderServiceImpl::class.java, PreviewPhotoServiceImpl::class.java)
                refresh()
            }
        }

        @AfterAll
        @JvmStatic
        fun stopProgramParts() {
            // The context closes before the server, so services stop before the server they call
            // goes away.
            context.close()
            server.close()
            data.deleteRecursively()
            workingDir.deleteRecursively()
        }

        /**
         * Looks up a bean of the reified type from the shared context.
         */
        private inline fun <reified T> bean(): T = context.getBean(T::class.java)

        /** A 4x6 inch photo at 360 dpi in one colour. */
        private fun photo(color: Color): File = File.createTempFile("photo", ".png", data).apply {
            ImageIO.write(BufferedImage(1446, 2160, BufferedImage.TYPE_INT_RGB).apply {
                createGraphics().apply { this.color = color; fillRect(0, 0, 1446, 2160) }.dispose()
            }, "png", this)
        }

        /**
         * Counts the pages already returned across all tests in the class. Files are sorted by
         * name, so with pagesSeen 2, awaitPage waits for the third PNG.
         */
        private var pagesSeen = 0

        /** The next page the stand-in printer prints, once written (waits up to a minute). */
        private fun awaitPage(): BufferedImage {
            // 600 tries 100 ms apart give the one-minute limit.
            repeat(600) {
                Thread.sleep(100)
                // listFiles returns null while the printer directory does not exist yet, so
                // orEmpty treats that as no pages.
                val page = printer.listFiles { f -> f.name.endsWith(".png") }.orEmpty().sortedBy { it.name }.getOrNull(pagesSeen)
                // A file still being written may fail to read or read as null; either way this try
                // is skipped and pagesSeen advances only on a decoded page.
                if (page != null) runCatching { ImageIO.read(page) }.getOrNull()?.let { pagesSeen++; return it }
            }
            throw AssertionError("no page printed on ${printer.name}")
        }

        /** Waits up to a minute for what the program does on its own threads. */
        private fun awaitTrue(condition: () -> Boolean) {
            // The condition is checked before each sleep, so a condition that already holds
            // returns at once.
            repeat(600) { if (condition()) return; Thread.sleep(100) }
            throw AssertionError("not reached in a minute")
        }
    }
}

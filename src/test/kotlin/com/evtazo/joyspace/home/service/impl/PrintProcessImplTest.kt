/*
 * Renders one template order item end to end. NTemplateServiceImpl, with a real
 * ImageProcessServiceImpl and a PrintProcessImpl taken from a mocked ApplicationContext, draws a
 * blue user photo into a one-frame 6x4 inch scene. The test then reads back the single page it
 * writes. setUp installs the launchers into the temp working dir before each test. installBin sits
 * in the companion so PrintOrderServiceImplTest and PrinterStatusServicesTest can install the same
 * launchers.
 */
package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO
import com.evtazo.joyspace.home.dto.PrintOrderImageDTO
import com.evtazo.joyspace.home.dto.PrintOrderItem
import com.evtazo.joyspace.home.dto.ProductType
import com.evtazo.joyspace.home.dto.Scene
import com.evtazo.joyspace.home.dto.TemplateVo
import com.evtazo.joyspace.home.dto.UserImageFileDTO
import com.evtazo.joyspace.home.service.HomeErrorLogService
import com.evtazo.joyspace.home.service.PrintProcess
import com.evtazo.joyspace.home.service.PrintStationService
import com.evtazo.joyspace.home.service.SettingService
import com.evtazo.joyspace.home.service.SystemService
import com.fasterxml.jackson.databind.ObjectMapper
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.mockito.Mockito.RETURNS_SMART_NULLS
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.springframework.context.ApplicationContext
import org.springframework.context.ApplicationEventPublisher
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder

/** Rendering through PrintProcessImpl and the JoySpacePrint.exe stand-in under <workingDir>\bin. */
class PrintProcessImplTest {

    @TempDir
    lateinit var workingDir: File

    private val objectMapper: ObjectMapper = Jackson2ObjectMapperBuilder.json().build()
    /**
     * Smart nulls let the print code call settings the test does not stub without getting plain
     * nulls.
     */
    private val settingService = mock(SettingService::class.java, RETURNS_SMART_NULLS)
    private val printStationService = mock(PrintStationService::class.java)
    private val applicationContext = mock(ApplicationContext::class.java)
    private lateinit var systemService: SystemService

    @BeforeEach
    fun setUp() {
        installBin(workingDir)
        `when`(settingService.workingDir).thenReturn(workingDir.path)
        `when`(settingService.imageOptimizeMode).thenReturn("NORMAL")
        // getSettingService returns settingService, getDirInWorkingDir creates and returns
        // workingDir plus its arguments joined by "/", and other calls get smart nulls.
        systemService = mock(SystemService::class.java) {
            when (it.method.name) {
                "getSettingService" -> settingService
                "getDirInWorkingDir" -> File(workingDir, it.arguments.joinToString("/")).apply { mkdirs() }
                else -> RETURNS_SMART_NULLS.answer(it)
            }
        }
        // thenAnswer builds a new PrintProcessImpl on every getBean call, each wired with the same
        // collaborators.
        `when`(applicationContext.getBean(PrintProcess::class.java)).thenAnswer {
            PrintProcessImpl().also { p ->
                p.objectMapper = objectMapper
                p.systemService = systemService
                p.eventPublisher = mock(ApplicationEventPublisher::class.java)
                p.homeErrorLogService = mock(HomeErrorLogService::class.java)
                p.printStationService = printStationService
            }
        }
    }

    @Test
    fun `an order item renders through the print program at the page size in pixels`() {
        // The photo's path is built from order id 5, item id 6 and the file name u1 used below;
        // the image's URL is empty.
        val photo = File(workingDir, "PrintOrder/5/orderItem_6/src/u1.png").apply { parentFile.mkdirs() }
        ImageIO.write(BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB).apply {
            createGraphics().apply { color = Color.BLUE; fillRect(0, 0, 600, 400) }.dispose()
        }, "png", photo)
        // a 6x4 inch page with one user frame over all of it, rendered at 360 dpi
        val scene = objectMapper.readValue("""{"id": 1, "name": "p1", "width": 152.4, "height": 101.6, "layers": [
            {"id": 1, "type": "image", "images": [{"id": 2, "type": "user", "x": 0, "y": 0, "width": 152.4, "height": 101.6}]}]}""",
            Scene::class.java)
        // productId 40 ties the item to productTemplate["40"] set below.
        val item = PrintOrderItem(id = 6, productId = 40, productType = ProductType.TEMPLATE.value, orderImages = listOf(
            PrintOrderImageDTO(1, "1_2", UserImageFileDTO("png", 600, 400, "", "u1"), """{"x":0,"y":0,"scale":1.0,"rotate":0,"dpi":100}""")))
        val order = PrintOrderDTO(id = 5, printOrderItems = listOf(item))
        order.productTemplate["40"] = TemplateVo(scenes = listOf(scene))
        val service = NTemplateServiceImpl()
        service.systemService = systemService
        service.settingService = settingService
        service.printStationService = printStationService
        service.applicationContext = applicationContext
        service.objectMapper = objectMapper
        service.imageProcessService = ImageProcessServiceImpl().also {
            it.settingService = settingService
            it.systemService = systemService
            it.applicationContext = applicationContext
            it.objectMapper = objectMapper
        }

        // Returns the paths of the rendered pages; single requires exactly one.
        val files = service.createOrderItemOutputImage(order, item, File(workingDir, "out"))

        val page = ImageIO.read(File(files.single()))
        // 152.4 mm / 25.4 = 6 in, and 6 × 360 dpi = 2160 px; 101.6 mm is 4 in, which gives 1440
        // px.
        assertThat(page.width to page.height).isEqualTo(2160 to 1440)
        // (1080, 720) is the page's centre, so the user frame covering the page must be blue
        // there.
        assertThat(Color(page.getRGB(1080, 720)).blue).isGreaterThan(200)
    }

    companion object {
        /** Installs the tool launchers as the start command does, over the test classpath (which holds the stand-ins). */
        fun installBin(workingDir: File) {
            // Maven Surefire sets surefire.test.class.path; otherwise the JVM's own class path is
            // used.
            val classpath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
            // The script runs from Maven's basedir, or the current dir without it, and gets the
            // working dir and class path. inheritIO shows its output, and a non-zero exit fails
            // the test.
            val process = ProcessBuilder("sh", "stubs/install-bin.sh", workingDir.path, classpath)
                .directory(File(System.getProperty("basedir") ?: ".")).inheritIO().start()
            assertThat(process.waitFor()).isZero()
        }
    }
}

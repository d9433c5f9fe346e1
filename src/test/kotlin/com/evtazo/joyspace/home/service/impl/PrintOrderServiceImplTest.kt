package com.evtazo.joyspace.home.service.impl

import com.fasterxml.jackson.databind.ObjectMapper
import com.evtazo.joyspace.home.dto.DOWNLOAD_FAILED
import com.evtazo.joyspace.home.dto.PRINT_FAILED
import com.evtazo.joyspace.home.dto.PrintOrderDTO
import com.evtazo.joyspace.home.dto.PrintOrderImageDTO
import com.evtazo.joyspace.home.dto.PrintOrderItem
import com.evtazo.joyspace.home.dto.ProductType
import com.evtazo.joyspace.home.dto.UserImageFileDTO
import com.evtazo.joyspace.home.service.FileDownloadService
import com.evtazo.joyspace.home.service.PrintProcess
import com.evtazo.joyspace.home.service.PrintStationService
import com.evtazo.joyspace.home.service.RetBase
import com.evtazo.joyspace.home.service.SettingService
import com.evtazo.joyspace.home.service.SystemService
import java.io.File
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.mockito.Mockito
import org.mockito.Mockito.mock
import org.springframework.context.ApplicationContext
import org.springframework.context.ApplicationEventPublisher

class PrintOrderServiceImplTest {

    @TempDir
    lateinit var tempDir: Path

    private val settingService = mock(SettingService::class.java)
    private val applicationContext = mock(ApplicationContext::class.java)
    private val service = PrintOrderServiceImpl()

    @BeforeEach
    fun setUp() {
        service.systemService = mock(SystemService::class.java) {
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
        val image = PrintOrderImageDTO(1, "1_1", UserImageFileDTO("jpg", 10, 10, "http://localhost/a.jpg", "a"))
        val order = PrintOrderDTO(id = 7, printOrderItems = listOf(PrintOrderItem(id = 3, orderImages = listOf(image))))
        service.orderPrintIng = true

        service.processPrintOrder(order)

        assertTrue(order.postponed)
        assertEquals(DOWNLOAD_FAILED, order.downloadStatus)
        assertEquals("下载订单项 3 的图片文件失败", order.errorMessage)
        assertEquals(1, order.downloadFailNum.get())
        assertEquals(false, service.orderPrintIng)
    }

    @Test
    fun `a printer that cannot be connected fails the print with its name`() {
        val item = PrintOrderItem(id = 1, productType = ProductType.PHOTO.value, downloaded = true, processed = true,
            outputFileNames = listOf(File(tempDir.toFile(), "page.png").absolutePath))
        val order = PrintOrderDTO(id = 8, printOrderItems = listOf(item))
        Mockito.`when`(settingService.printerName).thenReturn("Photo-1")
        val printProcess = mock(PrintProcess::class.java) { if (it.method.returnType == Void.TYPE) null else RetBase(-1) }
        Mockito.`when`(applicationContext.getBean(PrintProcess::class.java)).thenReturn(printProcess)

        service.processPrintOrder(order)

        assertEquals(PRINT_FAILED, order.printStatus)
        assertEquals("连接打印机 Photo-1 失败, 打印中止", order.errorMessage)
        assertEquals(false, item.printed)
    }
}

package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO
import com.evtazo.joyspace.home.dto.PrinterTypeDTO

/**
 * Aborts printing by setting an error message, print status 2 and the current print time.
 */
class MarkNoPrinterFound(private val printerType: PrinterTypeDTO?) : (PrintOrderDTO) -> Unit {
    override fun invoke(it: PrintOrderDTO) {
        // A null printer type puts the text "null" into this message.
        it.errorMessage = "没有找到类型为${printerType?.name}的打印机, 打印中止"
        it.printStatus = 2
        it.printTime = System.currentTimeMillis()
    }
}

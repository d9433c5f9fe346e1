package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO
import com.evtazo.joyspace.home.dto.PrinterTypeDTO

internal class CheckOrderProcessed4(private val printerType: PrinterTypeDTO?) :
    (PrintOrderDTO) -> Unit {

    override fun invoke(it: PrintOrderDTO) {
        // If printerType is null, the string template puts the text "null" into the message.
        it.errorMessage = "没有找到类型为${printerType?.name}的打印机, 打印中止"
        it.printStatus = 2
        it.printTime = System.currentTimeMillis()
    }
}

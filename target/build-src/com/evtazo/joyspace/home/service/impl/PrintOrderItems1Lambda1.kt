package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO

internal class PrintOrderItems1Lambda1(private val printerName: String) :
    (PrintOrderDTO) -> Unit {

    override fun invoke(it: PrintOrderDTO) {
        // The message names the printer; status 2 and the time are set as in the other error
        // handlers.
        it.errorMessage = "连接打印机 $printerName 失败, 打印中止"
        it.printStatus = 2
        it.printTime = System.currentTimeMillis()
    }
}

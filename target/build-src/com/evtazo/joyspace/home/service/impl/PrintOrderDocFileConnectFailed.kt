package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO

/**
 * printerName goes verbatim into the message, and the order status becomes 2.
 */
class PrintOrderDocFileConnectFailed(
    private val printerName: String
) : (PrintOrderDTO) -> Unit {
    override fun invoke(po: PrintOrderDTO) {
        po.errorMessage = "连接打印机 ${printerName} 失败, 打印中止"
        po.printStatus = 2
        po.printTime = System.currentTimeMillis()
    }
}

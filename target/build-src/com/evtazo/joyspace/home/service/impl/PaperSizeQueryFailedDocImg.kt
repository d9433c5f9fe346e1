package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO

/**
 * Same effect as PaperSizeQueryFailed: a fixed message, print status 2 and the current time.
 */
object PaperSizeQueryFailedDocImg : (PrintOrderDTO) -> Unit {
    override fun invoke(po: PrintOrderDTO) {
        po.errorMessage = "获取打印机支持的纸张尺寸失败, 打印中止"
        po.printStatus = 2
        po.printTime = System.currentTimeMillis()
    }
}

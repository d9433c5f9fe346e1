package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO

/**
 * Stateless; records the abort time in epoch milliseconds from the system clock.
 */
object PrintOrderDocFilePaperSizeFailed : (PrintOrderDTO) -> Unit {
    override fun invoke(po: PrintOrderDTO) {
        po.errorMessage = "获取打印机支持的纸张尺寸失败, 打印中止"
        po.printStatus = 2
        po.printTime = System.currentTimeMillis()
    }
}

package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO

/**
 * Stateless singleton; status 2 and the current epoch milliseconds mark the abort.
 */
object PrintOrderDocImgPaperSizeFailed : (PrintOrderDTO) -> Unit {
    override fun invoke(po: PrintOrderDTO) {
        po.errorMessage = "获取打印机支持的纸张尺寸失败, 打印中止"
        po.printStatus = 2
        po.printTime = System.currentTimeMillis()
    }
}

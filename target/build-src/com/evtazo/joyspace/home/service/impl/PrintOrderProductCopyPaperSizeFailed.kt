package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO

/**
 * Same text as the DocFile and DocImg paper-size handlers; status 2.
 */
object PrintOrderProductCopyPaperSizeFailed : (PrintOrderDTO) -> Unit {
    override fun invoke(po: PrintOrderDTO) {
        po.errorMessage = "获取打印机支持的纸张尺寸失败, 打印中止"
        po.printStatus = 2
        po.printTime = System.currentTimeMillis()
    }
}

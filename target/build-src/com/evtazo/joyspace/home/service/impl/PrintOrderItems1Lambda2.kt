package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO

internal object PrintOrderItems1Lambda2 : (PrintOrderDTO) -> Unit {

    override fun invoke(it: PrintOrderDTO) {
        // A fixed message with no printer name; status 2 and the time follow it.
        it.errorMessage = "获取打印机支持的纸张尺寸失败, 打印中止"
        it.printStatus = 2
        it.printTime = System.currentTimeMillis()
    }
}

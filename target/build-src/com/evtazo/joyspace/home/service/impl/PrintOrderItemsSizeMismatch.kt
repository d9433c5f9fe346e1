package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO

/**
 * Stateless singleton that marks the order aborted with status 2 and the current time.
 */
object PrintOrderItemsSizeMismatch : (PrintOrderDTO) -> Unit {
    override fun invoke(po: PrintOrderDTO) {
        po.errorMessage = "产品尺寸和打印机当前纸张尺寸不匹配, 打印中止"
        po.printStatus = 2
        po.printTime = System.currentTimeMillis()
    }
}

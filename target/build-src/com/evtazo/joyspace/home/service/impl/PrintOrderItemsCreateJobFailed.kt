package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO

/**
 * Uses the same status and timestamp as every other abort handler; only the message differs.
 */
object PrintOrderItemsCreateJobFailed : (PrintOrderDTO) -> Unit {
    override fun invoke(po: PrintOrderDTO) {
        po.errorMessage = "新建打印作业失败, 打印中止"
        po.printStatus = 2
        po.printTime = System.currentTimeMillis()
    }
}

package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO

/**
 * Overwrites any earlier errorMessage, status and printTime on the order.
 */
object PrintOrderDocFileCreateJobFailed : (PrintOrderDTO) -> Unit {
    override fun invoke(po: PrintOrderDTO) {
        po.errorMessage = "新建打印作业失败, 打印中止"
        po.printStatus = 2
        po.printTime = System.currentTimeMillis()
    }
}

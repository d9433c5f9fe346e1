package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO
import com.evtazo.joyspace.home.dto.PrintOrderItem

internal class OrderItemErrorStopUpdater(private val orderItem: PrintOrderItem): (PrintOrderDTO) -> Unit {
    override fun invoke(po: PrintOrderDTO) {
        // A class rather than an object because the message embeds this item's id.
        po.errorMessage = "打印订单项" + this.orderItem.id + "时出错, 打印中止"
        po.printStatus = 2
        po.printTime = System.currentTimeMillis()
    }
}

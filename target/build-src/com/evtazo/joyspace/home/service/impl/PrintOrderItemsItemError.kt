package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO
import com.evtazo.joyspace.home.dto.PrintOrderItem

/**
 * Holds the failing item so its id appears in the abort message.
 */
class PrintOrderItemsItemError(private val orderItem: PrintOrderItem) : (PrintOrderDTO) -> Unit {
    override fun invoke(po: PrintOrderDTO) {
        po.errorMessage = "打印订单项${orderItem.id}时出错, 打印中止"
        po.printStatus = 2
        po.printTime = System.currentTimeMillis()
    }
}

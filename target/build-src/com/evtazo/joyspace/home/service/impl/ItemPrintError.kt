package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO
import com.evtazo.joyspace.home.dto.PrintOrderItem

/**
 * Aborts printing with the item id in the message, print status 2 and the current print time.
 */
class ItemPrintError(private val orderItem: PrintOrderItem) : (PrintOrderDTO) -> Unit {
    override fun invoke(po: PrintOrderDTO) {
        po.errorMessage = "打印订单项${orderItem.id}时出错, 打印中止"
        po.printStatus = 2
        po.printTime = System.currentTimeMillis()
    }
}

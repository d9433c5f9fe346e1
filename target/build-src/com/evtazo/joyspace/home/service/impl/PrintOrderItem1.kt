package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO
import com.evtazo.joyspace.home.dto.PrintOrderItem

internal class PrintOrderItem1(private val printOrderItem: PrintOrderItem) :
    (PrintOrderDTO) -> Unit {

    override fun invoke(it: PrintOrderDTO) {
        // The message carries the item id; printStatus 2 and printTime are set right after it.
        it.errorMessage = "加载订单项" + printOrderItem.id + "的图片失败, 打印中止"
        it.printStatus = 2
        it.printTime = System.currentTimeMillis()
    }
}

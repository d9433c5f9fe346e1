package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO
import com.evtazo.joyspace.home.dto.PrintOrderItem

/**
 * Aborts printing with the item id in the message, print status 2 and the current print time.
 */
class LoadItemImageFailed(private val printOrderItem: PrintOrderItem) : (PrintOrderDTO) -> Unit{
    override fun invoke(it: PrintOrderDTO) {
        it.errorMessage = "加载订单项${printOrderItem.id}的图片失败, 打印中止"
        it.printStatus = 2
        it.printTime = System.currentTimeMillis()
    }
}

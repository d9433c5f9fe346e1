package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO
import com.evtazo.joyspace.home.dto.PrintOrderItem

internal class DownloadOrderImage4(private val printOrderItem: PrintOrderItem) :
    (PrintOrderDTO) -> Unit {

    override fun invoke(it: PrintOrderDTO) {
        // The message carries the item id; downloadStatus 2 and the time are set with it.
        it.errorMessage = "下载订单项 ${printOrderItem.id} 的图片文件失败"
        it.downloadStatus = 2
        it.downloadTime = System.currentTimeMillis()
    }
}

package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO
import com.evtazo.joyspace.home.dto.PrintOrderItem

/**
 * Records the failure on the order: a message with the item id, download status 2 and the current
 * time.
 */
class MarkImageDownloadFailed(
    private val printOrderItem: PrintOrderItem
) : (PrintOrderDTO) -> Unit {
    override fun invoke(it: PrintOrderDTO) {
        it.errorMessage = "下载订单项 ${printOrderItem.id} 的图片文件失败"
        it.downloadStatus = 2
        it.downloadTime = System.currentTimeMillis()
    }
}

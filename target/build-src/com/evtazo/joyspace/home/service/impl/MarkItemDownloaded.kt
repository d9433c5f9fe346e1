package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO
import com.evtazo.joyspace.home.dto.PrintOrderItem

/**
 * Marks the captured item downloaded. The order passed in is not touched.
 */
class MarkItemDownloaded(
    private val printOrderItem: PrintOrderItem
) : (PrintOrderDTO) -> Unit {
    override fun invoke(it: PrintOrderDTO) {
        printOrderItem.downloaded = true
    }
}

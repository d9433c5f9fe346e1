package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO
import com.evtazo.joyspace.home.dto.PrintOrderItem

/**
 * Flags the captured item printed. The order argument is ignored.
 */
class MarkItemPrinted(private val orderItem: PrintOrderItem) : (PrintOrderDTO) -> Unit {
    override fun invoke(it: PrintOrderDTO) {
        orderItem.printed = true
    }
}

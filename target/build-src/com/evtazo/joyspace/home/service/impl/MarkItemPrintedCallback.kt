package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO
import com.evtazo.joyspace.home.dto.PrintOrderItem

/**
 * Flags the captured item printed and leaves processed and the order unchanged.
 */
class MarkItemPrintedCallback(private val printedOrderItem: PrintOrderItem) : (PrintOrderDTO) -> Unit {
    override fun invoke(it: PrintOrderDTO) {
        printedOrderItem.printed = true
    }
}

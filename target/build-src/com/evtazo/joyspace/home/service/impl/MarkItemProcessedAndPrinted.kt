package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO
import com.evtazo.joyspace.home.dto.PrintOrderItem

/**
 * Sets both processed and printed on the captured item in one call.
 */
class MarkItemProcessedAndPrinted(private val printOrderItem: PrintOrderItem) : (PrintOrderDTO) -> Unit {
    override fun invoke(it: PrintOrderDTO) {
        printOrderItem.processed = true
        printOrderItem.printed = true
    }
}

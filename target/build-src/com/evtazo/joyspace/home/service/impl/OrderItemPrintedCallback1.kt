package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO
import com.evtazo.joyspace.home.dto.PrintOrderItem

internal class OrderItemPrintedCallback1(private val printedOrderItem: PrintOrderItem) :
    (PrintOrderDTO) -> Unit {

    override fun invoke(it: PrintOrderDTO) {
        // The argument order is unused; only the captured item is marked printed.
        printedOrderItem.printed = true
    }
}

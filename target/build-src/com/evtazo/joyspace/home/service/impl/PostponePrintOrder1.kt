package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO

internal class PostponePrintOrder1(private val printOrder: PrintOrderDTO) :
    (PrintOrderDTO) -> Unit {

    override fun invoke(it: PrintOrderDTO) {
        // Flags the captured order, which need not be the argument order.
        printOrder.postponed = true
    }
}

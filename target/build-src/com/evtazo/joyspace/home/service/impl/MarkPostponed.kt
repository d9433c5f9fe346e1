package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO

/**
 * Sets postponed on the order captured at construction, not on the argument.
 */
class MarkPostponed(private val printOrder: PrintOrderDTO) : (PrintOrderDTO) -> Unit {
    override fun invoke(it: PrintOrderDTO) {
        printOrder.postponed = true
    }
}

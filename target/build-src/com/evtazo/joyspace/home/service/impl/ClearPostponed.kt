package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO

/**
 * Resets postponed on the order passed in, unlike MarkPostponed, which uses its captured order.
 */
object ClearPostponed : (PrintOrderDTO) -> Unit {
    override fun invoke(it: PrintOrderDTO) {
        it.postponed = false
    }
}

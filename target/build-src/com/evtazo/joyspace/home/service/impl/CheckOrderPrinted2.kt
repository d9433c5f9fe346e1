package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO

internal object CheckOrderPrinted2 : (PrintOrderDTO) -> Unit {

    override fun invoke(it: PrintOrderDTO) {
        // Status and time are set together; the time is in epoch milliseconds.
        it.printStatus = 1
        it.printTime = System.currentTimeMillis()
    }
}

package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO

/**
 * Sets print status 1 and stamps the print time in epoch milliseconds.
 */
object MarkPrinted : (PrintOrderDTO) -> Unit {
    override fun invoke(it: PrintOrderDTO) {
        it.printStatus = 1
        it.printTime = System.currentTimeMillis()
    }
}

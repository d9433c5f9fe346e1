package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO

/**
 * Sets print status 3 only. No message or timestamp is written.
 */
object MarkHotFolderPrintFailed : (PrintOrderDTO) -> Unit {
    override fun invoke(it: PrintOrderDTO) {
        it.printStatus = 3
    }
}

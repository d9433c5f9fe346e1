package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO

internal object CreateHotFolderPrintOrderOnServer1 : (PrintOrderDTO) -> Unit {

    override fun invoke(it: PrintOrderDTO) {
        // Only the print status changes; printTime and errorMessage stay as they were.
        it.printStatus = 3
    }
}

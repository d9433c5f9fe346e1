package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO

internal class PrintStatusUpdater(private val status: String): (PrintOrderDTO) -> Unit {
    override fun invoke(it: PrintOrderDTO) {
        // Any other status leaves the order unchanged; matching is exact and case-sensitive.
        if (this.status == "printed") {
            it.printStatus = 3
        }
        else if (this.status == "downloaded") {
            it.downloadStatus = 3
        }
    }
}

package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO

/**
 * Same effect as SetDownloadTimeoutMessage: it writes the message and download time and changes no
 * status.
 */
class SetOrderFailureMessage(
    private val refundMessage: String
) : (PrintOrderDTO) -> Unit {
    override fun invoke(it: PrintOrderDTO) {
        it.errorMessage = refundMessage
        it.downloadTime = System.currentTimeMillis()
    }
}

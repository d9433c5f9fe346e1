package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO

/**
 * Overwrites the error message and the download time. The download status is left as it is.
 */
class SetDownloadTimeoutMessage(
    private val refundMessage: String
) : (PrintOrderDTO) -> Unit {
    override fun invoke(it: PrintOrderDTO) {
        it.errorMessage = refundMessage
        it.downloadTime = System.currentTimeMillis()
    }
}

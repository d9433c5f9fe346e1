package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO

/**
 * Sets download status 3 only. The error message and the download time stay unchanged.
 */
object MarkDownloadFailed : (PrintOrderDTO) -> Unit {
    override fun invoke(it: PrintOrderDTO) {
        it.downloadStatus = 3
    }
}

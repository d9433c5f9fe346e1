package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO

/**
 * Sets download status 1 on the order passed in, but writes the download time to the order
 * captured at construction.
 */
class MarkDownloaded(
    private val printOrder: PrintOrderDTO
) : (PrintOrderDTO) -> Unit {
    override fun invoke(it: PrintOrderDTO) {
        it.downloadStatus = 1
        printOrder.downloadTime = System.currentTimeMillis()
    }
}

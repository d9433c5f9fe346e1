package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO

internal class CheckOrderDownload2(private val printOrder: PrintOrderDTO) :
    (PrintOrderDTO) -> Unit {

    /**
     * Sets the download status on the argument order but stamps the time on the captured order.
     */
    override fun invoke(it: PrintOrderDTO) {
        it.downloadStatus = 1
        printOrder.downloadTime = System.currentTimeMillis()
    }
}

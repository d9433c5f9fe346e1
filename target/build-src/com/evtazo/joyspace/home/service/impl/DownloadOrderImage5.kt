package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO
import com.evtazo.joyspace.home.dto.PrintOrderImageDTO

internal class DownloadOrderImage5(private val orderImage: PrintOrderImageDTO) :
    (PrintOrderDTO) -> Unit {

    override fun invoke(it: PrintOrderDTO) {
        // Same effect as DownloadOrderImage1: flags the captured image as downloaded.
        orderImage.downloaded = true
    }
}

package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO
import com.evtazo.joyspace.home.dto.PrintOrderImageDTO

internal class DownloadOrderImage1(private val orderImage: PrintOrderImageDTO) :
    (PrintOrderDTO) -> Unit {

    override fun invoke(it: PrintOrderDTO) {
        // Only the captured image is flagged; the argument order is not touched.
        orderImage.downloaded = true
    }
}

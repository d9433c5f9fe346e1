package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO
import com.evtazo.joyspace.home.dto.PrintOrderImageDTO

/**
 * Same effect as MarkOrderImageDownloaded: it flags only the captured image.
 */
class MarkOrderImageDownloadedFinal(
    private val orderImage: PrintOrderImageDTO
) : (PrintOrderDTO) -> Unit {
    override fun invoke(it: PrintOrderDTO) {
        orderImage.downloaded = true
    }
}

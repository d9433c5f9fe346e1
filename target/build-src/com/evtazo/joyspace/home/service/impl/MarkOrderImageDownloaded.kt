package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO
import com.evtazo.joyspace.home.dto.PrintOrderImageDTO

/**
 * Flags the captured image downloaded. The order argument is unused.
 */
class MarkOrderImageDownloaded(
    private val orderImage: PrintOrderImageDTO
) : (PrintOrderDTO) -> Unit {
    override fun invoke(it: PrintOrderDTO) {
        orderImage.downloaded = true
    }
}

package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO
import com.evtazo.joyspace.home.dto.PrintOrderItem

internal class CheckOrderItemDownload2(private val printOrderItem: PrintOrderItem) :
    (PrintOrderDTO) -> Unit {

    override fun invoke(it: PrintOrderDTO) {
        // The argument order is unused; only the captured item is flagged as downloaded.
        printOrderItem.downloaded = true
    }
}

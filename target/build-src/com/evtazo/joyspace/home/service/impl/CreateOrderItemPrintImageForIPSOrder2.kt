package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO
import com.evtazo.joyspace.home.dto.PrintOrderItem

internal class CreateOrderItemPrintImageForIPSOrder2(
    private val printOrderItem: PrintOrderItem,
    private val outputImageFiles: ArrayList<String>
) : (PrintOrderDTO) -> Unit {

    override fun invoke(it: PrintOrderDTO) {
        // Marks the item processed and records its output files; the argument order is unused.
        printOrderItem.processed = true
        printOrderItem.outputFileNames = outputImageFiles
    }
}

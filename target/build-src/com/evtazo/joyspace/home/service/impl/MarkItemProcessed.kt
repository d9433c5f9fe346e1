package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO
import com.evtazo.joyspace.home.dto.PrintOrderItem

/**
 * Marks the item processed and stores the given output file names on it. The order is ignored.
 */
class MarkItemProcessed(
    private val printOrderItem: PrintOrderItem,
    private val outputImageFiles: List<String>
) : (PrintOrderDTO) -> Unit {
    override fun invoke(it: PrintOrderDTO) {
        printOrderItem.processed = true
        printOrderItem.outputFileNames = outputImageFiles
    }
}

package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO
import com.evtazo.joyspace.home.dto.PrintOrderItem

/**
 * Same effect as MarkItemProcessed, but the output names must be passed as an ArrayList.
 */
class MarkLocalCameraItemProcessed(
    private val printOrderItem: PrintOrderItem,
    private val outputImageFiles: ArrayList<String>
) : (PrintOrderDTO) -> Unit {
    override fun invoke(it: PrintOrderDTO) {
        printOrderItem.processed = true
        printOrderItem.outputFileNames = outputImageFiles
    }
}

package com.evtazo.joyspace.home.dto

import com.evtazo.joyspace.home.service.impl.PaperSize
import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * A printer as reported to the server. The no-argument form is an empty (unknown) printer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class PrinterInfoDTO(
    var name: String = "",
    var model: String = "",
    var paperSizes: List<PaperSize> = listOf(),
    var rollPaper: Boolean = false,
    var printerUseType: Int = PrinterUseType.PHOTO_PRINTER.value,   //照片打印机 0, 文档打印机 1
    var offline: Int = 0    // 1: 脱机
)

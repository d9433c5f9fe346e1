package com.evtazo.joyspace.home.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Unknown JSON fields are ignored. printerUseType holds a PrinterUseType value and defaults to 0.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class PrinterStatInfoDTO(
        var printerUseType:Int = PrinterUseType.PHOTO_PRINTER.value,   //照片打印机 0, 文档打印机 1
        var printerDriverName:String = "",
        var printerName:String = "",
        var printerStatInfo:String = "")

package com.evtazo.joyspace.home.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Fields are nullable so a payload may send null. Missing keys keep the default empty objects.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class ReportPrintStationInfo(
        //打印机打印数据,用于上报打印机页数
        var photoPrinterPageInfo: PrinterInfoDTO? = PrinterInfoDTO(),
        var docPrinterPageInfo: PrinterInfoDTO? = PrinterInfoDTO(),

        //打印机的数据，用于上报
        var photoPrinterStatInfo: PrinterStatInfoDTO? = PrinterStatInfoDTO(),
        var docPrinterStatInfo: PrinterStatInfoDTO? = PrinterStatInfoDTO()
)

package com.evtazo.joyspace.home.service

import com.evtazo.joyspace.home.dto.EPSON_WF_C5290PrinterStatInfo

/**
 * Needs both the driver name and the printer name; the return type is non-null, so each call
 * yields a status object.
 */
interface EPSON_WF_C5290PrinterStatusService {

    /**
     * Get printer's status.
     *
     * @param printerDriverName the printer driver's name
     * @param printerName the printer's name
     * @return the printer's status
     */
    fun getPrinterStatInfo(printerDriverName: String, printerName: String): EPSON_WF_C5290PrinterStatInfo

}

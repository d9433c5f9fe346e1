package com.evtazo.joyspace.home.service

import com.evtazo.joyspace.home.dto.CyStatInfo

/**
 * Unlike CyPrinterStatusService, the result here is non-null, so an offline printer cannot be
 * signalled by null.
 */
interface CyPrinterStatusWithParamService {

    /**
     * Get printer's status.
     *
     * @param printerName Specified printer's name
     * @return Specified printer's status
     */
    fun getCyPrinterStatInfo(printerName: String): CyStatInfo

}

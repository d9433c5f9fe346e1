package com.evtazo.joyspace.home.service

import com.evtazo.joyspace.home.dto.CyStatInfo

/**
 * Both methods may return null; a null stat info means the printer is offline, so callers must
 * check before reading fields.
 */
interface CyPrinterStatusService {

    /**
     * Get printer's status.
     *
     * @return Specified printer's status; null if printer is offline
     */
    fun getCyPrinterStatInfo(): CyStatInfo?

    /**
     * Return specified status's error level.
     *
     * @param status Error code
     * @return Specified error code's level
     */
    fun getStatusErrorCode(status: Int): CyPrinterErrorCode?

}

package com.evtazo.joyspace.home.service

import com.evtazo.joyspace.home.dto.U826StatInfo

/**
 * The status is nullable, so callers must handle a missing result for the named printer.
 */
interface JoySpaceU826StatusService {

    /**
     * 获取U826打印机状态
     *
     * @param printerName 打印机名称
     * @return U826打印机状态
     */
    fun getU826Status(printerName: String): U826StatInfo?

}

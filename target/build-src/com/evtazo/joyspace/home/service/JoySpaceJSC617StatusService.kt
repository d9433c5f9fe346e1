package com.evtazo.joyspace.home.service

import com.evtazo.joyspace.home.dto.JSC617StatInfo

/**
 * Shares CyPrinterErrorCode with CyPrinterStatusService; the status may be null, so check it
 * before use.
 */
interface JoySpaceJSC617StatusService {


    /**
     * 获取JSC617打印机状态
     *
     * @return 打印机状态
     */
    fun getJSC617Status(): JSC617StatInfo?

    /**
     * 根据状态获取指定的错误代码
     *
     * @param status 错误代码
     * @return 指定的错误代码
     */
    fun getStatusErrorCode(status: Int): CyPrinterErrorCode?
}

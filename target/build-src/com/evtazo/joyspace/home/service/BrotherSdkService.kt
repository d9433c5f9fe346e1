package com.evtazo.joyspace.home.service

import com.evtazo.joyspace.home.dto.BrotherColorInfo
import com.evtazo.joyspace.home.dto.BrotherStatInfo

/**
 * 兄弟打印机SDK服务
 */
interface BrotherSdkService {
    
    /**
     * 获取打印机状态信息
     *
     * @param printerName 打印机名称
     * @return 打印机状态信息
     */
    fun getBrotherPrinterStatus(printerName: String): BrotherStatInfo?
    
    /**
     * 获取打印机颜色状态信息
     *
     * @param printerName 打印机名称
     * @return 打印机颜色状态信息
     */
    fun getBrotherColorStatus(printerName: String): BrotherColorInfo?
}

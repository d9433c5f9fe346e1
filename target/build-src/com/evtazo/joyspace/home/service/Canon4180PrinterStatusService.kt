package com.evtazo.joyspace.home.service

import com.evtazo.joyspace.home.dto.Canon418PrinterStatInfo

/**
 * Canon 4180 打印机状态查询服务
 */
interface Canon4180PrinterStatusService {
    
    /**
     * 获取打印机状态信息
     * @param printerDriverName 打印机驱动名称
     * @param printerName 打印机名称
     * @return Canon418PrinterStatInfo 包含状态信息的对象
     */
    fun getPrinterStatInfo(printerDriverName: String, printerName: String): Canon418PrinterStatInfo
    
}

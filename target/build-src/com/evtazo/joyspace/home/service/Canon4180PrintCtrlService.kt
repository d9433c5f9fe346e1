package com.evtazo.joyspace.home.service

/**
 * Canon 4180 逐张供纸控制服务
 */
interface Canon4180PrintCtrlService {
    
    /**
     * 关闭循环供纸
     * @param printerName 打印机名称
     * @return 是否成功
     */
    fun setPrintCtrlOff(printerName: String): Boolean
    
    /**
     * 打开循环供纸
     * @param printerName 打印机名称
     * @return 是否成功
     */
    fun setPrintCtrlOn(printerName: String): Boolean
}

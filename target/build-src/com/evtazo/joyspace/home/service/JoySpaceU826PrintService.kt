package com.evtazo.joyspace.home.service

/**
 * Returns nothing, so a caller gets no printed-or-failed result from this call.
 */
interface JoySpaceU826PrintService {

    /**
     * 打印6R2张
     *
     * @param printerDriverName 打印机驱动名
     * @param printerName 打印机名
     * @param fileName 需要打印的图片名
     */
    fun printU826SixRideTwo(printerDriverName: String, printerName: String, fileName: String)

}

package com.evtazo.joyspace.home.dto

/**
 * 打印机使用类型
 */
enum class PrinterUseType(val value:Int) {
    /**
     * The explicit value, not the ordinal, is what printerUseType stores, so reordering entries
     * keeps the codes.
     */
    PHOTO_PRINTER(0),          //照片打印机
    DOCUMENT_PRINTER(1);       //文档打印机
}

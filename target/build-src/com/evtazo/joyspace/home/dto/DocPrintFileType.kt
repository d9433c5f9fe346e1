package com.evtazo.joyspace.home.dto

/**
 * Use value as the code; reordering entries would not change it.
 */
enum class DocPrintFileType(val value: Int) {
    //  图片类型
    img(0),
    //  文档类型
    doc(1)
}

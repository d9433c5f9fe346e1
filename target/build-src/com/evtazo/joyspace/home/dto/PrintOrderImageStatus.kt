package com.evtazo.joyspace.home.dto

/**
 * Codes run from 0 to 4 in declaration order. displayText is the label shown.
 */
enum class PrintOrderImageStatus (val value: Int, val displayText: String) {
    CREATED(0, "已创建"),
    UPLOADED(1, "已上传"),
    DOWNLOADED(2, "已下载"),
    PROCESSED(3, "已处理"),
    PRINTED(4, "已打印")
}

package com.evtazo.joyspace.home.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * 对象：JSC617打印机状态信息
 */
@JsonIgnoreProperties(ignoreUnknown = true)
open class JSC617StatInfo(
    var portNum: Int = 0, //连接端口号
    var serialNo: String = "", //打印机序列号
    var mediaCounter: Int = 0, //打印张数
    var status: Int = 0 //打印机状态
)

package com.evtazo.joyspace.home.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * 对象：home 返回家用打印机相关的基本信息
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class HomeInitInfoDTO(
    var result: Int = ResultCode.INVALID_ACTIVATION_CODE.value,  // 错误码
    var printerType: String = "",    // 打印机名称
    var supportDoc: Boolean? = true,    // 是否支持文档打印，默认支持
    var supportCamera: Boolean? = false,    // 是否连接数字相机
    var cameraShotImageWidth: Int? = 2592,    // 图片宽度
    var cameraShotImageHeight: Int? = 1944    // 图片高度
)

package com.evtazo.joyspace.home.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * 对象：home 初始化输入参数
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class HomeInitInput(
    var username: String = "",
    var password: String = "",
    var printStationId: Int = 0,
    var publicKey: String = "",
    var uuid: String = "",
    var checkUuidChange: Boolean = false//是否需要检测UUID有更改
)

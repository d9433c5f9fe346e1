package com.evtazo.joyspace.home.service

/**
 * 返回信息的基类型
 */
open class RetBase(
    /**
     * 返回的结果
     */
    var result: Int = 0
)

package com.evtazo.joyspace.home.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.evtazo.joyspace.home.event.HomeNoticeType

@JsonIgnoreProperties(ignoreUnknown = true)
class HomeNoticeInfo(
    var printStationId: Int = 0,
    var orderId: Int = 0,
    var noticeType: Int = HomeNoticeType.NORMAL.value, // 通知类型
    var terminalType: Int = TerminalType.HOME_PC_WIN32.value, // 终端类型
    var message: String = "",
    var notice: String = "", // 通知内容
    var content: String = "" // 附加内容
) {

    /**
     * orderId, terminalType and message are left out, so the string shows only station, notice
     * type, notice and content.
     */
    override fun toString(): String {
        return "HomeNoticeInfo(printStationId=$printStationId, noticeType=$noticeType, notice='$notice', content='$content')"
    }
}

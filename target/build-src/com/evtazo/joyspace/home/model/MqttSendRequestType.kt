package com.evtazo.joyspace.home.model

/**
 * Codes are not sequential (0, 1, 999, 100, 101), so use value, not ordinal.
 */
enum class MqttSendRequestType(val value: Int, val displayName: String) {
    AUTO_ORDER_TYPE(0, "自动发布订单任务"),
    NOTICE_TYPE(1, "通知任务"),
    MANUAL_ORDER_TYPE(999, "手动发布订单任务"),
    RECEIVE_OK(100, "接收成功"),
    RECEIVE_FAIL(101, "发送失败")
}

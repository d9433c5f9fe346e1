package com.evtazo.joyspace.home.event

/**
 * Values are sparse (0, 1, 10, 100), so compare by value, never by ordinal.
 */
enum class HomeNoticeType(val value: Int) {
    NORMAL(0),
    ERROR(1),
    RECORD_NOT_NOTICE(10),
    NEED_REFUND(100)
}

package com.evtazo.joyspace.home.dto

/**
 * Codes start at 1, so value is always ordinal plus one. A DTO type of 0 matches no entry.
 */
enum class PrintStationCameraType(val value: Int, val describe: String) {
    APPLETS_UPLOAD(1, "小程序上传任务"),
    HOME_DOWN(2, "home拿到任务"),
    HOME_UPLOAD(3, "home上传图片"),
    APPLETS_DOWN(4, "小程序拿到图片")
}

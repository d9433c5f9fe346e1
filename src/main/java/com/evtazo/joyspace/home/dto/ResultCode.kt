/*
 * Each code pairs its numeric value with a Chinese desc and an English descEn of the same meaning.
 * The values run 0 to 8 in declaration order and so equal the ordinals, but replies should be
 * matched by value.
 */
package com.evtazo.joyspace.home.dto

/**
 * Result codes the print server answers with; 0 is success (login compares result == 0).
 */
enum class ResultCode(val value: Int, val desc: String, val descEn: String) {
    SUCCESS(0, "成功", "Success"),
    SERVER_ERROR(1, "服务器错误", "Server error"),
    MANAGER_NOT_LOG_IN(2, "管理员未登录", "Manager not logged in"),
    INVALID_ACTIVATION_CODE(3, "无效的激活码", "Invalid activation code"),
    PRINT_STATION_NOT_FOUND(4, "没有找到指定的自助机", "Print station not found"),
    PRINT_STATION_UUID_CHANGED(5, "自助机已绑定到其他计算机", "Print station bound to another computer"),
    PRINT_STATION_LOGIN_VERIFY_FAILED(6, "自助机登录验证失败", "Print station login verification failed"),
    PRINT_STATION_LOAD_PUB_KEY_FAILED(7, "加载自助机公钥失败", "Failed to load print station public key"),
    DEVICE_DISABLE(8, "设备已经被禁用", "Device disabled")
}

package com.evtazo.joyspace.home.dto

/**
 * Each entry holds an explicit value from 0 to 6, so codes don't follow declaration order.
 * displayName is mutable and shared process-wide.
 */
enum class TerminalType(val value: Int, var displayName: String) {
    /** home pc terminal, 32-bit Windows  */
    HOME_PC_WIN32(0, "普通32位Window终端"),
    /** home pc terminal, 64-bit Windows  */
    HOME_PC_WIN64(1, "普通64位Window终端"),
    /** home lite 64 linux terminal  */
    HOME_LITE_LINUX64(2, "HomeLite64位Linux终端"),
    /** home pc photome type, 32-bit Windows  */
    HOME_PC_PM_WIN32(3, "PhotoMe普通32位Window终端"),
    /** back stage admin service  */
    BACK_STAGE_ADMIN(4, "后台服务admin"),
    /** back stage document service  */
    BACK_STAGE_DOC_SERVER(5, "后台服务文件服务"),
    /** back stage IPS image process service  */
    BACK_STAGE_IPS(6, "后台服务IPS图片处理")
}

/*
 * The wire value starts at 1, so it never equals the ordinal; compare by value.
 */
package com.evtazo.joyspace.home.dto

/**
 * Type of a task the server hands to the print station (PrintStationTaskDTO.type).
 */
enum class PrintStationTaskType(val value: Int) {
    RE_LOGIN(1),
    PROCESS_PRINT_ORDER(2),
    UPLOAD_LOG(3),
    DOWNLOAD_ORDER_IMAGE_FILE(4),
    WINDOW_POP_NOTICE(5)
}

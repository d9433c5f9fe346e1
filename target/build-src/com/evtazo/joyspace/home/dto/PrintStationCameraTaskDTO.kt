package com.evtazo.joyspace.home.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * 摄像头实现用的结构
 * type 取值见 PrintStationCameraType:
 * type = 1    小程序上传任务
 * type = 2    home拿到任务
 * type = 3    home上传图片
 * type = 4    小程序拿到图片
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class PrintStationCameraTaskDTO(
    var id: Int = 0,
    var type: Int = 0,
    var uuid: String = "",
    var userSessionId: String = ""
) {
    /**
     * Prints every field on one line, so a task can be traced in logs by id and uuid.
     */
    override fun toString(): String {
        return "id = $id , type = $type , uuid = $uuid , userSessionId = $userSessionId"
    }
}

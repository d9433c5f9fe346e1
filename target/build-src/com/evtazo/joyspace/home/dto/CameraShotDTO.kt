package com.evtazo.joyspace.home.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * imageBase64 holds the shot's image bytes as Base64 text; extra fields ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class CameraShotDTO(
    var taskId: Int = 0,
    var fileName: String = "",
    var imageBase64: String = ""
) {

}

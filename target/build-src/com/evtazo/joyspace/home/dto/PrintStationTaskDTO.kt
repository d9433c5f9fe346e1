package com.evtazo.joyspace.home.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * What param holds is read according to type. It defaults to an empty string, never null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class PrintStationTaskDTO(
    var id: Int = 0,
    var type: Int = 0,
    var param: String = ""
) {
    /**
     * param is quoted, so an empty value shows as '' instead of nothing.
     */
    override fun toString(): String {
        return "PrintStationTaskDTO(id=$id, type=$type, param='$param')"
    }
}

package com.evtazo.joyspace.home.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Open so other results can extend it. Missing or unknown JSON fields leave log as an empty
 * string.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
open class PrintStationCameraShotResult(
    var log: String = ""
) {
    override fun toString(): String {
        return "log = $log"
    }
}

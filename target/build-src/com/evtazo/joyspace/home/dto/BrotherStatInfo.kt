package com.evtazo.joyspace.home.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Unknown JSON fields are ignored; a missing online flag reads as offline.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class BrotherStatInfo(
    var code: String = "",
    var display: String = "",
    var online: Boolean = false
) {
    override fun toString(): String {
        return "BrotherStatInfo(code='$code', display='$display', online=$online)"
    }
}

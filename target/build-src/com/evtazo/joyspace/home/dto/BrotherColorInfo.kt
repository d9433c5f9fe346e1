package com.evtazo.joyspace.home.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Unknown JSON fields are ignored; -1 marks a level the response did not supply.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class BrotherColorInfo(
    var black: Int? = -1,
    var cyan: Int? = -1,
    var magenta: Int? = -1,
    var yellow: Int? = -1,
    var expectedDrumLife: Int? = -1
) {
    override fun toString(): String {
        return "BrotherColorInfo(black=$black, cyan=$cyan, magenta=$magenta, yellow=$yellow, expectedDrumLife=$expectedDrumLife)"
    }
}

package com.evtazo.joyspace.home.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Ink levels default to -1 and states to 0 when absent; unknown fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class Canon418PrinterStatInfo(
    var summary: Int? = 0,
    var printstate: Int? = 0,
    var black: Int? = -1,
    var blackinkState: Int? = 0,
    var cyan: Int? = -1,
    var cyaninkstate: Int? = 0,
    var magenta: Int? = -1,
    var magentainkstate: Int? = 0,
    var yellow: Int? = -1,
    var yellowinkstate: Int? = 0,
    var log: String = ""
) {
    /**
     * Single line for logging; fields sent as null print as "null".
     */
    override fun toString(): String {
        return "summary = $summary ,printstate = $printstate ,black = $black ,blackinkState = $blackinkState ,cyan = $cyan ,cyaninkstate = $cyaninkstate ,magenta = $magenta ,magentainkstate = $magentainkstate ,yellow = $yellow ,yellowinkstate = $yellowinkstate ,log = $log"
    }
}

package com.evtazo.joyspace.home.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Ink levels default to -1 and text fields to empty strings; unknown JSON keys are skipped rather
 * than failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
open class EPSON_WF_C5290PrinterStatInfo(
    var statusCode: String? = "",
    var errorCode: String? = "",
    var inkRemainTime: String? = "",
    var black: Int? = -1,
    var cyan: Int? = -1,
    var magenta: Int? = -1,
    var yellow: Int? = -1,
    var log: String = ""
) {
    /**
     * Null fields print as "null"; log is always last.
     */
    override fun toString(): String {
        return "statusCode = ${statusCode} " +
                ",errorCode = ${errorCode} " +
                ",inkRemainTime = ${inkRemainTime} " +
                ",black = ${black} " +
                ",cyan = ${cyan} " +
                ",magenta = ${magenta} " +
                ",yellow = ${yellow}" +
                "  ,log = ${log}"
    }
}

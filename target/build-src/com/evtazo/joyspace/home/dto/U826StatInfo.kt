package com.evtazo.joyspace.home.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Open for subclassing. Counts default to 0 and text fields to empty when JSON omits them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
open class U826StatInfo(
        var remain:String = "",
        var serial:String = "",
        var printCount: Int= 0,
        var cutterCount : Int= 0,
        var log :String = "",
        var status : String =""
) {
    override fun toString(): String {
        return "U826StatInfo(remain='$remain', serial='$serial', printCount=$printCount, cutterCount=$cutterCount, log='$log', status='$status')"
    }
}

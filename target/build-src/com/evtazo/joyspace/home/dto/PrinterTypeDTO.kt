package com.evtazo.joyspace.home.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Unknown JSON fields are ignored. Every field defaults to empty or zero, so a partial payload
 * still binds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class PrinterTypeDTO(
        var name:String = "",
        var displayName:String = "",
        var resolution:Int = 0) {
    override fun toString(): String {
        return "PrinterTypeDTO(name='$name', displayName='$displayName', resolution=$resolution)"
    }
}

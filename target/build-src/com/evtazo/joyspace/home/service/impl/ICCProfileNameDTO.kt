package com.evtazo.joyspace.home.service.impl

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Unknown JSON fields are ignored, and missing fields stay as empty strings. JSON keys are
 * capitalised.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class ICCProfileNameDTO {
    @JsonProperty("SourceFile")
    var sourceFile: String = ""

    @JsonProperty("ICCProfileName")
    var iccProfileName:  String = ""
}

package com.evtazo.joyspace.home.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * One file of an ad set; read from the server and from ad.json, and written to ad.json.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class AdSetImageFileDTO(
    var fileName: String = "",
    var fileType: String = "",
    var url: String = ""
)

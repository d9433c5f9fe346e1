package com.evtazo.joyspace.home.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Unknown JSON fields are ignored, and defaults give a no-argument constructor.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class PrintOrderImageDTO(
    var id : Int = 0,
    var name: String = "",
    var userImageFile: UserImageFileDTO? = null,
    var processParams: String? = null,
    var downloaded: Boolean = false
) {

}

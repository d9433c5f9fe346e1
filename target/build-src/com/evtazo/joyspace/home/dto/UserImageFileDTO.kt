package com.evtazo.joyspace.home.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * width and height stay 0 when omitted; toString prints url and md5Value verbatim.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class UserImageFileDTO(
        var type : String = "",
        var width :Int = 0,
        var height: Int = 0,
        var url : String = "",
        var fileName :String = "",
        var md5Value :String= ""
) {
    override fun toString(): String {
        return "UserImageFileDTO(type='$type', width=$width, height=$height, url='$url', fileName='$fileName', md5Value='$md5Value')"
    }
}

package com.evtazo.joyspace.home.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Unknown JSON fields are ignored; absent numbers default to 0.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class CyStatInfo(
    var portNum: Int = 0,
    var serialNo: String = "",
    var mediaCounter: Int = 0,
    var status: Int = 0
) {

}

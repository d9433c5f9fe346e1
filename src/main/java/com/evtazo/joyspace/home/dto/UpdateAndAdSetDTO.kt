/*
 * Jackson fills it through the no-argument constructor. Fields absent from the reply keep these
 * defaults, so adSet and iccConfigs stay null.
 */
package com.evtazo.joyspace.home.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Reply of updateAndAdSet: the latest program version, a new ad set if any, the QR code choice
 * and the ICC configs.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class UpdateAndAdSetDTO {
    var version: Int = 0
    var adSet: AdSetDTO? = null
    var useParameterQrCode: Boolean = false
    var iccConfigs: List<IccConfigDTO>? = null
}

package com.evtazo.joyspace.home.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * result and msg stay null when the response body omits them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class TemplateDetailResponse(

        var state: Int = 0,
        var result: TemplateVo? = null,
        var msg :String? = null
)

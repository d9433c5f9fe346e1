package com.evtazo.joyspace.home.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * printResolution is 360 when absent, but an explicit JSON null leaves null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class TemplateVo(

        var id :Int = 0,
        var version: Int = 0,
        var name : String ="",
        var type : Int = 0,
        var printResolution : Int? = 360,
        var scenes : List<Scene> =listOf()


)

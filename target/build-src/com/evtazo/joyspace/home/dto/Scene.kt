package com.evtazo.joyspace.home.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Unknown JSON fields are ignored; absent ones keep these defaults, such as empty layers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class Scene (

        var id: Int = 0,
        var name :String = "",
        var type : String = "",
        var width: Double = 0.0,
        var height: Double= 0.0,
        var layers: List<Layer> = listOf()
)

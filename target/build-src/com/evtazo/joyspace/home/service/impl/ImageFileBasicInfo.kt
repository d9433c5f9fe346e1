package com.evtazo.joyspace.home.service.impl

/**
 * Every field has a default, so it can be built with no arguments (0, 0, "").
 */
data class ImageFileBasicInfo(
 var width : Int = 0,
 var height : Int = 0,
 var type : String = ""
)

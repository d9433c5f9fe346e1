package com.evtazo.joyspace.home.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * The user's placement of an order image, parsed from PrintOrderImageDTO.processParams:
 * x/y offset and scale of the image within its frame, rotation in degrees, and the dpi the
 * offsets were measured at. Unknown JSON fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class NewImageProcessParams(
    var x: Int = 0,
    var y: Int = 0,
    var scale: Double = 1.0,
    var rotate: Double = 0.0,
    var dpi: Int = 0
)

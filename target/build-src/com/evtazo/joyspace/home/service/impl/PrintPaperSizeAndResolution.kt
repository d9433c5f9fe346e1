package com.evtazo.joyspace.home.service.impl

/**
 * Every field has a default, so Kotlin also generates a no-argument constructor.
 */
class PrintPaperSizeAndResolution(
        var pixWidth: Int = 0, var pixHeight: Int = 0,
        var resX: Int = 0, var resY: Int = 0,
        var orientation: String = "")

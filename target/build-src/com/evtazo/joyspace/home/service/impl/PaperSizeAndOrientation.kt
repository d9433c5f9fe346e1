package com.evtazo.joyspace.home.service.impl

/**
 * Orientation is free text rather than an enum; the default pairs an all-default PaperSize with
 * "portrait".
 */
data class PaperSizeAndOrientation(val paperSize:PaperSize = PaperSize(), val orientation:String = "portrait");

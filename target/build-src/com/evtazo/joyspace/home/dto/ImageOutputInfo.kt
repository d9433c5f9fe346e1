package com.evtazo.joyspace.home.dto

/**
 * Both sizes are in millimetres and stay 0.0 unless set.
 */
class ImageOutputInfo(
    var outputWidthInMM: Double = 0.0,  // 毫米
    var outputHeightInMM: Double = 0.0 // 毫米
)

package com.evtazo.joyspace.home.service.impl

/**
 * Every field has a default, so Kotlin also generates a no-argument constructor; an unfilled
 * instance has paperId 0, an empty name and zero dimensions.
 */
data class PaperSize(
    var paperId: Short=0,
    var paperName: String="",
    var paperWidth: Double=0.toDouble(),
    var paperLength: Double=0.toDouble(),
    var current: Boolean=false
)

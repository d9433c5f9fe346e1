package com.evtazo.joyspace.home.service.impl

/**
 * Orientation defaults to an empty string when not given.
 */
class PaperOrientation(var orientation: String = "")

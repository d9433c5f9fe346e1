package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command
import com.evtazo.joyspace.home.service.RetBase

/**
 * Sent as "ModulateImage"; the reply is read as a plain RetBase.
 */
class ModulateImageCommand(
        val imageId: Int,
        val brightness: Double,
        val saturation: Double,
        val hue: Double)
    : Command<RetBase>("ModulateImage", RetBase::class.java)

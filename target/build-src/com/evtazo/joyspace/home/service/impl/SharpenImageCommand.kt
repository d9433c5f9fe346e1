package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command
import com.evtazo.joyspace.home.service.RetBase

/**
 * Command named "SharpenImage"; radius and sigma are whole numbers, reply type RetBase.
 */
class SharpenImageCommand (
    val imageId: Int,
    val radius: Int,
    val sigma: Int,
    val adaptive: Boolean
    ) : Command<RetBase>("SharpenImage", RetBase::class.java)

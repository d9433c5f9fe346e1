package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command
import com.evtazo.joyspace.home.service.RetBase

/**
 * Sends separate horizontal and vertical scale factors sx, sy.
 */
class CairoScaleCommand(
        val surfaceId: Int,
        val sx: Double,
        val sy: Double):
        Command<RetBase>("CairoScale", RetBase::class.java){
}

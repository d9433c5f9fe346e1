package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command
import com.evtazo.joyspace.home.service.RetBase

/**
 * Sends the offsets tx, ty for the given surface.
 */
class CairoTranslateCommand(
        val surfaceId: Int,
        val tx: Double,
        val ty: Double):
        Command<RetBase>("CairoTranslate", RetBase::class.java){
}

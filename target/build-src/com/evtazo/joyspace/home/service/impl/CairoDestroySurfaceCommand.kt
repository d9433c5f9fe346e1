package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command
import com.evtazo.joyspace.home.service.RetBase

/**
 * Sends "CairoDestroySurface" with only the surface id; replies with plain RetBase.
 */
class CairoDestroySurfaceCommand(val surfaceId: Int):
        Command<RetBase>("CairoDestroySurface", RetBase::class.java){
}

package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command
import com.evtazo.joyspace.home.service.RetBase

/**
 * Writes the surface to fileName; reply is plain RetBase without data.
 */
class CairoSaveSurfaceToPNGCommand(
        val surfaceId: Int,
        val fileName: String):
        Command<RetBase>("CairoSaveSurfaceToPNG", RetBase::class.java){
}

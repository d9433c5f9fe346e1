package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command

/**
 * Passes "CairoCreateSurface" as the command name and expects a CairoSurfaceIdRet reply.
 */
class CairoCreateSurfaceCommand(val width: Int,
                                val height: Int,
                                val background: String):
        Command<CairoSurfaceIdRet>("CairoCreateSurface", CairoSurfaceIdRet::class.java){
}

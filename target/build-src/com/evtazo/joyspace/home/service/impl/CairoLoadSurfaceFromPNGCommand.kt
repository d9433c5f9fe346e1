package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command

/**
 * Loads fileName as a surface; reply carries the new surface id.
 */
class CairoLoadSurfaceFromPNGCommand(val fileName: String):
        Command<CairoSurfaceIdRet> ("CairoLoadSurfaceFromPNG", CairoSurfaceIdRet::class.java){
}

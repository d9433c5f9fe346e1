package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command

/**
 * Its command name is "ConvertImageToSurface", without the Cairo prefix, and the reply is a
 * CairoSurfaceIdRet.
 */
class CairoConvertImageToSurfaceCommand(val imageId: Int) : Command<CairoSurfaceIdRet>(
    "ConvertImageToSurface",
    CairoSurfaceIdRet::class.java
)

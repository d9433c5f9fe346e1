package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command
import com.evtazo.joyspace.home.service.RetBase

/**
 * Copies srcSurfaceId onto targetSurfaceId at x, y, scaled to width by height.
 */
class CairoDrawImageCommand(
        val targetSurfaceId: Int,
        val srcSurfaceId: Int,
        val x: Double,
        val y: Double,
        val width: Double,
        val height: Double):
        Command<RetBase>("CairoDrawImage", RetBase::class.java){
}

package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command
import com.evtazo.joyspace.home.service.RetBase

/**
 * Command named "CairoClip" that expects a RetBase reply and carries the surfaceId and the x, y,
 * width, height rectangle.
 */
class CairoClipCommand(surfaceId: Int, x:Double, y:Double,
                       width:Double, height:Double) :
    Command<RetBase>(
        "CairoClip",
        RetBase::class.java
    ){
    val surfaceId: Int
    val x:Double
    val y:Double
    val width:Double
    val height:Double

    init {
        this.surfaceId = surfaceId
        this.x = x
        this.y = y
        this.width = width
        this.height = height
    }
}

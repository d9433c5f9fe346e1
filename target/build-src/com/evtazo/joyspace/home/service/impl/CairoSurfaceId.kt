package com.evtazo.joyspace.home.service.impl

/**
 * Default makes a no-argument constructor; surfaceId stays 0 until set.
 */
class CairoSurfaceId(var surfaceId: Int = 0){
}

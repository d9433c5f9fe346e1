package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command
import com.evtazo.joyspace.home.service.RetBase

/**
 * Position and size go as raw doubles; the reply is a bare RetBase with no payload.
 */
class PrintImageCommand(val imageId: Int,val x: Double,val y: Double,val w: Double,val h: Double) : Command<RetBase>("PrintImage", RetBase::class.java){
}

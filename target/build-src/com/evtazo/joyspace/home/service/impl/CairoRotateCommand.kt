package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command
import com.evtazo.joyspace.home.service.RetBase

/**
 * Sends the rotation angle together with its centre cx, cy.
 */
class CairoRotateCommand(
        val surfaceId: Int,
        val angle: Double,
        val cx: Double,
        val cy: Double):
        Command<RetBase>("CairoRotate", RetBase::class.java){
}

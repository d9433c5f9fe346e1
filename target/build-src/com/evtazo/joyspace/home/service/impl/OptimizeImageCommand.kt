package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command
import com.evtazo.joyspace.home.service.RetBase

/**
 * Sent as "OptimizeImage" with the given params; reply read as RetBase.
 */
class OptimizeImageCommand(
        val imageId: Int,
        val params: PerfectlyClearParams)
    : Command<RetBase>("OptimizeImage", RetBase::class.java)

package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command
import com.evtazo.joyspace.home.service.RetBase

/**
 * Command named "DestroyImage" carrying imageId, with result type RetBase.
 */
class DestroyImageCommand(
        val imageId: Int
) : Command<RetBase>("DestroyImage", RetBase::class.java)

package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command
import com.evtazo.joyspace.home.service.RetBase

/**
 * Command named "U826CUT2" taking a file name and paper type; reply type RetBase.
 */
class U826CUT2Command (
        val fileName: String,
        val paperType: String
) : Command<RetBase>("U826CUT2", RetBase::class.java)

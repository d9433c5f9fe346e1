package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command
import com.evtazo.joyspace.home.service.RetBase

/**
 * Command named "StartDoc" with jobName as its only argument; reply type RetBase.
 */
class StartDocCommand (
    val jobName: String
): Command<RetBase>("StartDoc", RetBase::class.java)

package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command
import com.evtazo.joyspace.home.service.RetBase

/**
 * Command named "StartPage" with resetDC as its only flag; reply type RetBase.
 */
class StartPageCommand (
    val resetDC: Boolean
): Command<RetBase>("StartPage", RetBase::class.java)

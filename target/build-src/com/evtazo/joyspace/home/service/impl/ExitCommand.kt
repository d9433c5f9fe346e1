package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command
import com.evtazo.joyspace.home.service.RetBase

/**
 * Command named "Exit" with no parameters, result type RetBase.
 */
class ExitCommand : Command<RetBase>("Exit", RetBase::class.java)

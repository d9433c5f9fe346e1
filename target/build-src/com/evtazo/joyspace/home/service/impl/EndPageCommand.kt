package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command
import com.evtazo.joyspace.home.service.RetBase

/**
 * Command named "EndPage" with no parameters, result type RetBase.
 */
class EndPageCommand : Command<RetBase>("EndPage", RetBase::class.java)

package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command
import com.evtazo.joyspace.home.service.RetBase

/**
 * Command named "EndDoc" with no parameters, result type RetBase.
 */
class EndDocCommand : Command<RetBase>("EndDoc", RetBase::class.java)

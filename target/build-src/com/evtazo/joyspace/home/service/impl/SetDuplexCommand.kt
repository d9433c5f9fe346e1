package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command
import com.evtazo.joyspace.home.service.RetBase

/**
 * The duplex string is sent verbatim, and the reply holds only base result fields.
 */
class SetDuplexCommand(val duplex: String)
    : Command<RetBase>("SetDuplex", RetBase::class.java){
}

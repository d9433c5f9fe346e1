package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command
import com.evtazo.joyspace.home.service.RetBase

/**
 * The color string is sent verbatim, and the reply holds only base result fields.
 */
class SetColorCommand(val color: String)
    : Command<RetBase>("SetColor", RetBase::class.java) {

}

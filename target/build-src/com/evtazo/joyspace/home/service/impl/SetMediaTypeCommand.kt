package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command
import com.evtazo.joyspace.home.service.RetBase

/**
 * mediaType is sent as given, and the reply holds only base result fields.
 */
class SetMediaTypeCommand(val mediaType: Int)
    : Command<RetBase>("SetMediaType", RetBase::class.java)

package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command
import com.evtazo.joyspace.home.service.RetBase

/**
 * The orientation string is sent verbatim, with no validation here.
 */
class SetPaperOrientationCommand(val orientation : String)
    : Command<RetBase>("SetPaperOrientation", RetBase::class.java){

}

package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command

/**
 * Pairs the command name "GetPaperOrientation" with the reply class PaperOrientationRet.
 */
class GetPaperOrientationCommand :  Command<PaperOrientationRet>("GetPaperOrientation", PaperOrientationRet::class.java) {
}

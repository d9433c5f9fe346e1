package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.RetBase

/**
 * data stays null when the reply carries no orientation, so readers must check it before use.
 */
class PaperOrientationRet(var data: PaperOrientation? = null) : RetBase()

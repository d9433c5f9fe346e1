package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command
import com.evtazo.joyspace.home.service.RetBase

/**
 * paperId, paperWidth and paperLength are serialised as given, with no range checks.
 */
class SetPaperSizeCommand(val paperId: Short, val paperWidth: Double, val paperLength: Double)
    : Command<RetBase>("SetPaperSize", RetBase::class.java)

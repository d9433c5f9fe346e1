package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command
import com.evtazo.joyspace.home.service.RetBase

/**
 * Sent as "ClosePrinter"; the reply is parsed as a plain RetBase.
 */
class ClosePrinterCommand : Command<RetBase>("ClosePrinter", RetBase::class.java)

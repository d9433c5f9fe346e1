package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command
import com.evtazo.joyspace.home.service.RetBase

/**
 * Takes no arguments; sent as "OpenPrinter" with a plain RetBase reply.
 */
class OpenPrinterCommand()
    : Command<RetBase>("OpenPrinter", RetBase::class.java)

package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command
import com.evtazo.joyspace.home.service.RetBase

/**
 * Command named "SetPrinterName"; its reply type is RetBase.
 */
class SetPrinterNameCommand (
    val printerName: String
): Command<RetBase>("SetPrinterName", RetBase::class.java)

package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command
import com.evtazo.joyspace.home.service.RetBase

/**
 * Page index, offsets and sizes are all passed as strings; the reply type is RetBase.
 */
class PrintPDFCommand(val fileName: String, val pageIndex: String,
                      val startX: String, val startY: String,
                      val docWidth: String, val docHeight: String)
    : Command<RetBase>("PrintPDF", RetBase::class.java)

package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command
import com.evtazo.joyspace.home.service.RetBase

/**
 * Command named "WriteImage"; destroyAfterWrite is passed through as given, reply type RetBase.
 */
class WriteImageCommand (
        val imageId: Int,
        val fileName: String,
        val format: String,
        val destroyAfterWrite: Boolean
    ) : Command<RetBase>("WriteImage", RetBase::class.java)

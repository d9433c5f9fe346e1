package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command
import com.evtazo.joyspace.home.service.RetBase

/**
 * Sends "CairoSave"; pairs with CairoRestoreCommand on the same surface id.
 */
class CairoSaveCommand(
        val surfaceId: Int):
        Command<RetBase>("CairoSave", RetBase::class.java){
}

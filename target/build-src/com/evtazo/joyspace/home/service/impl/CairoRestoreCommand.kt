package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command
import com.evtazo.joyspace.home.service.RetBase

/**
 * Sends "CairoRestore"; pairs with CairoSaveCommand on the same surface id.
 */
class CairoRestoreCommand(
        val surfaceId: Int):
        Command<RetBase>("CairoRestore", RetBase::class.java){
}

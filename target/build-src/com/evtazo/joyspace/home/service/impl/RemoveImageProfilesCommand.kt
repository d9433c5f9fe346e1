package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command
import com.evtazo.joyspace.home.service.RetBase

/**
 * The reply is plain RetBase, so only the common result fields are read.
 */
class RemoveImageProfilesCommand(val imageId: Int)
    : Command<RetBase>("RemoveImageProfiles", RetBase::class.java){

}

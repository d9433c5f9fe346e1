package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command

/**
 * angle and backgroundColor are passed through unchecked in the serialised command.
 */
class RotateImageCommand(val imageId: Int, val angle: Double, val backgroundColor: String)
    : Command<ModifyImageRet>("RotateImage", ModifyImageRet::class.java) {

}

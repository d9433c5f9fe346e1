package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command

/**
 * width and height are sent exactly as given, with no range check here.
 */
class ResizeImageCommand(val imageId: Int, val width: Int, val height: Int)
    : Command<ModifyImageRet>("ResizeImage", ModifyImageRet::class.java) {

}

package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command

/**
 * Sent as "CropImage"; unlike ColorTransform, the reply is parsed as ModifyImageRet.
 */
class CropImageCommand(
    val imageId: Int,
    val cropX: Int,
    val cropY: Int,
    val width: Int,
    val height: Int
) : Command<ModifyImageRet>("CropImage", ModifyImageRet::class.java)

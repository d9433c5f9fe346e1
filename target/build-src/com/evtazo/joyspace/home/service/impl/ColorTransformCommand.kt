package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command
import com.evtazo.joyspace.home.service.RetBase

/**
 * Sent as "ColorTransform"; the reply is parsed as RetBase, not ModifyImageRet.
 */
class ColorTransformCommand(val imageId: Int,
                            val srcIccFile: String,
                            val dstIccFile: String,
                            val colorMode: String) : Command<RetBase>("ColorTransform", RetBase::class.java)

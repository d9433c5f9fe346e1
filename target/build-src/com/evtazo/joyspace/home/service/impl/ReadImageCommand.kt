package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command

/**
 * This is sent as action ReadImage, and the reply is parsed into ReadImageRet.
 */
class ReadImageCommand(val fileName: String)
    : Command<ReadImageRet>("ReadImage", ReadImageRet::class.java)

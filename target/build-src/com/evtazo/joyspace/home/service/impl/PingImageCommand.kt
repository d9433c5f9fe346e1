package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command

/**
 * Sends "PingImage" with only the file name; the reply is read as ImageFileBasicInfoRet.
 */
class PingImageCommand(val fileName:String ) : Command<ImageFileBasicInfoRet>("PingImage", ImageFileBasicInfoRet::class.java){
}

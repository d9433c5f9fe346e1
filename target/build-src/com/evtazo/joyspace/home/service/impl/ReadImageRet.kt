package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.RetBase

/**
 * With every parameter defaulted, data stays null when the reply omits it.
 */
class ReadImageRet( var data: ImageInfo? = null)
    : RetBase() {

}

package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.RetBase

/**
 * data stays null until a value is assigned or passed in.
 */
class ImageFileBasicInfoRet(
    var data: ImageFileBasicInfo? = null
) : RetBase()

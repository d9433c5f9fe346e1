package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.RetBase

/**
 * Reply carrying image size info; data stays null unless set.
 */
class ModifyImageRet(
        var data: ImageSizeInfo? = null
) : RetBase()

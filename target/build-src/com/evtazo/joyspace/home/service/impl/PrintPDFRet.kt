package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.RetBase

/**
 * data is null unless set, so readers must check before use.
 */
class PrintPDFRet(var data: ImageInfo? = null): RetBase()

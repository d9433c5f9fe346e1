package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.RetBase

/**
 * data defaults to null, which also gives this class a no-argument constructor.
 */
class PrintPaperSizeAndResolutionRet(var data: PrintPaperSizeAndResolution? = null): RetBase()

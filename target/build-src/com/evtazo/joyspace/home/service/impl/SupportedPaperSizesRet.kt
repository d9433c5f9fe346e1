package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.RetBase

/**
 * data defaults to null, so callers must handle null as well as empty.
 */
class SupportedPaperSizesRet (
    var data: List<PaperSize>? = null
): RetBase()

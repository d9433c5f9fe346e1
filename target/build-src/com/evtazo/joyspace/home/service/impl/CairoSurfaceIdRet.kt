package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.RetBase

/**
 * data defaults to null, so readers must check it before use.
 */
class CairoSurfaceIdRet(
        var data: CairoSurfaceId? = null
):RetBase(){

}

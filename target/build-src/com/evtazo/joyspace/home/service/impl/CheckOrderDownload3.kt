package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO

internal object CheckOrderDownload3 : (PrintOrderDTO) -> Unit {

    override fun invoke(it: PrintOrderDTO) {
        // Sets only the status; downloadTime and errorMessage are left unchanged.
        it.downloadStatus = 3
    }
}

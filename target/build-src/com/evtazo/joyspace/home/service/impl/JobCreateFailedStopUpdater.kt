package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO

/**
 * Same stop outcome as the size-mismatch updater; only the message differs.
 */
internal object JobCreateFailedStopUpdater: (PrintOrderDTO) -> Unit {
    override fun invoke(po: PrintOrderDTO) {
        po.errorMessage = "\u65b0\u5efa\u6253\u5370\u4f5c\u4e1a\u5931\u8d25, \u6253\u5370\u4e2d\u6b62"
        po.printStatus = 2
        po.printTime = System.currentTimeMillis()
    }
}

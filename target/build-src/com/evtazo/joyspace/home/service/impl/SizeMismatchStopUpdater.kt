package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO

/**
 * Sets printStatus 2 and stamps printTime with the current epoch milliseconds.
 */
internal object SizeMismatchStopUpdater: (PrintOrderDTO) -> Unit {
    override fun invoke(po: PrintOrderDTO) {
        po.errorMessage = "\u4ea7\u54c1\u5c3a\u5bf8\u548c\u6253\u5370\u673a\u5f53\u524d\u7eb8\u5f20\u5c3a\u5bf8\u4e0d\u5339\u914d, \u6253\u5370\u4e2d\u6b62"
        po.printStatus = 2
        po.printTime = System.currentTimeMillis()
    }
}

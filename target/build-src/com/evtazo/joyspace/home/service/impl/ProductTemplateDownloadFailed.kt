package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO

/**
 * Fails the download step with a fixed message, download status 2 and the current download time.
 */
object ProductTemplateDownloadFailed : (PrintOrderDTO) -> Unit {
    override fun invoke(it: PrintOrderDTO) {
        it.errorMessage = "获取打印产品信息失败, 打印中止"
        it.downloadStatus = 2
        it.downloadTime = System.currentTimeMillis()
    }
}

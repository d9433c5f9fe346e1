package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO

internal object DownloadProductTemplate2 : (PrintOrderDTO) -> Unit {

    override fun invoke(it: PrintOrderDTO) {

        // A fixed message with no product id; status 2 and the time are set with it.
        it.errorMessage = "获取打印产品信息失败, 打印中止"
        it.downloadStatus = 2
        it.downloadTime = System.currentTimeMillis()
    }
}

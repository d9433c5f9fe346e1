package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO
import com.evtazo.joyspace.home.dto.TemplateDetailResponse

internal class DownloadProductTemplate1(
    private val productId: Int,
    private val tplInfo: TemplateDetailResponse
) : (PrintOrderDTO) -> Unit {

    override fun invoke(it: PrintOrderDTO) {
        // Keyed by the product id as a string; a null result throws NullPointerException before
        // anything is stored.
        it.productTemplate[productId.toString()] = tplInfo.result!!
    }
}

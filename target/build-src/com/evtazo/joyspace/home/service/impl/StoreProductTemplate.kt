package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO
import com.evtazo.joyspace.home.dto.TemplateDetailResponse

/**
 * Caches the template result in the order's productTemplate map, keyed by the product id as a
 * string.
 */
class StoreProductTemplate(
    private val productId: Int,
    private val tplInfo: TemplateDetailResponse
) : (PrintOrderDTO) -> Unit {
    override fun invoke(it: PrintOrderDTO) {
        // Product 42 is stored under "42". A null result throws NullPointerException and stores
        // nothing.
        it.productTemplate[productId.toString()] = tplInfo.result!!
    }
}

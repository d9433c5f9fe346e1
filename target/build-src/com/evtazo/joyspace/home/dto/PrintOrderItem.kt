package com.evtazo.joyspace.home.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.evtazo.joyspace.home.service.impl.PaperSizeAndOrientation

/**
 * Unknown JSON fields are ignored, so new server fields don't break parsing. Every field has a
 * default, so missing fields fall back to it; copies starts at 1, not 0.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class PrintOrderItem(
    var id: Int = 0,
    var copies: Int = 1,
    var productId: Int = 0,
    var productType: Int = 0,
    var productName: String? = null,
    var refined: Int = 0,
    var orderImages: List<PrintOrderImageDTO> = emptyList(),
    var downloaded: Boolean = false,
    var processed: Boolean = false,
    var printed: Boolean = false,
    var outputFileNames: List<String> = emptyList(),
    var printPaperSizeAndOrientations: List<PaperSizeAndOrientation> = emptyList(),
    var limitStart: Int? = null,
    var limitEnd: Int? = null,
    var totalNum: Int? = null,
    var selectType: Int? = null,
    var pageCount: Int = 0,
    var note: String? = null, // 备注
    var noteColor: String? = null, // 文字颜色
) {

}

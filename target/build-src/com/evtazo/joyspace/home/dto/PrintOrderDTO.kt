package com.evtazo.joyspace.home.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.util.concurrent.atomic.AtomicInteger

/**
 * Download status codes. The value 3 (DOWNLOADED_STATUS_ON_SERVER) is reserved for the print
 * server.
 */
const val NOT_DOWNLOADED = 0

const val DOWNLOADED = 1

const val DOWNLOAD_FAILED = 2

/**
 * 下载状态，由打印服务器修改
 */
const val DOWNLOADED_STATUS_ON_SERVER = 3

/**
 * Only 0 and 1 are defined for PDF creation.
 */
const val NOT_CREATE_PDF = 0

const val CREATED_PDF = 1

/**
 * Print codes reuse the download numbers, so a bare Int only has meaning together with its field.
 */
const val NOT_PRINTED = 0

const val PRINTED = 1

const val PRINT_FAILED = 2

/**
 * 打印状态，由打印服务器修改
 */
const val PRINTED_STATUS_ON_SERVER = 3

/**
 * Unknown JSON fields are skipped instead of failing. All parameters have defaults, so Kotlin also
 * generates a no-argument constructor.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class PrintOrderDTO(
    var id: Long = 0,
    var wxUserNickName: String? = null,
    var printOrderItems: List<PrintOrderItem> = listOf(),
    var downloadStatus: Int = NOT_DOWNLOADED,
    var downloadTime: Long = 0,

    var createPdfStatus: Int = NOT_CREATE_PDF,

    var printType: Int = 0,	//	0-纸质订单，1-电子订单
    var orderType: Int? = PrintOrderType.WX_APP_ORDER.value,
    var productMakeType: Int = ProductMakeType.NORMAL.value,
    var docPrintFileType: Int? = DocPrintFileType.doc.value, // 默认为doc
    var productName: String? = "",//产品名称
    var name: String? = "", //	送货地点名称
    var phoneNum: String? = "",  //	送货地点电话
    var address: String? = "", //	送货地点地址
    var orderTime: String? = "", //	下单时间
    var productId: String? = "", //	产品ID
    var productSize: String? = "", //	产品规格
    var productPages: String? = "", // 册数
    var remark: String? = "",
    var printStatus: Int = NOT_PRINTED,
    var printTime: Long = 0,
    var errorMessage: String = "",

    var postponed: Boolean = false,
    var hotFolderOrder: Boolean = false,

    /**
     * 设置在订单的部件被下载下来后，每次打开订单播放语音总次数
     */
    var speakerRemindTimes: Int = 0,

    val downloadFailNum: AtomicInteger = AtomicInteger(0),

    val productTemplate: MutableMap<String, TemplateVo> = mutableMapOf(),

    /**
     * 尚在文档打印机的可限免订单数量，== -1的时候表示购买的打印套餐不支持文档打印
     * == 0 的时候，表示呢已经打印完所有可以免费打印的文档订单
     */
    var docPrinterPaperAllowance: Int = -1,

)

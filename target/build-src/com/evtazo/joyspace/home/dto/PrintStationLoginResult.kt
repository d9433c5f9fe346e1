package com.evtazo.joyspace.home.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Defaults apply only when a field is absent. An explicit JSON null still sets null. The default
 * shot size of 2592 by 1944 is a 4:3 ratio.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class PrintStationLoginResult(
    var result: Int = 0,
    var sessionId: String? = null,
    var printerType: PrinterTypeDTO = PrinterTypeDTO(),
    val idUuidHash: String? = null,
    var cellPhone: String? = null,
    var supportDoc: Boolean? = true,
    var supportCamera: Boolean? = true,
    var cameraShotImageWidth: Int? = 2592,
    var cameraShotImageHeight: Int? = 1944,
    var ossEndpoint: String? = "",
    var ossAccessKeyId: String? = "",
    var ossAccessKeySecret: String? = "",
    var ossBucketName: String? = ""

) {
    /**
     * The oss fields are left out, so logging this object never prints the access key id or
     * secret.
     */
    override fun toString(): String {
        return "PrintStationLoginResult(result=$result, sessionId=$sessionId, printerType=$printerType, idUuidHash=$idUuidHash, 手机号=$cellPhone, supportDoc=$supportDoc, supportCamera=$supportCamera, cameraShotImageWidth=$cameraShotImageWidth, cameraShotImageHeight=$cameraShotImageHeight )"
    }
}

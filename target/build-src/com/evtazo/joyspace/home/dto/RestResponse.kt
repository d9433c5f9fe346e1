package com.evtazo.joyspace.home.dto

class RestResponse(var state: Int?=null, var result: Any?=null, var msg: String?=null) {

    constructor(state: Int?, msg: String?):this(state, null, msg)

    companion object {
        fun ok(): RestResponse {
            // ok() responses always carry state 0 and msg "ok".
            return RestResponse(0, null, "ok")
        }

        fun ok(data: Any): RestResponse {
            return RestResponse(0, data, "ok")
        }

        fun result(resultCode: ResultCode): RestResponse {
            // This goes through the secondary constructor, so result is null and msg is "ok".
            return RestResponse(resultCode.value, "ok")
        }

        fun result(resultCode: ResultCode, data: Any): RestResponse {
            return RestResponse(resultCode.value, data, "ok")
        }

        fun result(resultCode: ResultCode, data: Any, msg: String): RestResponse {
            return RestResponse(resultCode.value, data, msg)
        }

        fun error(resultCode: ResultCode, language: String="zh"): RestResponse {
            // Only "en" selects descEn. Any other language value falls back to desc.
            return RestResponse(resultCode.value, null,
                    if (language == "en") resultCode.descEn else resultCode.desc)
        }

        fun error(resultCode: ResultCode, data:Any, language: String="zh"): RestResponse {
            return RestResponse(resultCode.value, data,
                    if (language == "en") resultCode.descEn else resultCode.desc)
        }
    }
}

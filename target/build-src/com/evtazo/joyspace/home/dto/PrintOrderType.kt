package com.evtazo.joyspace.home.dto

/**
 * value is the numeric order type code. Here it equals the ordinal, 0 to 4, but value is the field
 * that carries the code. dispName is the display text.
 */
enum class PrintOrderType(val value: Int, val dispName: String) {
    WX_APP_ORDER(0, "小程序订单"),
    APP_ORDER(1, "APP订单"),
    HOT_FOLDER_ORDER(2, "热目录订单"),
    CAMERA_ORDER(3, "高拍仪订单"),
    TOUCH_ORDER(4, "触摸屏订单");
}

package com.evtazo.joyspace.home.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * 对象：图片
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class Img(
    var id: Int = 0,                    // ID
    var type: String = "",                  // 类型
    var x: Double = 0.0,                 // 左上角X坐标
    var y: Double = 0.0,                 // 左上角Y坐标
    var width: Double = 0.0,             // 宽度
    var height: Double = 0.0,            // 高度
    var angleClip: Double = 0.0,         // 旋转角度
    var bgcolor: String = "",               // 图片原始背景底色
    var resourceURL: String = ""           // 图片URL地址
)

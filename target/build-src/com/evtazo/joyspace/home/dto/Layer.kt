package com.evtazo.joyspace.home.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * 对象：图层
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class Layer(
    var id: Int = 0,                    // ID
    var type: String = "",                  // 类型
    var images: List<Img> = emptyList()    // 图片集合
)

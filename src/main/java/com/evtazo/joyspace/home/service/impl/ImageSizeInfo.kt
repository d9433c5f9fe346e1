package com.evtazo.joyspace.home.service.impl

/**
 * An image's size in pixels after a rotate, resize or crop.
 */
class ImageSizeInfo(
    var width: Int = 0,
    var height: Int = 0
)

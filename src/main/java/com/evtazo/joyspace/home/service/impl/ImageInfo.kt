package com.evtazo.joyspace.home.service.impl

/**
 * An image loaded by the print process: the id later commands refer to it by, and its size in pixels.
 */
class ImageInfo(
    var imageId: Int = 0,
    var width: Int = 0,
    var height: Int = 0
)

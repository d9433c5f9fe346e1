/*
 * Labels the single known optimize mode in Chinese and leaves any other mode code shown and parsed
 * as it is.
 */
package com.evtazo.joyspace.home.ui

import javafx.util.StringConverter

/**
 * Shows the stored image optimize mode, the suffix of the ImageOptimizeParams_<mode>.json resource.
 */
class ImageOptimizeConverter : StringConverter<String>() {
    private val names = mapOf("NORMAL" to "标准")

    override fun toString(code: String?): String = names[code] ?: code ?: ""

    /**
     * The reverse lookup scans the map entries one by one.
     */
    override fun fromString(text: String?): String? = names.entries.firstOrNull { it.value == text }?.key ?: text
}

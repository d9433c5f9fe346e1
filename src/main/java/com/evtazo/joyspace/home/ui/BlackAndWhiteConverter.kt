/*
 * Maps each stored code to a Chinese label and back, so a choice list shows labels while keeping
 * codes as its values.
 */
package com.evtazo.joyspace.home.ui

import javafx.util.StringConverter

/**
 * Shows the stored print colour setting; BLACK_AND_WHITE is the value the template rendering tests for.
 */
class BlackAndWhiteConverter : StringConverter<String>() {
    private val names = mapOf("NORMAL" to "彩色", "BLACK_AND_WHITE" to "黑白")

    override fun toString(code: String?): String = names[code] ?: code ?: ""

    /**
     * Text that matches no label comes back unchanged.
     */
    override fun fromString(text: String?): String? = names.entries.firstOrNull { it.value == text }?.key ?: text
}

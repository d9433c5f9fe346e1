/*
 * Displays the Yes/No code as a Chinese label and maps the label back to its code.
 */
package com.evtazo.joyspace.home.ui

import javafx.util.StringConverter

/**
 * Shows the stored consumables-display setting; saveSettings stores an empty choice or -- as Yes.
 */
class DisplayConsumablesConverter : StringConverter<String>() {
    private val names = mapOf("Yes" to "显示", "No" to "不显示")

    override fun toString(code: String?): String = names[code] ?: code ?: ""

    /**
     * Other text, such as --, comes back unchanged.
     */
    override fun fromString(text: String?): String? = names.entries.firstOrNull { it.value == text }?.key ?: text
}

/*
 * Converts the Yes/No code to a Chinese label for the list and back, passing unmatched values
 * through.
 */
package com.evtazo.joyspace.home.ui

import javafx.util.StringConverter

/**
 * Shows the stored half-body template setting (Yes/No) in the settings list.
 */
class IsHalfConverter : StringConverter<String>() {
    private val names = mapOf("Yes" to "是", "No" to "否")

    /**
     * A null code becomes an empty string.
     */
    override fun toString(code: String?): String = names[code] ?: code ?: ""

    override fun fromString(text: String?): String? = names.entries.firstOrNull { it.value == text }?.key ?: text
}

/*
 * Translates colour mode codes into Chinese labels for display and reverses the lookup, letting
 * unknown values pass through.
 */
package com.evtazo.joyspace.home.ui

import javafx.util.StringConverter

/**
 * Shows the stored colour mode that ColorTransform receives.
 */
class ColorConverter : StringConverter<String>() {
    private val names = mapOf("NORMAL" to "标准", "VIVID" to "鲜艳")

    /**
     * A null code shows as empty.
     */
    override fun toString(code: String?): String = names[code] ?: code ?: ""

    override fun fromString(text: String?): String? = names.entries.firstOrNull { it.value == text }?.key ?: text
}

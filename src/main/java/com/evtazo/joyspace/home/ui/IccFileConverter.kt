/*
 * Renders ICC list entries for display: the two sentinels get a Chinese label, and any other entry
 * shows only its last path component.
 */
package com.evtazo.joyspace.home.ui

import java.io.File

import javafx.util.StringConverter

/**
 * Shows the two sentinel entries of the ICC list by name and a user ICC file by its file name;
 * the list itself keeps the full paths that saveSettings stores.
 */
class IccFileConverter : StringConverter<String>() {
    private val names = mapOf("<NO_ICC>" to "不使用ICC", "<DEFAULT>" to "默认ICC")

    /**
     * For example, /a/b/x.icc shows as x.icc, and null shows as empty.
     */
    override fun toString(path: String?): String = names[path] ?: path?.let { File(it).name } ?: ""

    override fun fromString(text: String?): String? = names.entries.firstOrNull { it.value == text }?.key ?: text
}

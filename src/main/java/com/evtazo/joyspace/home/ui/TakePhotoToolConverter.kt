/*
 * Passes camera type strings straight through in both directions, only turning a null type into an
 * empty string.
 */
package com.evtazo.joyspace.home.ui

import javafx.util.StringConverter

/**
 * The camera types are stored as the very names listed (佳能相机, 摄像头), so each shows as itself.
 */
class TakePhotoToolConverter : StringConverter<String>() {
    override fun toString(type: String?): String = type ?: ""

    override fun fromString(text: String?): String? = text
}

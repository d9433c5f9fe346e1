/*
 * Turns each QR position code into its Chinese corner label, or into the label for hiding the
 * code, and finds the code again from a chosen label.
 */
package com.evtazo.joyspace.home.ui

import javafx.util.StringConverter

/**
 * Shows the stored QR code position (AdSetSceneController.showQRCode reads TOP/LEFT in it) as its name in the settings list.
 */
class QrCodeConverter : StringConverter<String>() {
    private val names = mapOf("BOTTOM_LEFT" to "左下角", "BOTTOM_RIGHT" to "右下角", "TOP_LEFT" to "左上角", "TOP_RIGHT" to "右上角", "NO_QR_CODE" to "不显示二维码")

    override fun toString(code: String?): String = names[code] ?: code ?: ""

    /**
     * Unknown labels pass through.
     */
    override fun fromString(text: String?): String? = names.entries.firstOrNull { it.value == text }?.key ?: text
}

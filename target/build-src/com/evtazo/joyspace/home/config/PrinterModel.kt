package com.evtazo.joyspace.home.config

/**
 * Enum for supported printer models
 */
enum class PrinterModel(val modelCode: String) {
    U826("U826"),
    C617("C617"),
    CY("CY");

    companion object {
        /**
         * Case-insensitive match on modelCode; returns null for unknown input.
         */
        fun fromString(model: String): PrinterModel? {
            return entries.find {
                it.modelCode.equals(model, ignoreCase = true)
            }
        }
    }
}

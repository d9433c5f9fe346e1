/*
 * Two states only: the printer is either normal or offline.
 */
package com.evtazo.joyspace.home.model

/**
 * Printer state as last seen by the offline check.
 */
enum class PrintStationStatus {
    NORMAL,
    PRINTER_OFFLINE
}

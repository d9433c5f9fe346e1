package com.evtazo.joyspace.home.service.impl

/**
 * Entries are upper-case names. Set lookup is exact and case-sensitive, so callers must match this
 * form.
 */
val ROLL_PAPER_PRINTERS = setOf(
    "EPSON SL-D700",
    "EPSON SL-D800 SERIES",
    "EPSON SL-D1000 SERIES",
    "EPSON SC-T3100D SERIES",
    "EPSON SC-T5405DM SERIES",
    "FUJIFILM DX100",
    "FUJIFILM DE100",
    "FRONTIER DE100",
    "PHOTOME",
    "CY",
    "CITIZEN CX-02",
    "CITIZEN CZ-01",
    "MITSUBISHI M1N-H",
    "MITSUBISHI CPD90D",
    "FUJIFILM ASK-500",
    "DP-DS620",
    "DS-RX1",
    "KODAK 305 PHOTO PRINTER",
    "HITI P525L",
    "HITI P525T",
    "JOYSPACE U826",
    "HP LATEX 315 PRINTER",
    "ADOBE PDF CONVERTER"
)

/**
 * Every entry here also appears in ROLL_PAPER_PRINTERS.
 */
val SIX_RIDE_TWO_PAPER_PRINTERS = setOf(
    "JOYSPACE U826"
)

package com.evtazo.joyspace.home.service

/**
 * CY printer's error codes.
 *
 */
const val GROUP_USUALLY = 0x10000
/**
 * Each group value is a single distinct bit (0x10000, 0x20000, 0x40000, 0x80000), so a bitwise AND
 * can test each group without overlap.
 */
const val GROUP_SETTING = 0x20000
const val GROUP_HARDWARE = 0x40000
const val GROUP_SYSTEM = 0x80000

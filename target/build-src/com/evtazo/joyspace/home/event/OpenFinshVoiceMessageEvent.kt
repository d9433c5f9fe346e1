package com.evtazo.joyspace.home.event

/**
 * flag defaults to true, so a no-argument event carries true.
 */
class OpenFinshVoiceMessageEvent(
    val flag: Boolean = true
)

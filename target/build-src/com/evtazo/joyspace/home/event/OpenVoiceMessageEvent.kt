package com.evtazo.joyspace.home.event

/**
 * flag is true unless the publisher passes false explicitly.
 */
class OpenVoiceMessageEvent(
    val flag: Boolean = true
)

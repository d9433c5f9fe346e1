package com.evtazo.joyspace.home.event

import java.time.Duration

/**
 * Duration defaults to zero here, unlike the ten seconds in HomeNoticeMessage.
 */
class Message(
    val key: String,
    val group: String = "",
    val message: String,
    val duration: Duration = Duration.ZERO,
    val messageType: MessageType = MessageType.NORMAL
)

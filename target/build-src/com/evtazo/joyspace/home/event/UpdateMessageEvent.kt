package com.evtazo.joyspace.home.event

/**
 * vararg allows zero messages, leaving messages as an empty array.
 */
class UpdateMessageEvent(
    vararg val messages: Message
)

package com.evtazo.joyspace.home.event

/**
 * Identifies a message by the same key and group fields that Message carries.
 */
class DeleteMessageEvent(
    val key: String = "",
    val group: String = ""
)

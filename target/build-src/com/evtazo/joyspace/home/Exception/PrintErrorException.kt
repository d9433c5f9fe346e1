package com.evtazo.joyspace.home.Exception

/**
 * The message is a mutable override; Exception() itself receives no message.
 */
class PrintErrorException(override var message: String):Exception() {
}

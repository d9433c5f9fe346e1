package com.evtazo.joyspace.home.service

/**
 * AutoCloseable; runCommand returns the command's own result type, which always extends RetBase.
 */
interface PrintProcess : AutoCloseable {

    fun <T: RetBase> runCommand(command: Command<T>): T
}

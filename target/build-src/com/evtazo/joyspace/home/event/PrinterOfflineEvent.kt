package com.evtazo.joyspace.home.event

import org.springframework.context.ApplicationEvent

/**
 * needRebootComputer has no default, so every publisher must set it.
 */
class PrinterOfflineEvent(src: Any, val needRebootComputer: Boolean) : ApplicationEvent(src)

package com.evtazo.joyspace.home.event

import org.springframework.context.ApplicationEvent

/**
 * show stays false unless the publisher passes true explicitly.
 */
class PrinterErrorEvent(
    src: Any,
    val show: Boolean = false
) : ApplicationEvent(src)

package com.evtazo.joyspace.home.event

import org.springframework.context.ApplicationEvent

/**
 * Spring event carrying only its source; src cannot be null.
 */
class PrinterBackOnlineEvent(src: Any) : ApplicationEvent(src)

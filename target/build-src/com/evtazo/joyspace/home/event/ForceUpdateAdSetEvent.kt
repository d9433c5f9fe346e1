package com.evtazo.joyspace.home.event

import org.springframework.context.ApplicationEvent

/**
 * Spring application event; src becomes the event source and cannot be null.
 */
class ForceUpdateAdSetEvent(src: Any) : ApplicationEvent(src)

package com.evtazo.joyspace.home.event

/**
 * Unlike the printer events, this does not extend ApplicationEvent.
 */
class HomeNoticeEvent(
    val message: HomeNoticeMessage
)

package com.evtazo.joyspace.home.event

import java.time.Duration

/**
 * Shown for ten seconds by default; the type is stored as HomeNoticeType.value, not the enum.
 */
class HomeNoticeMessage(
    val message: String,
    val duration: Duration = Duration.ofSeconds(10),
    val homeNoticeType: Int = HomeNoticeType.NORMAL.value
)

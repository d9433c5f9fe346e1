package com.evtazo.joyspace.home.ui

/**
 * Carries no message or cause, so callers tell it apart by type alone.
 */
class PrintStationUuidChangeException() : RuntimeException()

package com.evtazo.joyspace.home.event

/**
 * Carries no data; only its type signals a login.
 */
class LoginEvent

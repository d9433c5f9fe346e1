package com.evtazo.joyspace.home.event

/**
 * No explicit codes, so reordering entries changes every ordinal.
 */
enum class MessageType {
    NORMAL,
    ERROR,
    LOADING,
    SUCCESS,
    PROGRESS,
    MEDIA_COUNTER_PHOTO,
    MEDIA_COUNTER_DOC,
    MEDIA_PAPER_COUNTER_DOC,
}

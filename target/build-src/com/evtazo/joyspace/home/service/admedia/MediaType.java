package com.evtazo.joyspace.home.service.admedia;

/**
 * Chosen from the file extension in setMediaFiles.
 */
public enum MediaType {
    IMAGE,
    VIDEO
}

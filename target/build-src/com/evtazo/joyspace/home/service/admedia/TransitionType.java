package com.evtazo.joyspace.home.service.admedia;

/**
 * Entry effect for an image item. The video player always fades in, whatever this value is.
 */
public enum TransitionType {
    NONE,
    FADE,
    SLIDE_LEFT,
    SLIDE_RIGHT,
    ZOOM
}

package com.evtazo.joyspace.home.service.camera;

/**
 * Adds only init and does not extend the JavaFX base service.
 */
public interface PreviewProductService {

    void init();
}

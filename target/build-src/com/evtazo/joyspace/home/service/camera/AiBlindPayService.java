package com.evtazo.joyspace.home.service.camera;

import com.evtazo.joyspace.home.service.camera.base.JoySpaceJavafxBaseService;

/**
 * Adds only init to the JavaFX base service contract.
 */
public interface AiBlindPayService extends JoySpaceJavafxBaseService {

    void init();
}

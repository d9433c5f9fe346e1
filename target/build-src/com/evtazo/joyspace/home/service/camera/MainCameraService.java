package com.evtazo.joyspace.home.service.camera;

import com.evtazo.joyspace.home.service.camera.base.JoySpaceJavafxBaseService;

public interface MainCameraService extends JoySpaceJavafxBaseService {

    void init();

    /**
     * type is a plain String, and this interface places no limit on its values.
     */
    void selectFunction(String type);
}

package com.evtazo.joyspace.home.service.camera.impl;

import com.evtazo.joyspace.home.service.camera.AiPeopleExampleService;
import com.evtazo.joyspace.home.service.camera.base.impl.JoySpaceJavafxBaseServiceImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AiPeopleExampleServiceImpl  extends JoySpaceJavafxBaseServiceImpl implements AiPeopleExampleService {

    private final Logger logger = LoggerFactory.getLogger(AiPeopleExampleServiceImpl.class);

    /**
     * Loads the AI people example FXML through the base class. Errors are only logged and never
     * reach the caller.
     */
    @Override
    public void init() {
        try {
            super.initJavafFxXml("/fxml/camera/aiPeopleExample.fxml");
        } catch (Exception e) {
            logger.error("Init previewPhotoByControlsfx have a error:",e);
        }
    }
}

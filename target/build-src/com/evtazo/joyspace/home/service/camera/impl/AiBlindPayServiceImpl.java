package com.evtazo.joyspace.home.service.camera.impl;

import com.evtazo.joyspace.home.service.SettingService;
import com.evtazo.joyspace.home.service.camera.AiBlindPayService;
import com.evtazo.joyspace.home.service.camera.base.impl.JoySpaceJavafxBaseServiceImpl;

import javafx.animation.Timeline;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Service that shows the AI blind payment screen.
 */
@Service
public class AiBlindPayServiceImpl extends JoySpaceJavafxBaseServiceImpl implements AiBlindPayService {

    private final Logger logger = LoggerFactory.getLogger(AiBlindPayServiceImpl.class);

    @Resource
    private SettingService settingService;

    private Timeline timeline;

    /**
     * Loads the payment FXML through the base class. A load failure is logged and not rethrown, so
     * callers are never told of it.
     */
    @Override
    public void init() {
        try {
            super.initJavafFxXml("/fxml/camera/aiBlindPay.fxml");
        } catch (Exception e) {
            logger.error("Load aiBlindPay have a err:",e);
        }
    }



}

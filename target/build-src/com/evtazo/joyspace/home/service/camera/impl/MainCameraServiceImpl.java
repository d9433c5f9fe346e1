package com.evtazo.joyspace.home.service.camera.impl;

import com.evtazo.joyspace.home.model.Constant;
import com.evtazo.joyspace.home.service.camera.MainCameraService;
import com.evtazo.joyspace.home.service.camera.ProductMainService;
import com.evtazo.joyspace.home.service.camera.base.impl.JoySpaceJavafxBaseServiceImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * main.fxml 加载的实现
 *
 */
@Service
public class MainCameraServiceImpl extends JoySpaceJavafxBaseServiceImpl implements MainCameraService {

    /**
     * SLF4J 日志记录器
     */
    private static final Logger logger = LoggerFactory.getLogger(MainCameraServiceImpl.class);

    @Autowired
    private ProductMainService productMainService;
    /**
     * 界面加载
     */
    @Override
    public void init() {
        try {
            // FXML load errors are logged and swallowed, so init never throws.
            super.initJavafFxXml("/fxml/camera/main.fxml");
        } catch (Exception e) {
            logger.error("Init main have a error:", e);
        }
    }

    /**
     * 处理功能选择事件的方法
     * 当用户在主界面中选择不同功能时，该方法会被调用
     *
     * @param functionId 功能ID，标识用户选择的具体功能
     */
    @Override
    public void selectFunction(String functionId) {
        // 根据所选功能设置证件照与 AI 盲盒模式标志
        Constant.isCard = "idCardBtn".equals(functionId);
        // Both flags are reassigned on every call, so any id other than these two button ids
        // clears both. They are set before productMainService.init() runs.
        Constant.isAiBlind = "aiBlindBtn".equals(functionId);
        productMainService.init();
    }
}

package com.evtazo.joyspace.home.service.camera.impl;

import com.evtazo.joyspace.home.model.Constant;
import com.evtazo.joyspace.home.service.PrintOrderService;
import com.evtazo.joyspace.home.service.SettingService;
import com.evtazo.joyspace.home.service.SystemService;
import com.evtazo.joyspace.home.service.camera.PreviewProductService;
import com.evtazo.joyspace.home.service.impl.PrintOrderServiceImpl;
import com.evtazo.joyspace.home.service.impl.SettingServicePreferenceImpl;
import com.evtazo.joyspace.home.service.impl.SystemServiceImpl;

import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 数据预览
 */
@Service
public class PreviewProductServiceImpl implements PreviewProductService {

    private final Logger logger = LoggerFactory.getLogger(PreviewProductServiceImpl.class);

    /**
     * These are built with new, outside the Spring context, so Spring injects nothing into them.
     */
    private SettingService settingService = new SettingServicePreferenceImpl();
    private SystemService systemService = new SystemServiceImpl();
    private PrintOrderService printOrderService = new PrintOrderServiceImpl();

    @Override
    public void init() {
        try {
            Parent root = null;
            URL resource = getClass().getResource("/fxml/camera/previewProduct.fxml");
            if (resource != null) {
                // The static load uses FXMLLoader's own controller creation, not Spring beans.
                root = FXMLLoader.load(resource);
            }

            double width = Constant.width;     //界面宽
            double height = Constant.height;   //界面高

            // A missing FXML leaves root null; the Scene constructor then throws, and the catch
            // logs it with the stage unchanged.
            Scene scene = new Scene(root, width, height);
            Constant.primaryStage.setMaximized(true);
            Constant.primaryStage.setScene(scene);

            Constant.setExitAndDao(scene);
        } catch (Exception e) {
            logger.error("PreviewProductServiceImpl initialize failed", e);
        }
    }

}

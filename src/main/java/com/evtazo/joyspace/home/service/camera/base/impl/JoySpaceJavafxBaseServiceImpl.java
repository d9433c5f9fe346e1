/*
 * Drives a single shared JavaFX window through a stack of screens, keeping the window, its size,
 * the session and the parent stage in static fields on Constant. initJavafFxXml loads an FXML view
 * with Spring-built controllers and wraps it in a masker pane. It saves the outgoing scene on a
 * stack before showing the new view, creating the window first if none exists. setVoice pushes
 * voice addresses onto a second stack. returnLowerLevel pops one scene and one voice together, so
 * that pairing only holds if callers push voices in step with screens. When no scene is left, or
 * on returnFirstScene, the window is closed, the parent stage reappears, the selected camera is
 * stopped and the home prompt voice loops.
 */
package com.evtazo.joyspace.home.service.camera.base.impl;

import cn.hutool.core.util.ObjectUtil;

import com.evtazo.joyspace.home.HomeSpringApplication;
import com.evtazo.joyspace.home.component.MaskerRootPane;
import com.evtazo.joyspace.home.model.Constant;
import com.evtazo.joyspace.home.model.Session;
import com.evtazo.joyspace.home.service.SettingService;
import com.evtazo.joyspace.home.service.camera.JoySpaceCameraService;
import com.evtazo.joyspace.home.service.camera.JoySpaceCanonCameraService;
import com.evtazo.joyspace.home.service.camera.JoySpaceVoiceLoopPlayService;
import com.evtazo.joyspace.home.service.camera.base.JoySpaceJavafxBaseService;
import com.evtazo.joyspace.home.ui.camera.BaseMaskerController;
import com.evtazo.joyspace.home.util.I18nMessageUtils;

import java.net.URL;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedDeque;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Service;

@Service(value = "main")
public class JoySpaceJavafxBaseServiceImpl implements JoySpaceJavafxBaseService {

    private final Logger logger = LoggerFactory.getLogger(JoySpaceJavafxBaseServiceImpl.class);

    @Resource
    JoySpaceCameraService joySpaceCameraService;

    @Resource
    JoySpaceCanonCameraService joySpaceCanonCameraService;

    @Resource
    JoySpaceVoiceLoopPlayService joySpaceVoiceLoopPlayService;

    /**
     * Head-based push and pop make this a stack, so the most recently hidden scene is restored
     * first.
     */
    ConcurrentLinkedDeque<Scene> sceneConcurrentLinkedDeque = new ConcurrentLinkedDeque<>();

    /**
     * Consumed one per returnLowerLevel alongside a scene; an empty stack means playback is
     * stopped on return.
     */
    ConcurrentLinkedDeque<String> voiceLinkedDeque = new ConcurrentLinkedDeque<>();

    @Resource
    SettingService settingService;

    @Override
    public void initJavafFxXml(String javafxStr) {
        try {
            // A null or empty path does nothing at all, not even stage creation.
            if (ObjectUtil.isNotEmpty(javafxStr)) {
                // The stage is built lazily on first use, and again after a return method has
                // closed it and nulled the field.
                if (Constant.primaryStage == null) {
                    //stage初始化
                    initStage();
                }
                ConfigurableApplicationContext context = HomeSpringApplication.getContext();
                MaskerRootPane maskerRootPane = null;
                // Resolved relative to this class, so a path without a leading slash is looked up
                // in this class's package.
                URL resource = this.getClass().getResource(javafxStr);

                if (null != resource) {
                    FXMLLoader fxmlLoader = new FXMLLoader(resource);
                    // Controllers come from the Spring context, so controller classes named in the
                    // FXML receive their injected beans.
                    fxmlLoader.setControllerFactory(context::getBean);
                    Parent root = fxmlLoader.load();
                    // 将xml转换为Pane
                    maskerRootPane = new MaskerRootPane(root);
                    // 获取控制器
                    Object controller = fxmlLoader.getController();

                    // Only BaseMaskerController subclasses receive the masker pane; other
                    // controllers load normally.
                    if (controller instanceof BaseMaskerController) {
                        BaseMaskerController baseMaskerController = (BaseMaskerController) controller;
                        // 将遮罩根面板交给控制器
                        baseMaskerController.setMaskerRootPane(maskerRootPane);
                    }
                }

                // initStage sets these from the maximized stage after it is shown, so new scenes
                // fill the screen.
                double widhtScreen = Constant.width;
                double heightScreen = Constant.height;

                Scene nowScene = null;

                if (null != maskerRootPane) {
                    nowScene = new Scene(maskerRootPane, widhtScreen, heightScreen);
                }

                // 保存当前场景, 供返回时使用
                if (ObjectUtil.isNotEmpty(Constant.primaryStage.getScene())) {
                    // The outgoing scene is saved before replacement so it can be restored; a
                    // stage with no scene yet pushes nothing, which keeps the first screen at the
                    // bottom.
                    sceneConcurrentLinkedDeque.push(Constant.primaryStage.getScene());
                }
                logger.info("Init javafx xml:{}", javafxStr);
                Constant.primaryStage.setAlwaysOnTop(true);
                Constant.primaryStage.setMaximized(true);

                Constant.primaryStage.setScene(nowScene);
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown, so callers get no indication that loading
            // failed.
            logger.error("Init previewPhotoByControlsfx have a error:", e);
        }
    }

    @Override
    public void setVoice(String s) {
        // Pushing onto the head lets the latest voice pair with the latest saved scene when both
        // are popped.
        voiceLinkedDeque.push(s);
    }

    private void initStage() {
        try {
            Stage primaryStage = new Stage();
            primaryStage.setTitle("悦印");
            primaryStage.setMaximized(true);
            primaryStage.setResizable(false);
            primaryStage.setAlwaysOnTop(true);

            // The style must be set before show(), because JavaFX rejects initStyle on a stage
            // that has already been shown.
            primaryStage.initStyle(StageStyle.UNDECORATED);
            primaryStage.show();
            Constant.primaryStage = primaryStage;

            // The previous session is cleared and replaced, so each new stage starts with a fresh
            // session.
            Session.clearSession(Constant.session);
            Constant.session = Session.getSession();

            // The size is read after show() so that the maximized dimensions are captured.
            double width = primaryStage.getWidth();

            double height = primaryStage.getHeight();

            Constant.width = width;

            Constant.height = height;
        } catch (Exception e) {
            logger.error("Init stage have a err:", e);
        }
    }

    @Override
    public void returnUpperLevel() {
    }

    @Override
    public void returnLowerLevel() {
        try {
            // No saved scene means the first screen is showing, so going back leaves the window
            // entirely and shows the parent stage again.
            if (sceneConcurrentLinkedDeque.isEmpty()) {
                Constant.fatherStage.show();

                if (null != Constant.alert) {
                    Constant.alert.close();
                }

                if (null != Constant.primaryStage) {
                    Constant.primaryStage.close();
                    // Nulling the field makes the next initJavafFxXml build a new stage.
                    Constant.primaryStage = null;
                }

                cleanupAndReset();
            } else {
                // The current scene is dropped, not saved, so there is no forward history.
                Scene scene = sceneConcurrentLinkedDeque.pop();
                Constant.primaryStage.setScene(scene);

                // 获取语音播放地址
                String mediaStr = "";
                // Example: screen A is shown, setVoice(vA) is called, then screen B opens; going
                // back pops A and vA together and loops vA.
                if (!voiceLinkedDeque.isEmpty()) {
                    mediaStr = voiceLinkedDeque.pop();
                }

                // An empty string, whether nothing was queued or one was pushed, stops playback
                // instead of starting it.
                if (!Objects.equals(mediaStr, "")) {
                    joySpaceVoiceLoopPlayService.setVoiceFileAddress(mediaStr);
                    joySpaceVoiceLoopPlayService.startVoice();
                } else {
                    joySpaceVoiceLoopPlayService.stopVoice();
                }
            }
        } catch (Exception e) {
            logger.error("Return lower scene have a err:", e);
        }
    }

    @Override
    public void returnFirstScene() {
        try {
            // Unlike returnLowerLevel, this tears down at once, however many scenes are saved.
            Constant.fatherStage.show();

            if (null != Constant.alert) {
                Constant.alert.close();
            }

            if (null != Constant.primaryStage) {
                Constant.primaryStage.close();
                Constant.primaryStage = null;
            }

            // Clearing both stacks means the next stage starts with no back history and no
            // leftover voices.
            sceneConcurrentLinkedDeque.clear();
            voiceLinkedDeque.clear();

            cleanupAndReset();
        } catch (Exception e) {
            logger.error("Return first scene have a err:", e);
        }
    }

    private void cleanupAndReset() {
        // A true setting selects the Canon service; only the selected camera is checked and
        // stopped.
        if (this.settingService.getTakePhotoTool()) {
            if (this.joySpaceCanonCameraService.isRunning()) {
                this.joySpaceCanonCameraService.stopCanonCamera();
            }
        } else {
            if (this.joySpaceCameraService.isRunning()) {
                this.joySpaceCameraService.stopCapture();
            }
        }

        String homeVoiceUrl = I18nMessageUtils.getMessage("adset.stage.please.take.photo.voice.url");
        // The localized message gives a resource path, which is resolved against this class and
        // passed to the player as a URL string.
        this.joySpaceVoiceLoopPlayService.setVoiceFileAddress(String.valueOf(this.getClass().getResource(homeVoiceUrl)));
        this.joySpaceVoiceLoopPlayService.startVoice();
    }
}

package com.evtazo.joyspace.home.model;

import com.evtazo.joyspace.home.dto.PrintOrderDTO;

import java.util.Date;
import java.util.Timer;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Constant {

    public  static Stage fatherStage;
    public  static Date time = new Date();
    public  static Stage primaryStage;
    public  static double width;
    public  static double height;
    /**
     * Captured once at class load. After Session.clearSession swaps the singleton, this field
     * still points at the old instance.
     */
    public  static Session session = Session.getSession();
    public  static Product product = new Product();
    /**
     * Non-daemon timer thread started at class load; shutdown() cancels it.
     */
    public  static Timer timer = new Timer();
    public  static Integer voiceTime = 8;
    public  static String homeSessionId = "";
    public  static Stage alert;
    public  static int open = 0;
    public  static CameraParam cameraParam = new CameraParam();
    public  static String homeTheme;
    public  static Stage download ;
    public  static Boolean adSetMediaRepeatFlag= true;

    public  static String currentProductUrl;
    public  static Boolean isCard = false;
    public  static Boolean isAiBlind = false;

    public  static PrintOrderDTO currentPrintOrder = null;
    public  static Integer currentProductPageNum = 1;
    public  static Integer currentAiProductGroupId = 1316;
    public  static Template selfieTemplate;

    public static void setExitAndDao(Scene pageScene) {
        // lookup returns null when no node has id exitBtn, and the cast fails if the node isn't a
        // Button.
        Button exitBtn = (Button) pageScene.lookup("#exitBtn");
        exitBtn.setStyle("-fx-background-color: linear-gradient(to right,#7bbfea,#50b7c1);" +
                "-fx-background-color: transparent;" +
                "-fx-background-radius:15;" +
                "-fx-border-radius:15");
    }

    private static final Logger log = LoggerFactory.getLogger(Constant.class);

    /**
     * 清理全部 static 资源
     */
    public static void shutdown() {
        log.info("Constant 正在清理静态资源...");
        // Nulled after cancel so a second shutdown() skips it. After shutdown, timer, session and
        // product are null, and any later use throws NullPointerException.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Maps are cleared before the reference is dropped, so anyone else holding this same
        // Session sees them empty.
        if (session != null) {
            session.getTakePhotoMap().clear();
            session.getOrderInfo().clear();
        }
        fatherStage = null;
        primaryStage = null;
        alert = null;
        download = null;
        currentPrintOrder = null;
        selfieTemplate = null;
        product = null;
        // Only this field is nulled; Session's own singleton is left as it is.
        session = null;
        log.info("Constant 静态资源已清理");
    }


}

package com.evtazo.joyspace.home.model;

import java.util.Timer;

import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.opencv.videoio.VideoCapture;

/**
 * Plain holder with public mutable fields and no checks.
 */
public class Camera {
    public int restartTimeCount = 0;
    public  int count = 0;

    public  Stage primaryStage;
    public  double width;
    public  double height;
    public  Integer sleepTime = 1500;
    public  CutParam cutParamA4;
    public  CutParam cutParamCardId;
    public  Integer remake = 0;
    /**
     * Starts null, unlike Constant.session, which is filled at class load.
     */
    public  Session session = null;
    public  Product product = new Product();
    public  VideoCapture cv ;
    public  CameraParam cameraParam = new CameraParam();
    /**
     * new Timer() starts a non-daemon thread, which keeps the JVM alive until cancel() is called.
     */
    public  Timer timer = new Timer();
    public  Stage download ;
    public  Label countDown = null;
}

package com.evtazo.joyspace.home.model;

/**
 * There are no setters, so these fields keep their defaults unless set reflectively.
 */
public class CameraParam {
    private  boolean supportHomeCamera = false;
    private  boolean supportCameraPictureRotate = false;
    private  String cameraParameterConfig = "";

    public CameraParam() {
    }

    public boolean isSupportHomeCamera() {
        return this.supportHomeCamera;
    }

    public boolean isSupportCameraPictureRotate() {
        return this.supportCameraPictureRotate;
    }

    public String getCameraParameterConfig() {
        return this.cameraParameterConfig;
    }
}

package com.evtazo.joyspace.home.service.camera;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.function.Consumer;

import javafx.scene.image.Image;

/**
 * startCapture reports failure by throwing, whereas CameraService.start reports failure through an
 * int status.
 */
public abstract interface JoySpaceCameraService {
    public abstract void startCapture(String cameraName) throws Exception;
    
    public abstract void stopCapture();
    
    public abstract BufferedImage getBufferedImage();
    
    public abstract void registerFrameConsumer(Consumer<Image> consumer);
    
    public abstract void removeFrameConsumer(Consumer<Image> consumer);
    
    public abstract boolean isRunning();

    void setCutSize(double width, double height);

    List<String> getCameraList();

    boolean isCut();

    void setIsCut(boolean isCut);
}

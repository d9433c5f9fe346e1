package com.evtazo.joyspace.home.service.camera;

import com.evtazo.joyspace.home.service.camera.base.JoySpaceJavafxBaseService;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;

public interface AiBlindMainService extends JoySpaceJavafxBaseService {

    void init();

    /**
     * The fill colour is a JavaFX Color, not the java.awt.Color that PreviewPhotoService uses.
     */
    Image addTextWatermark(double width, double height, String watermarkText, double opacity, Color fillColour);
}

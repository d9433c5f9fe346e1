package com.evtazo.joyspace.home.service;

import java.awt.image.BufferedImage;

import javafx.scene.image.Image;

public interface ImageMarginService {

    /**
     * Edge amounts are given in top, right, bottom, left order.
     */
    Image addMargin(Image image, int top, int right, int bottom, int left);

    BufferedImage addMarginToBufferedImage(BufferedImage originalImage, int top, int right, int bottom, int left);
}

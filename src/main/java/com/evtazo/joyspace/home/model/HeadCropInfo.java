/*
 * An immutable value: every field is final and set once by the constructor, which takes the box
 * first and the source image's width and height last.
 */
package com.evtazo.joyspace.home.model;

/**
 * Head box of a shot (start x/y and size, in pixels) with the size of the shot it was taken from.
 */
public class HeadCropInfo {
    private final double x;
    private final double y;
    private final double width;
    private final double height;
    private final int imageWidth;
    private final int imageHeight;

    /**
     * The box values are doubles and the image size ints; the box is not checked against the
     * image.
     */
    public HeadCropInfo(double x, double y, double width, double height, int imageWidth, int imageHeight) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }
}

/*
 * A mutable rectangle whose four doubles start at 0. The class keeps no rule between them, so the
 * caller sets each value, and a width or height of 0 is possible.
 */
package com.evtazo.joyspace.home.model;

/**
 * A rectangle in pixels: an image's placement or size (PictureUtil.aspectFit).
 */
public class PictureInformation {
    private double x;
    private double y;
    private double width;
    private double height;

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }
}

/*
 * A mutable bean whose scale is stored, not computed, so setting width or height leaves it
 * unchanged; for a 35 by 45 mm template the caller sets about 0.778.
 */
package com.evtazo.joyspace.home.model;

/**
 * Size of the current selfie template in mm (Constant.selfieTemplate); scale is width / height.
 */
public class Template {
    private double width;
    private double height;
    private double scale;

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

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }
}

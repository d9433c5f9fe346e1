package com.evtazo.joyspace.home.component.config;

/**
 * 相似产品区域产品图片单元格参数设置类
 * √isSmooth表示设置图片是否抗锯齿，默认设置为false，不启用
 */
public class AiProductCellConfig {
    //图片控件宽度
    private double imageFitWidth = 0;
    //图片控件高度
    private double imageFitHeight = 0;
    //图片容器VBox高度
    private double vBoxHeight = 0;
    //图片容器VBox宽度
    private double vBoxWidth = 0;
    //是否设置checkBox
    private boolean haveCheck = false;
    //checkBox大小
    private double checkBoxSize = 4.5;
    //是否启用抗锯齿，默认是false
    private boolean isSmooth = false;


    /**
     * Plain mutable holder. Every size starts at 0 except checkBoxSize at 4.5, and no setter
     * checks ranges.
     */
    public double getImageFitWidth() {
        return imageFitWidth;
    }

    public void setImageFitWidth(double imageFitWidth) {
        this.imageFitWidth = imageFitWidth;
    }

    public double getImageFitHeight() {
        return imageFitHeight;
    }

    public void setImageFitHeight(double imageFitHeight) {
        this.imageFitHeight = imageFitHeight;
    }

    /**
     * The lower-case "v" in getvBoxHeight/setvBoxHeight yields bean property vBoxHeight. Renaming
     * to getVBoxHeight would turn it into VBoxHeight.
     */
    public double getvBoxHeight() {
        return vBoxHeight;
    }

    public void setvBoxHeight(double vBoxHeight) {
        this.vBoxHeight = vBoxHeight;
    }

    public double getvBoxWidth() {
        return vBoxWidth;
    }

    public void setvBoxWidth(double vBoxWidth) {
        this.vBoxWidth = vBoxWidth;
    }

    public boolean isHaveCheck() {
        return haveCheck;
    }

    public void setHaveCheck(boolean haveCheck) {
        this.haveCheck = haveCheck;
    }

    public double getCheckBoxSize() {
        return checkBoxSize;
    }

    public void setCheckBoxSize(double checkBoxSize) {
        this.checkBoxSize = checkBoxSize;
    }

    /**
     * The bean property here is "smooth", not "isSmooth".
     */
    public boolean isSmooth() {
        return isSmooth;
    }

    public void setSmooth(boolean smooth) {
        isSmooth = smooth;
    }
}

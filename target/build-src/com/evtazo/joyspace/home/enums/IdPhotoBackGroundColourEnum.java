package com.evtazo.joyspace.home.enums;

import java.awt.Color;

public enum IdPhotoBackGroundColourEnum {

    RED(new Color(255, 0, 0, 255),false),//证件照红色背景
    BLUE(new Color(67, 142, 219, 255),false),//证件照蓝色背景
    WHITE(new Color(255, 255, 255, 255),false),//证件照白色背景
    /**
     * Gradient entries reuse the solid RED/BLUE colour; only isGradient tells them apart.
     */
    REDTOWHITE(new Color(255, 0, 0, 255),true),//证件照红白渐变背景
    BLUETOWHITE(new Color(67, 142, 219, 255),true),//证件照蓝白渐变背景
    ;

    /**
     * Public and non-final, so an assignment changes the constant for every user.
     */
    public Color colourCode;
    public Boolean isGradient;

    private IdPhotoBackGroundColourEnum(Color colourCode,Boolean isGradient) {
        this.colourCode = colourCode;
        this.isGradient = isGradient;
    }
}

package com.evtazo.joyspace.home.model;

public enum PictureType {
    ORIGINAL("original","原图"),
    ENHANCE("enhance","增强"),
    REMOVE_COLOR("removeColor","去底色"),
    ;
    /**
     * Private with no getters, so these strings can't be read outside the enum.
     */
    private String name;
    private String value;

    private PictureType(String name, String value) {
        this.name = name;
        this.value = value;
    }
}

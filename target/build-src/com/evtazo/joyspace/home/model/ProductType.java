package com.evtazo.joyspace.home.model;

public enum ProductType {
    A4("A4","A4打印"),
    CARD("card","卡片"),
    REGISTER("register","户口本"),
    ;
    /**
     * Private with no getters, so these strings can't be read outside the enum.
     */
    private String name;
    private String value;

    private ProductType(String name, String value) {
        this.name = name;
        this.value = value;
    }
}

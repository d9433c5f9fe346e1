package com.evtazo.joyspace.home.enums;

public enum UserTypeEnum {
    USER(1, "使用者"),
    DEALER(2, "经销商"),
    OTHER(3, "其他");

    private final int code;
    private final String displayName;

    UserTypeEnum(int code, String displayName) {
        this.code = code;
        this.displayName = displayName;
    }

    public int getCode() {
        return code;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Any unmatched name, null included, falls back to OTHER instead of throwing.
     */
    public static UserTypeEnum fromDisplayName(String displayName) {
        for (UserTypeEnum type : values()) {
            if (type.getDisplayName().equals(displayName)) {
                return type;
            }
        }
        return OTHER;
    }

    /**
     * Unknown codes also map to OTHER, so 3 and, say, 99 can't be told apart afterwards.
     */
    public static UserTypeEnum fromCode(int code) {
        for (UserTypeEnum type : values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return OTHER;
    }
}

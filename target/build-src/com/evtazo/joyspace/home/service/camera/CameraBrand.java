package com.evtazo.joyspace.home.service.camera;

/**
 * 相机品牌枚举
 */
public enum CameraBrand {
    WEBCAM("Webcam", "普通摄像头", "webcam"),
    CANON("Canon", "佳能", "canon"),
    NIKON("Nikon", "尼康", "nikon"),
    SONY("Sony", "索尼", "sony"),
    FUJIFILM("Fujifilm", "富士", "fujifilm");

    private final String englishName;
    private final String chineseName;
    private final String configKey;

    CameraBrand(String englishName, String chineseName, String configKey) {
        this.englishName = englishName;
        this.chineseName = chineseName;
        this.configKey = configKey;
    }

    public String getEnglishName() {
        return englishName;
    }

    public String getChineseName() {
        return chineseName;
    }

    public String getConfigKey() {
        return configKey;
    }

    /**
     * 根据配置键获取品牌
     */
    public static CameraBrand fromConfigKey(String configKey) {
        // Null, empty and unknown keys all resolve to WEBCAM, so a caller cannot tell a mistyped
        // key from a webcam request.
        if (configKey == null || configKey.isEmpty()) {
            return WEBCAM; // 默认返回普通摄像头
        }
        for (CameraBrand brand : values()) {
            // Matching ignores case, so "Canon" and "CANON" both give CANON.
            if (brand.configKey.equalsIgnoreCase(configKey)) {
                return brand;
            }
        }
        return WEBCAM; // 未找到则返回普通摄像头
    }

    /**
     * 是否是专业相机（非普通摄像头）
     */
    public boolean isProfessionalCamera() {
        // Every constant except WEBCAM counts as professional, and declaration order sets
        // CameraFactory's priority among them.
        return this != WEBCAM;
    }
}

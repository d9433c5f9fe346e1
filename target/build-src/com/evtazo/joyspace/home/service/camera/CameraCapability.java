package com.evtazo.joyspace.home.service.camera;

/**
 * 相机能力枚举
 */
public enum CameraCapability {
    // 基础功能
    LIVE_VIEW("实时取景", "Live View preview"),
    AUTO_PHOTO("自动拍照", "Auto photo capture"),
    MANUAL_PHOTO("手动拍照", "Manual photo capture"),
    VIDEO_RECORDING("视频录制", "Video recording"),

    // 参数设置
    ISO_CONTROL("ISO设置", "ISO sensitivity control"),
    APERTURE_CONTROL("光圈设置", "Aperture control"),
    SHUTTER_SPEED_CONTROL("快门速度设置", "Shutter speed control"),
    FOCUS_MODE_CONTROL("对焦模式设置", "Focus mode control"),
    WHITE_BALANCE_CONTROL("白平衡设置", "White balance control"),
    EXPOSURE_COMPENSATION("曝光补偿", "Exposure compensation"),

    // 高级功能
    REMOTE_CONTROL("远程控制", "Remote control"),
    FILE_TRANSFER("文件传输", "File transfer from camera"),
    BATTERY_STATUS("电池状态", "Battery status query"),
    LENS_INFO("镜头信息", "Lens information query"),
    STORAGE_INFO("存储卡信息", "Storage card information"),

    // 扩展功能
    IMAGE_CROPPING("图像裁剪", "Custom image cropping"),
    /**
     * CameraService's default connection-state callback does nothing, so this capability only
     * means something where an implementation overrides it.
     */
    CONNECTION_MONITORING("连接监控", "Connection status monitoring"),
    AUTO_RECONNECT("自动重连", "Automatic reconnection");

    /**
     * The descriptions are display text only. supports() compares constants, so renaming or
     * removing a constant affects every implementation that lists it.
     */
    private final String chineseDescription;
    private final String englishDescription;

    CameraCapability(String chineseDescription, String englishDescription) {
        this.chineseDescription = chineseDescription;
        this.englishDescription = englishDescription;
    }

    public String getChineseDescription() {
        return chineseDescription;
    }

    public String getEnglishDescription() {
        return englishDescription;
    }
}

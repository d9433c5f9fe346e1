package com.evtazo.joyspace.home.model;

/**
 * 应用级常量
 */
public final class AppConstants {

    /**
     * Holds constants only and can't be instantiated. These static final String literals are
     * inlined into callers, so changing one means recompiling every class that uses it.
     */
    private AppConstants() {}

    // ===== 注册表 =====
    public static final String REGISTRY_PATH = "Software\\Uni-Colour\\JoySpaceHome";
    /**
     * Names of registry values; renaming one means values stored under the old name are no longer
     * found.
     */
    public static final String REGISTRY_KEY_INITIALIZED = "Initialized";
    public static final String REGISTRY_KEY_WORKING_DIR = "working_dir";
    public static final String REGISTRY_KEY_INSTALL_DIR = "InstallDir";
    public static final String REGISTRY_KEY_UPDATE_DIR = "UpdateDir";

    // ===== 子目录名 =====
    public static final String DIR_SECURITY = "security";
    /**
     * Bare directory names, not paths.
     */
    public static final String DIR_AD = "ad";
    public static final String DIR_ICC = "icc";
    public static final String DIR_IMAGES = "images";
    public static final String DIR_LOG = "log";
    public static final String DIR_DEFAULT = "default";

    // ===== 文件名 =====
    public static final String FILE_PRIV_KEY = "priv.key";
    public static final String FILE_LOGIN_SEQ = "loginSeq.txt";
    public static final String FILE_MAX_TASK_ID = "maxTaskId.txt";
    public static final String FILE_AD_JSON = "ad.json";

    // ===== System Property Keys =====
    public static final String PROP_LOG_HOME = "LOG_HOME";
    /**
     * Keys for System properties; the value must be set before anything reads it.
     */
    public static final String PROP_WORKING_DIR = "com.evtazo.joyspace.home.workingdir";
    public static final String PROP_VERSION = "com.evtazo.joyspace.home.version";
    public static final String PROP_EXE_DIR = "com.evtazo.joyspace.home.exedir";
    public static final String PROP_EXE_FILE = "com.evtazo.joyspace.home.exefile";

    // ===== 默认值 =====
    public static final String DEFAULT_LOGIN_SEQ = "0";
}

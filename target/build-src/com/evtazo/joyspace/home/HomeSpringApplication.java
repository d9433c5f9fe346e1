package com.evtazo.joyspace.home;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;
import com.evtazo.joyspace.home.security.JarIntegrityValidator;
import com.evtazo.joyspace.home.service.SettingService;

import java.io.File;
import java.util.prefs.Preferences;

import javafx.application.Application;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Spring应用启动类
 */
@SpringBootApplication
@EnableScheduling // 启用定时任务
public class HomeSpringApplication {

    private static final Logger log = LoggerFactory.getLogger(HomeSpringApplication.class);
    /**
     * Null until Spring Boot's run returns, and stays null if startup throws.
     */
    private static ConfigurableApplicationContext context;

    public static void main(String[] args) {
        // Order matters: the integrity check runs first, and LOG_HOME is set before Spring Boot
        // starts so logging is configured with it. Application.launch blocks until the UI exits,
        // so the Spring context already exists and is reachable through getContext while the UI
        // runs.
        try {
            // 校验jar完整性
            if (!JarIntegrityValidator.validateJarIntegrity()) {
                System.err.println("========================================");
                System.err.println("错误：程序文件已被篡改或损坏！");
                System.err.println("请重新安装本软件。");
                System.err.println("========================================");

                // 退出应用程序
                System.exit(1);
                return;
            }

            // 在SpringBoot初始化之前设置日志路径
            setLogFilePosition();

            // 启动 Spring Boot
            context = new SpringApplicationBuilder(HomeSpringApplication.class)
                    .run(args);

            // 启动 JavaFX
            Application.launch(HomeApplication.class, args); // 直接调用 Application 启动方法

        } catch (Exception e) {
            // Startup failures from Spring or JavaFX are only logged. main then returns normally.
            log.error("Start JoySpaceHome have a error:", e);
        }
    }

    public static ConfigurableApplicationContext getContext() {
        return context;
    }

    /**
     * 设置日志文件存储路径
     * 优先级：
     * 1. 系统属性 com.evtazo.joyspace.home.workingdir
     * 2. 注册表中的 InstallDir，其次为用户偏好设置中的 working_dir
     * 3. 临时目录下的 JoySpaceHome
     * 日志目录为工作目录下的 log
     */
    private static void setLogFilePosition() {
        String workingDir;

        // 1. 首先检查系统属性
        String workingDirSysProp = System.getProperty("com.evtazo.joyspace.home.workingdir", "");
        // A blank or whitespace-only property counts as unset. A set value is used trimmed.
        if (workingDirSysProp != null && !workingDirSysProp.trim().isEmpty()) {
            workingDir = workingDirSysProp.trim();
        } else {
            // 2. 尝试从注册表读取
            workingDir = readWorkingDirFromRegistry();

            // 3. 如果注册表中没有，使用临时目录下的 JoySpaceHome
            if (workingDir == null || workingDir.trim().isEmpty()) {
                // With java.io.tmpdir "C:\Temp", logs go to C:\Temp\JoySpaceHome\log.
                workingDir = System.getProperty("java.io.tmpdir") + File.separator + "JoySpaceHome";
            }
        }

        // 在working目录下创建log目录
        File logDir = new File(workingDir, "log");
        if (!logDir.exists()) {
            boolean created = logDir.mkdirs();
            // A failed mkdirs only prints a warning. LOG_HOME is still set to this path below.
            if (!created) {
                System.err.println("警告：无法创建日志目录：" + logDir.getAbsolutePath());
            }
        }

        // 设置系统属性供logback配置使用
        System.setProperty("LOG_HOME", logDir.getAbsolutePath());

        System.out.println("日志目录设置为：" + logDir.getAbsolutePath());
    }

    /**
     * 从注册表读取工作目录
     * 键值名称：InstallDir（HKEY_CURRENT_USER）
     * 注册表中没有时，读取用户偏好设置中的 working_dir
     *
     * @return 工作目录路径，如果不存在返回null
     */
    private static String readWorkingDirFromRegistry() {
        try {
            String installPath = null;
            try {
                // Windows registry lookup through JNA. A missing key or value, or no native
                // support, throws; this is swallowed so the preference setting is tried next.
                installPath = Advapi32Util.registryGetStringValue(
                        WinReg.HKEY_CURRENT_USER,
                        "Software\\Uni-Colour\\JoySpaceHome",
                        "InstallDir");
            } catch (Exception e) {
                // 忽略
            }

            if (installPath != null && !installPath.trim().isEmpty()) {
                return installPath.trim();
            }

            // Per-user preference node of SettingService's package. The empty default means not
            // set.
            Preferences pref = Preferences.userNodeForPackage(SettingService.class);
            String workingDir = pref.get("working_dir", "");

            if (workingDir != null && !workingDir.trim().isEmpty()) {
                return workingDir.trim();
            }

            // Null tells the caller to fall back to the temp directory.
            return null;
        } catch (Exception e) {
            System.out.println("从注册表读取工作目录失败：" + e.getMessage());
            return null;
        }
    }
}

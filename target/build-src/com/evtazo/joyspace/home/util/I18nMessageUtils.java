package com.evtazo.joyspace.home.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class I18nMessageUtils {
    private static final Logger log = LoggerFactory.getLogger(I18nMessageUtils.class);
    /**
     * The locale is fixed, so the JVM default locale never picks the bundle.
     */
    private static final Locale LOCALE = Locale.SIMPLIFIED_CHINESE; // 固定中文环境

    /**
     * 获取简单消息（无占位符）
     * @param key 配置项键名
     * @return 国际化后的消息
     */
    public static String getMessage(String key) {
        ResourceBundle resourceBundle = getResourceBundle();
        // Throws MissingResourceException when the key is absent.
        return resourceBundle.getString(key);
    }

    /**
     * 获取带占位符的消息
     * @param key 配置项键名
     * @param args 占位符参数
     * @return 格式化后的消息
     */
    public static String getMessage(String key, Object... args) {
        ResourceBundle resourceBundle = getResourceBundle();
        String pattern = resourceBundle.getString(key);
        // 参数为空时直接返回原始模板
        if (args == null || args.length == 0) {
            return pattern;
        }
        // 使用 MessageFormat 替换占位符，支持 {0}/{1} 等格式
        return MessageFormat.format(pattern, args);
    }

    /**
     * 获取资源包（以 UTF-8 编码读取配置）
     */
    public static ResourceBundle getResourceBundle() {
        return ResourceBundle.getBundle("i18n/messages", LOCALE, new ResourceBundle.Control() {
            @Override
            public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload) {
                // For "i18n/messages" and zh_CN this gives "i18n/messages_zh_CN.properties". The
                // Reader forces UTF-8 decoding.
                String bundleName = toBundleName(baseName, locale);
                String resourceName = toResourceName(bundleName, "properties");
                // A missing file for a candidate locale throws here, sending that candidate to the
                // default-Control fallback below.
                try (InputStream stream = Objects.requireNonNull(loader.getResourceAsStream(resourceName))) {
                    return new PropertyResourceBundle(new InputStreamReader(stream, StandardCharsets.UTF_8));
                } catch (Exception e) {
                    // 读取失败时按默认方式加载
                    return ResourceBundle.getBundle("i18n/messages", locale);
                }
            }
        });
    }
}

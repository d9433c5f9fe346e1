package com.evtazo.joyspace.home.scheme;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.text.Font;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自定义字体管理类，用于JavaFX控件的自定义字体加载（支持本地文件+resources目录加载）
 */
public class CustomFontManager {

    // 日志记录器
    private static final Logger log = LoggerFactory.getLogger(CustomFontManager.class);
    // 单例实例（保证全局唯一，避免重复初始化）
    private static final CustomFontManager INSTANCE = new CustomFontManager();
    // 字体缓存：Key=字体别名（自定义），Value=已加载的Font对象
    private final Map<String, Font> fontCache = new HashMap<>();

    // 私有构造器（强制单例）
    private CustomFontManager() {
        // 预加载resources/fonts目录下的常用字体（按需扩展）
        initCommonFonts();
    }

    // 获取单例实例
    public static CustomFontManager getInstance() {
        // The constructor preloads BOLD, HEAVY and NORMAL during class initialisation. Load
        // failures are only logged, so the instance always exists but may lack those aliases.
        return INSTANCE;
    }

    /**
     * 预初始化常用字体（可按需扩展，例如加载多个常见字体）
     */
    private void initCommonFonts() {
        // 加载resources/fonts目录下的"SOURCEHANSANSCN-BOLD.otf"，别名设为"BOLD"
        loadFontFromResource("/fonts/SOURCEHANSANSCN-BOLD.otf", "BOLD");
        // Each alias loads on its own; one missing file does not stop the others.
        loadFontFromResource("/fonts/SOURCEHANSANSCN-HEAVY.otf", "HEAVY");
        loadFontFromResource("/fonts/SOURCEHANSANSCN-NORMAL.otf", "NORMAL");
    }

    /**
     * 从resources目录加载字体（适合项目内置字体）
     * @param resourcePath 字体文件在resources目录下的路径（以"/"开头，如"/fonts/SOURCEHANSANSCN-BOLD.otf"）
     * @param fontAlias 自定义字体别名（用于后续调用）
     */
    public void loadFontFromResource(String resourcePath, String fontAlias) {
        // 别名不能重复
        if (fontCache.containsKey(fontAlias)) {
            // The first load for an alias wins; a later call with a different path is ignored.
            log.warn("字体别名[{}]已存在，无需重复加载", fontAlias);
            return;
        }

        // 使用类路径资源流加载字体文件，而非java.io的File
        try (InputStream fontInputStream = getClass().getResourceAsStream(resourcePath)) {
            // getResourceAsStream gives null for a missing path instead of throwing.
            if (fontInputStream == null) {
                log.error("字体资源未找到，资源路径：{}", resourcePath);
                return;
            }

            // 加载字体（size=0：使用默认尺寸；后续getCustomFont时覆盖尺寸）
            Font customFont = Font.loadFont(fontInputStream, 0);
            // loadFont gives null for unreadable data, leaving the alias uncached.
            if (customFont == null) {
                log.error("字体加载失败，资源路径：{}，文件可能损坏或格式不支持", resourcePath);
                return;
            }

            // 缓存字体，供后续调用
            fontCache.put(fontAlias, customFont);
            log.info("字体加载成功，别名：{}，字体家族：{}", fontAlias, customFont.getFamily());
        } catch (Exception e) {
            log.error("字体加载异常，资源路径：{}", resourcePath, e);
        }
    }

    /**
     * 从本地文件加载字体（备用方式，适合用户自定义字体，如下载到本地的字体文件）
     * @param localFilePath 本地字体文件路径（如"C:/fonts/customFont.ttf"）
     * @param fontAlias 自定义字体别名
     */
    public void loadFontFromLocal(String localFilePath, String fontAlias) {
        if (fontCache.containsKey(fontAlias)) {
            log.warn("字体别名[{}]已存在，无需重复加载", fontAlias);
            return;
        }

        try {
            // 本地文件加载：路径前加"file:"协议前缀
            String fileUrl = "file:" + localFilePath;
            // Example: C:/fonts/a.ttf becomes file:C:/fonts/a.ttf, which loadFont treats as a URL.
            Font customFont = Font.loadFont(fileUrl, 0);
            if (customFont == null) {
                log.error("本地字体加载失败，文件路径：{}", localFilePath);
                return;
            }

            fontCache.put(fontAlias, customFont);
            log.info("本地字体加载成功，别名：{}，字体家族：{}", fontAlias, customFont.getFamily());
        } catch (Exception e) {
            log.error("本地字体加载异常，文件路径：{}", localFilePath, e);
        }
    }

    /**
     * 获取指定别名的字体（核心方法：供JavaFX控件调用）
     * @param fontAlias 字体别名（与加载时一致，如"BOLD"）
     * @param fontSize 字体尺寸（覆盖原始尺寸，适配不同控件）
     * @return 配置好尺寸的Font对象；若字体未加载，返回默认Times New Roman避免空指针
     */
    public Font getCustomFont(String fontAlias, double fontSize) {
        // Only the cached family name is reused; the result is looked up by family at the
        // requested size.
        Font cachedFont = fontCache.get(fontAlias);
        if (cachedFont == null) {
            log.error("字体别名[{}]不存在或未加载，返回默认字体", fontAlias);
            // Callers always get a Font: a missing or null alias yields Times New Roman at the
            // requested size.
            return Font.font("Times New Roman", fontSize);
        }

        // 基于已加载的字体，创建指定尺寸的字体副本（不修改原始缓存字体）
        return Font.font(cachedFont.getFamily(), fontSize);
    }

    /**
     * 移除指定别名的字体缓存（释放资源）
     * @param fontAlias 字体别名
     */
    public void removeFontFromCache(String fontAlias) {
        if (fontCache.containsKey(fontAlias)) {
            // Later getCustomFont calls for this alias fall back to Times New Roman until it is
            // loaded again.
            fontCache.remove(fontAlias);
            log.info("字体缓存已清除，别名：{}", fontAlias);
        } else {
            log.warn("字体别名[{}]不存在，无需清除缓存", fontAlias);
        }
    }

    /**
     * 清除所有字体缓存（释放内存，慎用！）
     */
    public void clearAllFontCache() {
        // Afterwards every alias falls back, the preloaded ones included, until reloaded.
        fontCache.clear();
        log.info("所有字体缓存已清除");
    }
}

package com.evtazo.joyspace.home.config;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.stats.CacheStats;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javafx.scene.image.Image;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 图片缓存管理器 - 使用 Caffeine 实现 JavaFX 图片和 BufferedImage 缓存
 *
 * 特性：
 * 1. 基于权重的容量限制（三个缓存合计最大 512MB）
 * 2. 单条图片大小限制（最大 50MB）
 * 3. 支持 JavaFX Image、BufferedImage 和模板图片
 * 4. 统计信息（命中率等）
 */
@Component
public class ImageCacheManager {

    private static final Logger log = LoggerFactory.getLogger(ImageCacheManager.class);

    // ========== 配置常量 ==========

    /** 最大缓存内存 (512MB) */
    private static final long MAX_CACHE_WEIGHT = 512 * 1024 * 1024L;

    /** 单张图片最大缓存大小 (50MB) */
    private static final long MAX_SINGLE_IMAGE_WEIGHT = 50 * 1024 * 1024L;

    /** 缓存过期时间 (30分钟) */
    private static final int EXPIRE_MINUTES = 30;

    // ========== 统计信息 ==========
    private final AtomicLong currentWeight = new AtomicLong(0);

    // ========== 缓存实例 ==========

    /** JavaFX Image 缓存 */
    private final Cache<String, ImageWrapper> fxImageCache;

    /** BufferedImage 缓存 */
    private final Cache<String, BufferedImageWrapper> bufferedImageCache;

    /**
     * 模板图片缓存
     * 静态模板图片
     */
    private final Cache<String, TemplateImageWrapper> templateImageCache;

    /**
     * The three caches are built the same way. Each evicts by weight or after 30 minutes without
     * access, and each removal subtracts its weight from currentWeight.
     */
    public ImageCacheManager() {
        // 初始化 JavaFX Image 缓存
        this.fxImageCache = Caffeine.newBuilder()
                // 最大权重限制（总容量的三分之一）
                .maximumWeight(MAX_CACHE_WEIGHT / 3)
                // 权重计算：使用包装类中记录的大小
                .weigher((String key, ImageWrapper wrapper) -> wrapper.weight)
                // 访问后过期时间
                .expireAfterAccess(EXPIRE_MINUTES, TimeUnit.MINUTES)
                // 统计信息（命中率等）
                .recordStats()
                // 淘汰时记录日志
                .removalListener((key, wrapper, cause) -> {
                    if (wrapper != null) {
                        // This also fires with cause REPLACED when put reuses a key. The old
                        // weight is subtracted, so re-putting a key does not double count.
                        currentWeight.addAndGet(-wrapper.weight);
                        log.debug("JavaFX Image 缓存移除: {}, 原因: {}, 释放: {}KB",
                                key, cause, wrapper.weight / 1024);
                    }
                })
                .build();

        // 初始化 BufferedImage 缓存
        this.bufferedImageCache = Caffeine.newBuilder()
                // 最大权重限制（总容量的三分之一）
                .maximumWeight(MAX_CACHE_WEIGHT / 3)
                // 权重计算：使用包装类中记录的大小
                .weigher((String key, BufferedImageWrapper wrapper) -> wrapper.weight)
                // 访问后过期时间
                .expireAfterAccess(EXPIRE_MINUTES, TimeUnit.MINUTES)
                // 统计信息（命中率等）
                .recordStats()
                // 淘汰时记录日志
                .removalListener((key, wrapper, cause) -> {
                    if (wrapper != null) {
                        currentWeight.addAndGet(-wrapper.weight);
                        log.debug("BufferedImage 缓存移除: {}, 原因: {}, 释放: {}KB",
                                key, cause, wrapper.weight / 1024);
                    }
                })
                .build();

        // 初始化模板图片缓存
        this.templateImageCache = Caffeine.newBuilder()
                // 最大权重限制（总容量的三分之一）
                .maximumWeight(MAX_CACHE_WEIGHT / 3)
                // 权重计算：使用包装类中记录的大小
                .weigher((String key, TemplateImageWrapper wrapper) -> wrapper.weight)
                // 访问后过期时间
                .expireAfterAccess(EXPIRE_MINUTES, TimeUnit.MINUTES)
                // 统计信息（命中率等）
                .recordStats()
                // 淘汰时记录日志
                .removalListener((key, wrapper, cause) -> {
                    if (wrapper != null) {
                        currentWeight.addAndGet(-wrapper.weight);
                        log.debug("模板图片缓存移除: {}, 原因: {}, 释放: {}KB",
                                key, cause, wrapper.weight / 1024);
                    }
                })
                .build();

        log.info("ImageCacheManager 初始化完成，最大缓存: {}MB",
                MAX_CACHE_WEIGHT / 1024 / 1024);
    }

    // ========== JavaFX Image 缓存操作 ==========

    /**
     * 获取 JavaFX Image
     */
    public Image getFxImage(String key) {
        ImageWrapper wrapper = fxImageCache.getIfPresent(key);
        return wrapper != null ? wrapper.image : null;
    }

    /**
     * 缓存 JavaFX Image
     */
    public boolean putFxImage(String key, Image image) {
        if (key == null || image == null) {
            return false;
        }

        // Example: 1920 x 1080 x 4 = 8,294,400 bytes, about 7.9MB. 4000 x 3500 x 4 = 56,000,000
        // exceeds 52,428,800 bytes (50MB), so the image is not cached.
        long weight = estimateFxImageWeight(image);
        if (weight > MAX_SINGLE_IMAGE_WEIGHT) {
            log.debug("图片太大，不缓存: {}, 大小: {}MB", key, weight / 1024 / 1024);
            return false;
        }

        ImageWrapper wrapper = new ImageWrapper(image, weight);
        fxImageCache.put(key, wrapper);
        // Added after the put. The removal listener takes it back off when the entry leaves.
        currentWeight.addAndGet(weight);

        log.debug("缓存 JavaFX Image: {}, 大小: {}KB, 总缓存: {}MB",
                key, weight / 1024, currentWeight.get() / 1024 / 1024);
        return true;
    }

    /**
     * 移除 JavaFX Image
     */
    public void removeFxImage(String key) {
        fxImageCache.invalidate(key);
    }

    /**
     * 是否包含 JavaFX Image
     */
    public boolean containsFxImage(String key) {
        // getIfPresent counts as a hit or miss in the stats and refreshes the access time, so a
        // contains check keeps the entry alive.
        return fxImageCache.getIfPresent(key) != null;
    }

    // ========== BufferedImage 缓存操作 ==========

    /**
     * 获取 BufferedImage
     */
    public BufferedImage getBufferedImage(String key) {
        BufferedImageWrapper wrapper = bufferedImageCache.getIfPresent(key);
        return wrapper != null ? wrapper.image : null;
    }

    /**
     * 缓存 BufferedImage
     */
    public boolean putBufferedImage(String key, BufferedImage image) {
        if (key == null || image == null) {
            return false;
        }

        long weight = estimateBufferedImageWeight(image);
        if (weight > MAX_SINGLE_IMAGE_WEIGHT) {
            log.debug("图片太大，不缓存: {}, 大小: {}MB", key, weight / 1024 / 1024);
            return false;
        }

        BufferedImageWrapper wrapper = new BufferedImageWrapper(image, weight);
        bufferedImageCache.put(key, wrapper);
        currentWeight.addAndGet(weight);

        log.debug("缓存 BufferedImage: {}, 大小: {}KB, 总缓存: {}MB",
                key, weight / 1024, currentWeight.get() / 1024 / 1024);
        return true;
    }

    /**
     * 移除 BufferedImage
     */
    public void removeBufferedImage(String key) {
        bufferedImageCache.invalidate(key);
    }

    /**
     * 是否包含 BufferedImage
     */
    public boolean containsBufferedImage(String key) {
        return bufferedImageCache.getIfPresent(key) != null;
    }

    // ========== 模板图片缓存操作 ==========

    /**
     * 从缓存获取模板图片
     * 检查文件修改时间和大小，如果文件已更新则返回null
     */
    public BufferedImage getTemplateImage(String path) {
        // The cache key is the file path itself, and that path is re-read on every lookup.
        TemplateImageWrapper wrapper = templateImageCache.getIfPresent(path);
        if (wrapper == null) {
            return null;
        }

        // 智能失效检测：检查文件是否已更新或大小变化
        File file = new File(path);
        // If the file was deleted, File.lastModified() and length() both return 0. That differs
        // from the stored values, so the entry is dropped and null is returned.
        if (wrapper.isStale(file)) {
            templateImageCache.invalidate(path);
            log.debug("模板图片已更新，移除旧缓存: {}", path);
            return null;
        }

        return wrapper.image;
    }

    /**
     * 将模板图片放入缓存
     * 记录文件的修改时间和大小用于智能失效检测
     *
     * @param path 模板图片路径
     * @param image 模板图片对象
     * @return 缓存是否成功（参数为空、文件不存在或图片大小超限时返回false）
     */
    public boolean putTemplateImage(String path, BufferedImage image) {
        if (path == null || image == null) {
            return false;
        }

        File file = new File(path);
        // The file must exist so that the stored lastModified and length are real values for the
        // later staleness check.
        if (!file.exists()) {
            return false;
        }

        long weight = estimateBufferedImageWeight(image);
        if (weight > MAX_SINGLE_IMAGE_WEIGHT) {
            log.debug("模板图片太大，不缓存: {}, 大小: {}MB", path, weight / 1024 / 1024);
            return false;
        }

        TemplateImageWrapper wrapper = new TemplateImageWrapper(
                image, weight,
                file.lastModified(),
                file.length()
        );
        templateImageCache.put(path, wrapper);
        currentWeight.addAndGet(weight);

        log.debug("缓存模板图片: {}, 大小: {}KB, 总缓存: {}MB",
                path, weight / 1024, currentWeight.get() / 1024 / 1024);
        return true;
    }

    /**
     * 移除指定路径的模板图片缓存
     */
    public void removeTemplateImage(String path) {
        templateImageCache.invalidate(path);
    }

    /**
     * 清空所有模板图片缓存
     */
    public void clearTemplateCache() {
        templateImageCache.invalidateAll();
        log.info("模板图片缓存已清空");
    }

    /**
     * 是否包含模板图片
     */
    public boolean containsTemplateImage(String path) {
        // Goes through getTemplateImage, so a stale entry is removed here as well, and the check
        // counts in the hit/miss stats.
        return getTemplateImage(path) != null;
    }

    // ========== 通用操作 ==========

    /**
     * 清空所有缓存
     */
    public void clearAll() {
        fxImageCache.invalidateAll();
        bufferedImageCache.invalidateAll();
        templateImageCache.invalidateAll();
        currentWeight.set(0);
        log.info("所有图片缓存已清空");
    }

    /**
     * 清除指定前缀的缓存
     * @param prefix 键前缀
     */
    public void clearByPrefix(String prefix) {
        // Removing through the asMap view fires the removal listeners, so currentWeight drops as
        // well. prefix must not be null while any cache holds entries, because startsWith(null)
        // throws.
        fxImageCache.asMap().keySet().removeIf(key -> key.startsWith(prefix));
        bufferedImageCache.asMap().keySet().removeIf(key -> key.startsWith(prefix));
        templateImageCache.asMap().keySet().removeIf(key -> key.startsWith(prefix));
        log.info("已清空前缀为 {} 的缓存", prefix);
    }

    /**
     * 获取缓存统计信息
     */
    public ImageCacheStats getStats() {
        CacheStats fxStats = fxImageCache.stats();
        CacheStats bufStats = bufferedImageCache.stats();
        CacheStats tplStats = templateImageCache.stats();

        // Arguments are positional longs and doubles in constructor order, so swapping two still
        // compiles. Caffeine's evictionCount covers size, expiry and collection removals only, not
        // invalidate or replace.
        return new ImageCacheStats(
                // JavaFX Image 缓存
                fxImageCache.estimatedSize(),
                // BufferedImage 缓存
                bufferedImageCache.estimatedSize(),
                // 模板图片缓存
                templateImageCache.estimatedSize(),
                // 总内存使用
                currentWeight.get(),
                // 最大内存
                MAX_CACHE_WEIGHT,
                // JavaFX缓存命中次数
                fxStats.hitCount(),
                // JavaFX缓存未命中次数
                fxStats.missCount(),
                // JavaFX缓存命中率
                fxStats.hitRate(),
                // BufferedImage缓存命中次数
                bufStats.hitCount(),
                // BufferedImage缓存未命中次数
                bufStats.missCount(),
                // BufferedImage缓存命中率
                bufStats.hitRate(),
                // 模板图片缓存命中次数
                tplStats.hitCount(),
                // 模板图片缓存未命中次数
                tplStats.missCount(),
                // 模板图片缓存命中率
                tplStats.hitRate(),
                // 总驱逐数量
                fxStats.evictionCount() + bufStats.evictionCount() + tplStats.evictionCount()
        );
    }

    /**
     * 打印缓存统计
     */
    public void printStats() {
        ImageCacheStats stats = getStats();
        log.info("图片缓存统计: {}", stats);
    }

    /**
     * 获取当前内存使用
     */
    public long getCurrentMemoryUsage() {
        return currentWeight.get();
    }

    /**
     * 获取当前缓存数量
     */
    public long getCacheCount() {
        // estimatedSize is approximate and may include entries awaiting cleanup.
        return fxImageCache.estimatedSize() + bufferedImageCache.estimatedSize()+ templateImageCache.estimatedSize();
    }

    // ========== 内部工具方法 ==========

    /**
     * 估算 JavaFX Image 的内存大小
     */
    private long estimateFxImageWeight(Image image) {
        // 宽 * 高 * 4 (RGBA)
        return (long) image.getWidth() * (long) image.getHeight() * 4;
    }

    /**
     * 估算 BufferedImage 的内存大小
     */
    private long estimateBufferedImageWeight(BufferedImage image) {
        // 像素数 * 每个像素的字节数
        int bytesPerPixel = Math.max(1, image.getColorModel().getPixelSize() / 8);
        return (long) image.getWidth() * (long) image.getHeight() * bytesPerPixel;
    }

    /**
     * 销毁缓存（Spring 容器关闭时调用）
     */
    @PreDestroy  //当 Bean 即将被销毁（比如应用程序关闭或容器被清理）时，Spring 会自动调用标注了这个注解的方法。
    public void destroy() {
        clearAll();
        // cleanUp runs Caffeine's pending maintenance after the invalidations.
        fxImageCache.cleanUp();
        bufferedImageCache.cleanUp();
        templateImageCache.cleanUp();
        log.info("ImageCacheManager 已销毁");
    }

    // ========== 内部类 ==========

    /**
     * JavaFX Image 包装类
     */
    private static class ImageWrapper {
        final Image image;
        final int weight;

        ImageWrapper(Image image, long weight) {
            this.image = image;
            // Narrowed to int for the weigher. Math.min keeps the cast from wrapping to a negative
            // value.
            this.weight = (int) Math.min(weight, Integer.MAX_VALUE);
        }
    }

    /**
     * BufferedImage 包装类
     */
    private static class BufferedImageWrapper {
        final BufferedImage image;
        final int weight;

        BufferedImageWrapper(BufferedImage image, long weight) {
            this.image = image;
            this.weight = (int) Math.min(weight, Integer.MAX_VALUE);
        }
    }

    /**
     * 模板图片缓存包装类
     * 包含文件修改时间和大小，用于检测文件是否已更新
     */
    private static class TemplateImageWrapper {
        final BufferedImage image;
        final int weight;
        final long lastModified;  // 文件最后修改时间
        final long fileSize;      // 文件大小

        TemplateImageWrapper(BufferedImage image, long weight,
                             long lastModified, long fileSize) {
            this.image = image;
            this.weight = (int) Math.min(weight, Integer.MAX_VALUE);
            this.lastModified = lastModified;
            this.fileSize = fileSize;
        }

        /**
         * 检查缓存是否已过期（文件是否被修改）
         *
         * @param file 当前文件
         * @return true表示缓存已失效
         */
        boolean isStale(File file) {
            // Any change in modification time or size counts as stale. Content edits that keep
            // both unchanged are not detected.
            return file.lastModified() != lastModified || file.length() != fileSize;
        }
    }

    /**
     * 图片缓存统计信息
     */
    public static class ImageCacheStats {
        // 图片数量统计
        public final long fxImageCount;
        public final long bufferedImageCount;
        public final long templateImageCount;
        // 总内存
        public final long memoryUsage;
        public final long maxMemory;
        // FX Image 命中统计
        public final long fxHitCount;
        public final long fxMissCount;
        public final double fxHitRate;
        // BufferedImage 命中统计
        public final long bufHitCount;
        public final long bufMissCount;
        public final double bufHitRate;
        // 模板图片命中统计
        public final long tplHitCount;
        public final long tplMissCount;
        public final double tplHitRate;
        // 总驱逐数
        public final long evictionCount;

        public ImageCacheStats(long fxImageCount, long bufferedImageCount, long templateImageCount,
                               long memoryUsage, long maxMemory,
                               long fxHitCount, long fxMissCount, double fxHitRate,
                               long bufHitCount, long bufMissCount, double bufHitRate,
                               long tplHitCount, long tplMissCount, double tplHitRate,
                               long evictionCount) {
            this.fxImageCount = fxImageCount;
            this.bufferedImageCount = bufferedImageCount;
            this.templateImageCount = templateImageCount;
            this.memoryUsage = memoryUsage;
            this.maxMemory = maxMemory;
            this.fxHitCount = fxHitCount;
            this.fxMissCount = fxMissCount;
            this.fxHitRate = fxHitRate;
            this.bufHitCount = bufHitCount;
            this.bufMissCount = bufMissCount;
            this.bufHitRate = bufHitRate;
            this.tplHitCount = tplHitCount;
            this.tplMissCount = tplMissCount;
            this.tplHitRate = tplHitRate;
            this.evictionCount = evictionCount;
        }

        public long getTotalCount() {
            return fxImageCount + bufferedImageCount + templateImageCount;
        }

        public long getTotalHitCount() {
            return fxHitCount + bufHitCount + tplHitCount;
        }

        public long getTotalMissCount() {
            return fxMissCount + bufMissCount + tplMissCount;
        }

        public double getTotalHitRate() {
            long total = getTotalHitCount() + getTotalMissCount();
            // With no lookups yet, this returns 0 instead of dividing by zero.
            return total > 0 ? (double) getTotalHitCount() / total : 0;
        }

        public double getMemoryUsagePercent() {
            // Percent of the overall 512MB limit, not of any single cache's third. Example:
            // 268,435,456 bytes used gives 50.0.
            return maxMemory > 0 ? (double) memoryUsage / maxMemory * 100 : 0;
        }

        @Override
        public String toString() {
            return String.format(
                    "ImageCacheStats{" +
                            "fxImages=%d, bufImages=%d, tplImages=%d, " +
                            "memory=%.1fMB/%.0fMB(%.1f%%), " +
                            "fxHitRate=%.1f%%, bufHitRate=%.1f%%, tplHitRate=%.1f%%, " +
                            "evictions=%d" +
                            "}",
                    fxImageCount, bufferedImageCount, templateImageCount,
                    memoryUsage / 1024.0 / 1024.0, maxMemory / 1024.0 / 1024.0, getMemoryUsagePercent(),
                    fxHitRate * 100, bufHitRate * 100, tplHitRate * 100,
                    evictionCount
            );
        }
    }
}

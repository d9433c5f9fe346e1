/*
 * Crops and scales photos to fixed pixel boxes, places them under a template image, and writes the
 * result, adding printer margins just before encoding. Each entry point runs the same chain.
 * loadImage reads a file and converts it to ARGB, validateParams checks sizes, processBaseImage
 * center-crops to the target ratio and hands off to cropAndScale, a merge step draws the bases
 * first and the template last, and saveImage pads and encodes. Template images are fetched through
 * a cache bean taken from the Spring context. The multi-image path spreads base-image work over a
 * shared static pool of daemon threads. Margins come from SettingService plus per-printer
 * defaults.
 */
package com.evtazo.joyspace.home.util;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.evtazo.joyspace.home.config.ImageCacheManager;
import com.evtazo.joyspace.home.config.PrinterMargin;
import com.evtazo.joyspace.home.config.PrinterMarginConfig;
import com.evtazo.joyspace.home.config.PrinterModel;
import com.evtazo.joyspace.home.config.SpringContextHolder;
import com.evtazo.joyspace.home.service.ImageMarginService;
import com.evtazo.joyspace.home.service.SettingService;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import net.coobird.thumbnailator.Thumbnails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 图像合成工具类
 * 1. 底层图居中裁剪并缩放到目标尺寸
 * 2. 与模板图合成
 * 3. 支持JSON参数并行处理多张底层图
 */
public class FastImageCompositor {

    private static final Logger log = LoggerFactory.getLogger(FastImageCompositor.class);

    /**
     * Private constructor, since everything here is static and no instances are made.
     */
    private FastImageCompositor() {
    }

    /**
     * 线程池用于并行处理图像（支持并行）
     */
    private static final ExecutorService executorService = Executors.newFixedThreadPool(
            Runtime.getRuntime().availableProcessors(),
            r -> {
                // All workers share one name. They are daemon threads so the static pool, shared
                // by every multi-image call, does not keep the JVM alive. The pool size is the
                // processor count read once at class load.
                Thread t = new Thread(r, "ImageComposite-Worker");
                t.setDaemon(true);
                return t;
            }
    );

    /**
     * 单张底层图合成接口
     */
    public static void composite(String coverImagePath, String baseImagePath, String savePath,
                               int baseX, int baseY, int targetHeight, int targetWidth,
                               String format) throws IOException {
        // Values here are already pixels, unlike compositeMultiBaseImages, which takes
        // millimetres. Height comes before width, as in validateParams and processBaseImage. The
        // template is loaded first, so a missing template fails before the base image is read.
        BufferedImage coverImage = loadTemplateImage(coverImagePath);
        BufferedImage baseImage = loadImage(baseImagePath);
        validateParams(baseImage, targetHeight, targetWidth);
        BufferedImage processedBaseImage = processBaseImage(baseImage, targetHeight, targetWidth);
        BufferedImage compositeImage = mergeImages(coverImage, processedBaseImage, baseX, baseY);
        saveImage(compositeImage, savePath, format);
    }

    /**
     * 无模板图合成接口
     */
    public static void compositeNoCoverImage(String baseImagePath, String savePath,
                                           int baseX, int baseY, int targetHeight, int targetWidth,
                                           String format) throws IOException {
        // With no template, the canvas takes the processed base's own size;
        // mergeImagesNoCoverImage shows how baseX and baseY then shift the picture.
        BufferedImage baseImage = loadImage(baseImagePath);
        validateParams(baseImage, targetHeight, targetWidth);
        BufferedImage processedBaseImage = processBaseImage(baseImage, targetHeight, targetWidth);
        BufferedImage compositeImage = mergeImagesNoCoverImage(processedBaseImage, baseX, baseY);
        saveImage(compositeImage, savePath, format);
    }

    /**
     * 多图合成接口
     * baseImagesJson 每项包含 id、x、y、width、height（单位：毫米），
     * baseImagesMap 以 id 为键、底层图路径为值
     */
    public static void compositeMultiBaseImages(String coverImagePath, JSONArray baseImagesJson, Map<String, String> baseImagesMap,
                                               String savePath, String format) throws IOException {
        long startTime = System.currentTimeMillis();

        // 1. 加载模板图（只加载一次）
        BufferedImage coverImage = loadTemplateImage(coverImagePath);
        // The template size fixes the canvas, so base boxes reaching past it are clipped when
        // drawn.
        int canvasW = coverImage.getWidth();
        int canvasH = coverImage.getHeight();

        // 2. 验证JSON参数
        validateMultiBaseImagesJson(baseImagesJson);

        // 3. 预加载所有底层图像路径和参数
        int imageCount = baseImagesJson.size();
        // Each row holds pixel values converted at 360 DPI in the order x, y, width, height. Later
        // calls pass index 3 before index 2 because the helpers take height first.
        int[][] params = new int[imageCount][4]; // [x, y, width, height]
        String[] imagePaths = new String[imageCount];

        // An id absent from baseImagesMap leaves a null path. In the parallel branch that entry's
        // failure is logged and its slot stays empty; in the single-image branch the exception
        // reaches the caller.
        for (int i = 0; i < imageCount; i++) {
            JSONObject baseImageJson = baseImagesJson.getJSONObject(i);
            imagePaths[i] = baseImagesMap.get(baseImageJson.getString("id"));

            // 预计算参数
            params[i][0] = DpiUtil.mmToPixelByDpi(baseImageJson.getDouble("x"), 360).intValue();
            params[i][1] = DpiUtil.mmToPixelByDpi(baseImageJson.getDouble("y"), 360).intValue();
            params[i][2] = DpiUtil.mmToPixelByDpi(baseImageJson.getDouble("width"), 360).intValue();
            params[i][3] = DpiUtil.mmToPixelByDpi(baseImageJson.getDouble("height"), 360).intValue();
        }

        // 4. 并行处理底层图
        BufferedImage[] processedImages = new BufferedImage[imageCount];

        // With more than one entry, a failure only loses that one image. With exactly one entry,
        // any load or size error propagates, so such a job never saves a template over an empty
        // slot. The earlier validation guarantees at least one entry, so index 0 exists here.
        if (imageCount > 1) {
            // 多张图：并行处理，失败的图跳过
            CountDownLatch latch = new CountDownLatch(imageCount);
            for (int i = 0; i < imageCount; i++) {
                final int index = i;
                // Each task writes only its own slot of processedImages, so no locking is needed.
                // The latch's countDown/await pairing makes those writes visible to this thread
                // once await returns.
                executorService.submit(() -> {
                    try {
                        BufferedImage loadedImage = loadImage(imagePaths[index]);
                        validateParams(loadedImage, params[index][3], params[index][2]);
                        processedImages[index] = processBaseImage(loadedImage, params[index][3], params[index][2]);
                    } catch (Exception e) {
                        log.error("处理第{}张底层图失败: {}", index + 1, e.getMessage());
                    } finally {
                        // Counting down in finally lets await return even when a task throws.
                        latch.countDown();
                    }
                });
            }
            try {
                latch.await(); // 等待所有任务完成
            } catch (InterruptedException e) {
                // The interrupt flag is restored before converting to IOException; tasks already
                // submitted are not cancelled and keep running in the pool.
                Thread.currentThread().interrupt();
                throw new IOException(I18nMessageUtils.getMessage("error.image.process.interrupted"), e);
            }
        } else {
            // 单张图：直接处理
            BufferedImage baseImage = loadImage(imagePaths[0]);
            validateParams(baseImage, params[0][3], params[0][2]);
            processedImages[0] = processBaseImage(baseImage, params[0][3], params[0][2]);
        }

        // 5. 创建画布并单次合成
        BufferedImage compositeImage = new BufferedImage(canvasW, canvasH, BufferedImage.TYPE_INT_ARGB);
        // One Graphics2D draws every base and then the template, so the canvas is composed in a
        // single pass.
        Graphics2D g = createOptimizedGraphics(compositeImage);

        // 先绘制所有底层图
        for (int i = 0; i < imageCount; i++) {
            // Null slots are images whose task failed. They are skipped, leaving that area
            // transparent beneath the template.
            if (processedImages[i] != null) {
                g.drawImage(processedImages[i], params[i][0], params[i][1], null);
            }
        }

        // 最后绘制模板图（在底层图之上）
        g.drawImage(coverImage, 0, 0, canvasW, canvasH, null);
        g.dispose();

        // 6. 一次性保存
        saveImage(compositeImage, savePath, format);

        long endTime = System.currentTimeMillis();
        log.debug("多图合成完成，共{}张图，耗时{}ms", imageCount, (endTime - startTime));
    }

    /**
     * 带缓存的模板图加载方法
     * 解决模板图被频繁读取的问题
     */
    private static BufferedImage loadTemplateImage(String path) throws IOException {
        // Existence is checked before the cache, so a deleted template file fails even if a copy
        // is still cached.
        File file = new File(path);
        if (!file.exists()) {
            throw new FileNotFoundException(I18nMessageUtils.getMessage("error.template.image.not.found") + path);
        }

        // 尝试从缓存获取
        ImageCacheManager cacheManager = getImageCacheManager();
        // A null manager means no cache, so each call reads the file again.
        if (cacheManager != null) {
            BufferedImage cachedImage = cacheManager.getTemplateImage(path);
            if (cachedImage != null) {
                log.debug("使用缓存的模板图片: {}", path);
                return cachedImage;
            }
        }

        // 缓存未命中，直接加载
        BufferedImage image = loadImage(path);

        // 存入缓存
        if (cacheManager != null) {
            // The cached instance is the same object returned to this caller. In this class the
            // template is only drawn from, never painted on.
            cacheManager.putTemplateImage(path, image);
            log.debug("模板图片已缓存: {}", path);
        }

        return image;
    }

    /**
     * 获取图片缓存管理器
     */
    private static ImageCacheManager getImageCacheManager() {
        // Every caller in this class treats a null result as having no cache available.
        return SpringContextHolder.getBean(ImageCacheManager.class);
    }

    /**
     * 清理模板图缓存的公共方法
     * 如需手动清理缓存可调用此方法
     */
    public static void clearTemplateCache() {
        // Does nothing when no cache bean is available; the overload below removes just one path
        // the same way.
        ImageCacheManager cacheManager = getImageCacheManager();
        if (cacheManager != null) {
            cacheManager.clearTemplateCache();
        }
    }

    /**
     * 从缓存中移除特定模板图
     * @param path 模板图路径
     */
    public static void clearTemplateCache(String path) {
        ImageCacheManager cacheManager = getImageCacheManager();
        if (cacheManager != null) {
            cacheManager.removeTemplateImage(path);
        }
    }

    /**
     * 验证多图JSON参数
     */
    private static void validateMultiBaseImagesJson(JSONArray baseImagesJson) {
        // Rejecting null or empty arrays here lets the later code read index 0 unconditionally.
        if (baseImagesJson == null || baseImagesJson.isEmpty()) {
            throw new IllegalArgumentException(I18nMessageUtils.getMessage("error.multi.base.images.empty"));
        }

        for (int i = 0; i < baseImagesJson.size(); i++) {
            JSONObject jsonObj = baseImagesJson.getJSONObject(i);
            if (jsonObj == null) {
                // Entry numbers in messages are 1-based, matching the log in the worker tasks.
                throw new IllegalArgumentException(String.format(I18nMessageUtils.getMessage("error.base.image.null"), i+1));
            }

            // 验证必要参数
            if (!jsonObj.containsKey("x") || !jsonObj.containsKey("y") ||
                    !jsonObj.containsKey("width") || !jsonObj.containsKey("height")) {
                throw new IllegalArgumentException(String.format(I18nMessageUtils.getMessage("error.base.image.missing.fields"), i+1));
            }

            // 验证尺寸合理性
            int targetWidth = jsonObj.getIntValue("width");
            int targetHeight = jsonObj.getIntValue("height");
            if (targetWidth <= 0 || targetHeight <= 0) {
                throw new IllegalArgumentException(String.format(I18nMessageUtils.getMessage("error.base.image.invalid.size"), i+1));
            }
        }
    }

    /**
     * 基础工具方法
     */
    private static BufferedImage loadImage(String path) throws IOException {
        // Every image returned is TYPE_INT_ARGB, so cropAndScale and the merge steps receive one
        // pixel layout regardless of the file format.
        File file = new File(path);
        if (!file.exists()) {
            throw new FileNotFoundException(I18nMessageUtils.getMessage("error.image.not.found") + path);
        }

        BufferedImage image = ImageIO.read(file);
        // ImageIO.read returns null when no installed reader understands the file; that case is
        // turned into an IOException here.
        if (image == null) {
            throw new IOException(I18nMessageUtils.getMessage("error.image.read.failed") + path);
        }

        // 转换为ARGB类型
        return image.getType() == BufferedImage.TYPE_INT_ARGB ?
                image : convertToARGB(image);
    }

    /**
     * 将图像转换为ARGB类型
     */
    private static BufferedImage convertToARGB(BufferedImage src) {
        // Drawing the source onto a new ARGB image of the same size converts the pixel layout;
        // opaque sources end up with full alpha.
        BufferedImage dest = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);

        Graphics2D g = dest.createGraphics();
        try {
            // 设置高质量渲染提示
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

            // 使用drawImage进行颜色空间转换
            g.drawImage(src, 0, 0, null);
        } finally {
            // 确保资源被释放
            g.dispose();
        }

        return dest;
    }

    /**
     * A zero height would make origW/origH in processBaseImage divide by zero, and the target
     * checks likewise keep targetW/targetH finite and positive.
     */
    private static void validateParams(BufferedImage baseImg, int targetH, int targetW) {
        if (baseImg == null) {
            throw new IllegalArgumentException(I18nMessageUtils.getMessage("error.base.image.load.failed"));
        }
        if (targetH <= 0 || targetW <= 0) {
            throw new IllegalArgumentException(String.format(I18nMessageUtils.getMessage("error.target.size.invalid"), targetH, targetW));
        }
        if (baseImg.getHeight() == 0) {
            throw new IllegalArgumentException(I18nMessageUtils.getMessage("error.base.image.height.zero"));
        }
    }

    /**
     * 底层图处理：
     * 1. 按目标比例左右/上下居中裁剪
     * 2. 缩放到目标尺寸
     * 3. 校验最终尺寸
     */
    private static BufferedImage processBaseImage(BufferedImage baseImg, int targetH, int targetW) {
        // Example: a 4000x3000 photo into a 1000x1000 box gives targetRatio 1.0 and origRatio
        // 1.333. The wider branch then sets cropW = 3000 and cropX = 500, and the 3000x3000 center
        // is scaled down to 1000x1000.
        int origW = baseImg.getWidth();
        int origH = baseImg.getHeight();

        // 调试输出
        log.info("processBaseImage: 原图={}x{}, 目标={}x{}, 原图比例={:.3f}, 目标比例={:.3f}",
                origW, origH, targetW, targetH, 
                (double)origW/origH, (double)targetW/targetH);

        // 如果原图与目标尺寸一致，直接返回
        if (origW == targetW && origH == targetH) {
            log.info("图像已为目标尺寸，跳过缩放: {}x{}", targetW, targetH);
            // Returns the input instance itself, not a copy.
            return baseImg;
        }

        // 按比例居中裁剪
        double targetRatio = (double) targetW / targetH;
        double origRatio = (double) origW / origH;

        int cropW, cropH;
        int cropX, cropY;

        // Equal ratios fall to the else branch, where cropH rounds to origH and cropY is 0, so the
        // whole image is kept. Each branch rounds a value no larger than the original edge, so the
        // crop never runs past the image.
        if (origRatio > targetRatio) {
            // 原图更宽，裁剪左右两侧（居中）
            cropW = (int) Math.round(origH * targetRatio);
            cropH = origH;
            cropX = (origW - cropW) / 2;  // 左右居中
            cropY = 0;
            log.info("裁剪左右两侧: cropX={}, cropY={}, cropW={}, cropH={}", cropX, cropY, cropW, cropH);
        } else {
            // 原图更高，裁剪上下两侧（居中）
            cropH = (int) Math.round(origW / targetRatio);
            cropW = origW;
            cropX = 0;
            cropY = (origH - cropH) / 2;  // 上下居中
            log.info("裁剪上下两侧: cropX={}, cropY={}, cropW={}, cropH={}", cropX, cropY, cropW, cropH);
        }

        // 裁剪并缩放
        BufferedImage finalImage = cropAndScale(baseImg, cropX, cropY, cropW, cropH, targetW, targetH);

        // 验证最终尺寸
        if (finalImage.getWidth() != targetW || finalImage.getHeight() != targetH) {
            // Scaling ignores the source aspect ratio, so the result should match the target
            // exactly. Any size difference is rejected here rather than drawn at the wrong size.
            throw new IllegalArgumentException(String.format(I18nMessageUtils.getMessage("error.image.scale.size.mismatch"),
                    targetW, targetH, finalImage.getWidth(), finalImage.getHeight()));
        }

        return finalImage;
    }

    /**
     * 应用图片边距：设置界面的边距值，按打印机型号叠加默认边距
     */
    private static BufferedImage applyPhotoMargin(BufferedImage image) {
        // Any exception inside, including from the services, is logged and the unpadded image is
        // returned, so a margin problem never stops the save.
        try {

            // 获取 Spring 容器中的 SettingService 实例
            SettingService settingService = SpringContextHolder.getBean(SettingService.class);
            if (settingService == null) {
                log.warn("SettingService 未初始化，跳过边距处理");
                return image;
            }

            // 获取设置界面的边距值（单位：0.1毫米）
            int settingTop = settingService.getPhotoMarginTop();
            int settingRight = settingService.getPhotoMarginRight();
            int settingBottom = settingService.getPhotoMarginBottom();
            int settingLeft = settingService.getPhotoMarginLeft();

            // 获取打印机型号
            String printerName = settingService.getPrinterName();

            // 将设置值转换为 mm（原始值单位是 mm*10）
            double settingTopMM   = settingTop   / 10.0;
            double settingRightMM = settingRight / 10.0;
            double settingBottomMM = settingBottom / 10.0;
            double settingLeftMM   = settingLeft   / 10.0;

            // 初始化最终边距值
            double finalTopMM = settingTopMM;
            double finalRightMM = settingRightMM;
            double finalBottomMM = settingBottomMM;
            double finalLeftMM = settingLeftMM;

            // 如果设置了打印机名称，则叠加打印机默认边距
            if (printerName != null && !printerName.isEmpty()) {
                // Matching is case-insensitive and by substring, tried in the order U826, C617,
                // CY, so a name containing more than one key takes the first. Example: a setting
                // top of 15 plus a default top of 5 would give 1.5 + 0.5 = 2.0 mm for finalTopMM.
                String upperPrinterName = printerName.toUpperCase();

                if (upperPrinterName.contains("U826")) {
                    PrinterMargin defaultMargin = PrinterMarginConfig.getDefaultMargin(PrinterModel.U826);
                    finalTopMM += defaultMargin.getTop() / 10.0;
                    finalRightMM += defaultMargin.getRight() / 10.0;
                    finalBottomMM += defaultMargin.getBottom() / 10.0;
                    finalLeftMM += defaultMargin.getLeft() / 10.0;
                    log.info("检测到 U826 打印机，叠加默认边距: {}", defaultMargin);
                } else if (upperPrinterName.contains("C617")) {
                    PrinterMargin defaultMargin = PrinterMarginConfig.getDefaultMargin(PrinterModel.C617);
                    finalTopMM += defaultMargin.getTop() / 10.0;
                    finalRightMM += defaultMargin.getRight() / 10.0;
                    finalBottomMM += defaultMargin.getBottom() / 10.0;
                    finalLeftMM += defaultMargin.getLeft() / 10.0;
                    log.info("检测到 C617 打印机，叠加默认边距: {}", defaultMargin);
                } else if (upperPrinterName.contains("CY")) {
                    PrinterMargin defaultMargin = PrinterMarginConfig.getDefaultMargin(PrinterModel.CY);
                    finalTopMM += defaultMargin.getTop() / 10.0;
                    finalRightMM += defaultMargin.getRight() / 10.0;
                    finalBottomMM += defaultMargin.getBottom() / 10.0;
                    finalLeftMM += defaultMargin.getLeft() / 10.0;
                    log.info("检测到 CY 打印机，叠加默认边距: {}", defaultMargin);
                } else {
                    log.info("未知打印机型号: {}，使用设置界面的边距值", printerName);
                }
            } else {
                log.info("未设置打印机名称，使用设置界面的边距值");
            }

            // 转换为像素（每一边取自顺时针方向相邻的设置项）
            int marginTop = DpiUtil.mmToPixelByDpi(finalRightMM, 360).intValue();
            int marginRight = DpiUtil.mmToPixelByDpi(finalBottomMM, 360).intValue();
            int marginBottom = DpiUtil.mmToPixelByDpi(finalLeftMM, 360).intValue();
            int marginLeft = DpiUtil.mmToPixelByDpi(finalTopMM, 360).intValue();

            // 记录边距值来源
            log.info("最终应用的边距（像素）: 上={} (来自设置B), 右={} (来自设置C), 下={} (来自设置D), 左={} (来自设置A)",
                    marginTop, marginRight, marginBottom, marginLeft);

            // 边距均为0时不处理
            if (marginTop == 0 && marginRight == 0 && marginBottom == 0 && marginLeft == 0) {
                return image;
            }

            // 使用 ImageMarginService 进行边距处理
            ImageMarginService imageMarginService = SpringContextHolder.getBean(ImageMarginService.class);
            // The padded result replaces the image for encoding; its final size is decided by
            // ImageMarginService.
            return imageMarginService.addMarginToBufferedImage(image, marginTop, marginRight, marginBottom, marginLeft);

        } catch (Exception e) {
            log.warn("应用图片边距失败：{}", e.getMessage());
            return image;
        }
    }

    /**
     * 图像裁剪与缩放实现（使用Thumbnailator）
     */
    private static BufferedImage cropAndScale(BufferedImage src, int cropX, int cropY, int cropW, int cropH, int targetW, int targetH) {
        // 裁剪图像
        BufferedImage cropped = src.getSubimage(cropX, cropY, cropW, cropH);

        // 获取原图类型，确保缩放后类型一致
        int imageType = cropped.getType();
        // getSubimage shares pixel data with src instead of copying it, and nothing below writes
        // to it. Only TYPE_CUSTOM is replaced, with opaque TYPE_INT_RGB; images coming from
        // loadImage are ARGB and keep that type.
        if (imageType == BufferedImage.TYPE_CUSTOM || imageType == BufferedImage.TYPE_CUSTOM) {
            imageType = BufferedImage.TYPE_INT_RGB;
        }

        // 尝试使用Thumbnailator进行高质量缩放
        try {
            // 质量1.0表示最高质量
            BufferedImage scaled = Thumbnails.of(cropped)
                    .size(targetW, targetH)
                    .keepAspectRatio(false)
                    .outputQuality(1.0)
                    .asBufferedImage();

            // 确保缩放使用正确的图像类型
            if (scaled.getType() != imageType) {
                // keepAspectRatio(false) stretches to exactly targetW x targetH. When
                // Thumbnailator's output type differs from imageType, the pixels are redrawn into
                // a new image of that type.
                BufferedImage converted = new BufferedImage(targetW, targetH, imageType);
                Graphics2D g = converted.createGraphics();
                g.drawImage(scaled, 0, 0, null);
                g.dispose();
                return converted;
            }

            return scaled;
        } catch (IOException e) {
            // 如果Thumbnailator失败，回退到原生Java2D缩放
            log.warn("Thumbnailator 缩放失败，使用原生 Java2D 缩放: {}", e.getMessage());
            // Only an IOException from Thumbnailator triggers the fallback. Other exceptions reach
            // the caller, and in the parallel path they are logged as a failed image.
            return fallbackCropAndScale(cropped, targetW, targetH, imageType);
        }
    }

    /**
     * 备用的缩放方法（原生Java2D）
     */
    private static BufferedImage fallbackCropAndScale(BufferedImage cropped, int targetW, int targetH, int imageType) {
        // 创建目标图像（保持相同类型）
        BufferedImage dest = new BufferedImage(targetW, targetH, imageType);

        // One drawImage call with bicubic interpolation scales straight to the target size.
        Graphics2D g = createOptimizedGraphics(dest);

        // 绘制图像（直接缩放，无需多级处理）
        g.drawImage(cropped, 0, 0, targetW, targetH, null);
        g.dispose();

        return dest;
    }

    /**
     * 创建预配置高质量渲染参数的Graphics2D
     */
    private static Graphics2D createOptimizedGraphics(BufferedImage image) {
        // The caller owns the returned Graphics2D and must dispose it; each caller in this class
        // does so after drawing.
        Graphics2D g = image.createGraphics();

        // 图像质量相关设置
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

        // 抗锯齿设置
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

        // 线条渲染
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);

        return g;
    }

    /**
     * 底层图与模板图合成
     */
    private static BufferedImage mergeImages(BufferedImage coverImage,
                                             BufferedImage processedBase,
                                             int baseX,
                                             int baseY) {
        // The canvas is exactly the template's size. Drawing the template last lets its opaque
        // pixels cover the base while its transparent areas let the base show through, and base
        // pixels placed outside the canvas are dropped.
        int canvasW = coverImage.getWidth();
        int canvasH = coverImage.getHeight();

        BufferedImage composite = new BufferedImage(canvasW, canvasH,BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = createOptimizedGraphics(composite);

        // 先绘制底层图，再绘制模板图
        g.drawImage(processedBase, baseX, baseY, null);
        g.drawImage(coverImage, 0, 0, canvasW, canvasH, null);

        g.dispose();
        return composite;
    }

    /**
     * 无模板图合成
     */
    private static BufferedImage mergeImagesNoCoverImage(
            BufferedImage processedBase,
            int baseX,
            int baseY) {
        // The canvas equals the processed base size, so a nonzero offset shifts the image within a
        // canvas of the same size. For example, a 1000x1000 image at baseX 100 leaves a 100-pixel
        // transparent strip on the left and loses its rightmost 100 columns.
        int canvasW = processedBase.getWidth();
        int canvasH = processedBase.getHeight();

        BufferedImage composite = new BufferedImage(canvasW, canvasH,BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = createOptimizedGraphics(composite);

        // 直接绘制
        g.drawImage(processedBase, baseX, baseY, null);

        g.dispose();
        return composite;
    }

    /**
     * 保存图像
     * 1. 保存前应用图片边距
     * 2. JPG/JPEG 格式转为白色背景的RGB图像并以高质量编码
     */
    private static void saveImage(BufferedImage image, String path, String format) throws IOException {
        // Missing parent folders are created first. Margins are applied before any format
        // handling, so output from every entry point is padded.
        File saveFile = new File(path);
        File parentDir = saveFile.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }

        // 应用边距
        BufferedImage finalImage = applyPhotoMargin(image);

        // JPEG has no alpha channel, so the image is flattened onto white, and fully transparent
        // pixels, such as empty multi-image slots, come out white. Other format names are
        // upper-cased and passed to ImageIO.write with the ARGB image unchanged.
        if ("JPG".equalsIgnoreCase(format) || "JPEG".equalsIgnoreCase(format)) {
            // 将ARGB图像转换为RGB并确保白色背景
            BufferedImage rgbImage = new BufferedImage(
                    finalImage.getWidth(),
                    finalImage.getHeight(),
                    BufferedImage.TYPE_INT_RGB
            );

            Graphics2D g = rgbImage.createGraphics();
            try {
                // 配置渲染参数
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g.setRenderingHint(RenderingHints.KEY_RENDERING,
                        RenderingHints.VALUE_RENDER_QUALITY);
                g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
                        RenderingHints.VALUE_COLOR_RENDER_QUALITY);
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                        RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
                g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                        RenderingHints.VALUE_FRACTIONALMETRICS_ON);

                // 绘制白色背景
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, finalImage.getWidth(), finalImage.getHeight());

                // 设置混合模式
                g.setComposite(AlphaComposite.SrcOver);

                // 绘制处理后的图像
                g.drawImage(finalImage, 0, 0, null);
            } finally {
                g.dispose(); // 确保资源被及时释放
            }

            // JPEG编码参数
            ImageWriter writer = ImageIO.getImageWritersByFormatName("JPEG").next();
            ImageWriteParam param = writer.getDefaultWriteParam();

            // 设置高质量参数
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(0.98f); // 高压缩质量，尽量保持细节

            // The stream is closed by try-with-resources and the writer is disposed in finally,
            // even when writing fails.
            try (ImageOutputStream ios = ImageIO.createImageOutputStream(saveFile)) {
                writer.setOutput(ios);
                writer.write(null, new IIOImage(rgbImage, null, null), param);
            } finally {
                writer.dispose(); // 释放写入器资源
            }
        } else {
            // 其他格式使用默认保存方式
            ImageIO.write(finalImage, format.toUpperCase(), saveFile);
        }
    }
}

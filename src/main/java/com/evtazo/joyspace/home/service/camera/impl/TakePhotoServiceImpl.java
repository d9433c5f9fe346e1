/*
 * Spring service behind the camera photo screen. It loads the screen's FXML and crops captured
 * photos to a head region that getHeadCropInfo derives from the image size alone, either inline or
 * on the image-processing executor. It draws white outline mask images by snapshotting JavaFX
 * shapes. It resolves template preview images by id through templatePathCache (id to path) and
 * imageCacheManager (path to Image), so path resolution must always come before the image lookup.
 * Preloads run on the common pool, and a poller returns the newest file in the photo directory.
 */
package com.evtazo.joyspace.home.service.camera.impl;

import com.evtazo.joyspace.home.config.ImageCacheManager;
import com.evtazo.joyspace.home.config.ThreadPoolManager;
import com.evtazo.joyspace.home.config.util.AsyncDelayUtil;
import com.evtazo.joyspace.home.model.Constant;
import com.evtazo.joyspace.home.model.HeadCropInfo;
import com.evtazo.joyspace.home.service.SettingService;
import com.evtazo.joyspace.home.service.camera.TakePhotoService;
import com.evtazo.joyspace.home.service.camera.base.impl.JoySpaceJavafxBaseServiceImpl;
import com.evtazo.joyspace.home.util.PhotoScanUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javafx.scene.SnapshotParameters;
import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.image.WritablePixelFormat;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Line;
import javafx.scene.shape.MoveTo;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TakePhotoServiceImpl extends JoySpaceJavafxBaseServiceImpl implements TakePhotoService {
    private static final Logger log = LoggerFactory.getLogger(TakePhotoServiceImpl.class);
    private final int WIDTH = 400;
    private final int HEIGHT = 400;
    @Resource
    AsyncDelayUtil asyncDelayUtil;
    @Resource
    SettingService settingService;
    /**
     * Provides the image-processing executor for async crops and the common task queue for
     * template preloads.
     */
    @Resource
    ThreadPoolManager threadPoolManager;
    /**
     * Holds JavaFX Images keyed by file path; this class adds entries on a cache miss and removes
     * them only in the per-id clear.
     */
    @Resource
    ImageCacheManager imageCacheManager;
    // 模板图片路径缓存（避免每次都扫描目录）
    private final ConcurrentHashMap<Integer, String> templatePathCache = new ConcurrentHashMap<>();

    /**
     * Load failures are logged and not rethrown, so init returns normally even when the view could
     * not be built.
     */
    @Override
    public void init() {
        try {
            super.initJavafFxXml("/fxml/camera/takePhoto.fxml");
        } catch (Exception e) {
            log.error("Init take photo have a err:", e);
        }
    }

    /**
     * 按照文件夹去删除里面的文件
     *
     * @param fileDir 文件夹路径
     */
    @Override
    public void deleteFileByDir(File fileDir) {
        // Depth 1 lists the directory itself and its direct entries, and the isRegularFile filter
        // keeps only plain files, so subdirectories and their contents are left alone. A failure
        // on one file is logged and the loop moves on. A failure to list the directory, such as a
        // missing path, is caught by the outer handler.
        try {
            Files.walk(fileDir.toPath(), 1)
                    .filter(Files::isRegularFile)
                    .forEach(file -> {
                        try {
                            // Returns false when the file vanished between listing and deletion,
                            // which is only warned about.
                            boolean deleted = Files.deleteIfExists(file);
                            if (!deleted) {
                                log.warn("文件删除失败（可能已被删除或不存在）: {}", file);
                            }
                        } catch (IOException e) {
                            log.warn("文件删除失败（可能被其他程序占用）: {}, 原因: {}", file, e.getMessage());
                        }
                    });
        } catch (Exception e) {
            log.error("delete camera temp file error:", e);
        }
    }

    /**
     * 裁剪Image的快速实现
     * <p>
     * 直接访问像素数据，逐行复制
     *
     * @param source 源图像
     * @param x      裁剪起始位置的X坐标
     * @param y      裁剪起始位置的Y坐标
     * @param width  裁剪宽度
     * @param height 裁剪高度
     * @return 裁剪后的图像
     * @throws IllegalArgumentException 当裁剪区域超出源图像范围时
     */
    @Override
    public Image cropImageFast(Image source, double x, double y,
                               double width, double height) {
        // 获取源图像尺寸
        int imgWidth = (int) source.getWidth();
        int imgHeight = (int) source.getHeight();

        // 参数校验：检查裁剪区域是否有效
        if (x < 0 || y < 0 || width <= 0 || height <= 0 ||
                x + width > imgWidth || y + height > imgHeight) {
            // Bounds are checked on the double values before truncation, against the integer image
            // size.
            throw new IllegalArgumentException("裁剪区域超出源图像范围！");
        }

        // 转换为整数（像素操作需要）
        int startX = (int) x;
        // Casting truncates toward zero, so the integer region never grows past the validated one.
        // For example, x = 10.7 and width = 50.9 on a 62-pixel-wide image pass the check (61.6 ≤
        // 62), then become startX 10 and cropWidth 50, ending at 60.
        int startY = (int) y;
        int cropWidth = (int) width;
        int cropHeight = (int) height;

        // 创建目标图像
        WritableImage target = new WritableImage(cropWidth, cropHeight);

        // 获取像素读取器和写入器
        PixelReader sourcePixelReader = source.getPixelReader();
        // Reader and writer use the same IntArgb format, so each int moves unchanged, alpha
        // included. One buffer of cropWidth ints is reused for every row, and the scanline stride
        // equals cropWidth because each transfer covers exactly one row.
        PixelWriter pixelWriter = target.getPixelWriter();

        // 像素格式：ARGB (0xAARRGGBB)
        WritablePixelFormat<IntBuffer> pixelFormat =
                PixelFormat.getIntArgbInstance();

        // 创建缓冲区（一次复制一行）
        int[] buffer = new int[cropWidth];

        // 核心裁剪逻辑：逐行复制像素
        for (int y2 = 0; y2 < cropHeight; y2++) {
            // 从源图像读取一行像素到缓冲区
            sourcePixelReader.getPixels(
                    startX, startY + y2,  // 源起始位置
                    cropWidth, 1,          // 读取一行
                    pixelFormat,           // 像素格式
                    buffer,                // 目标缓冲区
                    0,                     // 缓冲区起始下标
                    cropWidth              // 行跨距
            );

            // 将缓冲区的一行像素写入目标图像
            pixelWriter.setPixels(
                    0, y2,                 // 目标起始位置
                    cropWidth, 1,          // 写入一行
                    pixelFormat,           // 像素格式
                    buffer,                // 源缓冲区
                    0,                     // 缓冲区起始下标
                    cropWidth              // 行跨距
            );
        }

        // The result is a fresh WritableImage holding copied pixels, not a view onto the source.
        return target;
    }

    /**
     * Synchronous variant of cropCameraImageAsync that signals nothing to the caller. Any failure
     * is logged and swallowed, including a file ImageIO cannot decode: read returns null, and the
     * exception that follows is caught like any other.
     */
    @Override
    public void cropCameraImageFast(String sourcePath, String outPutPath) {
        try {
            BufferedImage originalImage = ImageIO.read(new File(sourcePath));
            int imageSizeWidth = originalImage.getWidth();
            int imageSizeHeight = originalImage.getHeight();
            HeadCropInfo cropInfo = getHeadCropInfo(imageSizeWidth, imageSizeHeight);

            // Only the right and bottom edges are tested because getHeadCropInfo keeps startX ≥
            // 0.15 × width and clamps startY at 0. For 1920×1080 the right edge is 582 + 756 =
            // 1338 and the bottom is 1020.6, both inside.
            if (cropInfo.getX() + cropInfo.getWidth() > imageSizeWidth ||
                    cropInfo.getY() + cropInfo.getHeight() > imageSizeHeight) {
                throw new IllegalArgumentException("裁切区域超出原图范围！");
            }

            // Coordinates are truncated, so a height of 1020.6 becomes 1020. getSubimage shares
            // the original raster rather than copying it, which is harmless here because only the
            // JPEG write reads it.
            BufferedImage croppedImage = originalImage.getSubimage(
                    (int) cropInfo.getX(),
                    (int) cropInfo.getY(),
                    (int) cropInfo.getWidth(),
                    (int) cropInfo.getHeight()
            );

            ImageIO.write(croppedImage, "jpg", new File(outPutPath));
        } catch (Exception e) {
            log.error("CropImage have a err:", e);
        }
    }

    /**
     * 异步裁剪图片
     * <p>
     * 使用线程池执行耗时的图片裁剪操作，避免阻塞UI线程
     *
     * @param sourcePath 源图片路径
     * @param outputPath 输出图片路径
     * @return CompletableFuture<String> 异步任务，完成后返回输出路径
     */
    @Override
    public CompletableFuture<String> cropCameraImageAsync(String sourcePath, String outputPath) {
        // Runs on the image-processing executor. The future completes with outputPath, or
        // completes exceptionally with the RuntimeException thrown in the catch.
        return CompletableFuture.supplyAsync(() -> {
            try {
                long startTime = System.currentTimeMillis();

                // 读取原图
                BufferedImage originalImage = ImageIO.read(new File(sourcePath));
                // ImageIO.read returns null when no reader accepts the file; this turns that into
                // a descriptive failure instead of a later null dereference.
                if (originalImage == null) {
                    throw new IOException("无法读取图片: " + sourcePath);
                }

                int imageSizeWidth = originalImage.getWidth();
                int imageSizeHeight = originalImage.getHeight();

                // 获取裁剪信息
                HeadCropInfo cropInfo = getHeadCropInfo(imageSizeWidth, imageSizeHeight);

                // 验证裁剪区域是否在原图范围内
                if (cropInfo.getX() + cropInfo.getWidth() > imageSizeWidth ||
                        cropInfo.getY() + cropInfo.getHeight() > imageSizeHeight) {
                    throw new IllegalArgumentException("裁切区域超出原图范围！");
                }

                // 裁剪图片
                BufferedImage croppedImage = originalImage.getSubimage(
                        (int) cropInfo.getX(),
                        (int) cropInfo.getY(),
                        (int) cropInfo.getWidth(),
                        (int) cropInfo.getHeight()
                );

                // 保存裁剪后的图片
                ImageIO.write(croppedImage, "jpg", new File(outputPath));

                long duration = System.currentTimeMillis() - startTime;
                log.debug("异步裁剪图片完成，耗时{}ms: {}", duration, outputPath);

                return outputPath;
            } catch (Exception e) {
                log.error("异步裁剪图片失败: {} -> {}", sourcePath, outputPath, e);
                // Rethrowing is what fails the future; returning here would report success with no
                // file written.
                throw new RuntimeException("裁剪图片失败", e);
            }
        }, threadPoolManager.imageProcessingExecutor());
    }

    /**
     * 创建人体蒙版图片
     *
     * @param width  -图片宽度 pixel
     * @param height -图片高度 pixel
     */
    @Override
    public Image getPeopleMaskImage(int width, int height) {
        // Callers always get the outline with a neck; createUpperBodyImage is not used here.
        return createIDPhotoUpperBodyWithNeck(width, height);
    }

    // 最简单的上半身虚线图
    public Image createUpperBodyImage(int width, int height) {
        // Draws the shapes on an off-screen Pane and snapshots it. Node.snapshot must run on the
        // JavaFX application thread, so both mask builders must be called there.
        Pane pane = new Pane();
        pane.setPrefSize(width, height);

        // 头部
        double headSize = Math.min(width, height) * 0.6;
        // For 400×400: headSize 240, headHeight 288 and headY 160, so the ellipse spans y 16 to
        // 304.
        double headHeight = headSize * 1.2;
        double headY = height * 0.4;

        Ellipse head = new Ellipse(width / 2, headY, headSize / 2, headHeight / 2);
        head.setFill(Color.TRANSPARENT);
        head.setStroke(Color.WHITE);
        head.setStrokeWidth(2);

        // 肩膀
        double shoulderWidth = headSize * 1.5;
        // The shoulder line sits a fixed 20 pixels below the head; at 400×400 that is 160 + 144 +
        // 20 = 324.
        double shoulderY = headY + headHeight / 2 + 20;

        // Arc angles 0 to 180 draw only the upper half; its vertical radius is a fixed 15 pixels
        // whatever the image size.
        Arc shoulders = new Arc(width / 2, shoulderY, shoulderWidth / 2, 15, 0, 180);
        shoulders.setType(ArcType.OPEN);
        shoulders.setFill(Color.TRANSPARENT);
        shoulders.setStroke(Color.WHITE);
        shoulders.setStrokeWidth(2);

        // 中心线
        Line horizontalLine = new Line(0, headY, width, headY);
        horizontalLine.setStroke(Color.WHITE);
        horizontalLine.setStrokeWidth(1);
        // Dash pattern of 5 pixels on, 5 off.
        horizontalLine.getStrokeDashArray().addAll(5.0, 5.0);

        Line verticalLine = new Line(width / 2, 0, width / 2, height);
        verticalLine.setStroke(Color.WHITE);
        verticalLine.setStrokeWidth(1);
        verticalLine.getStrokeDashArray().addAll(5.0, 5.0);

        // The guide lines are added first, so the head and shoulders paint over them where they
        // cross.
        pane.getChildren().addAll(horizontalLine, verticalLine, head, shoulders);

        SnapshotParameters params = new SnapshotParameters();
        // The transparent fill leaves every pixel except the strokes clear, so the mask can be
        // laid over a camera frame.
        params.setFill(javafx.scene.paint.Color.TRANSPARENT);
        return pane.snapshot(params, new WritableImage(width, height));
    }

    // 证件照上半身虚线图
    public Image createIDPhotoUpperBodyWithNeck(int width, int height) {
        // Builds one continuous outline from shoulders, neck and head. All sizes scale from the
        // smaller image side except the fixed offsets of 3, 5, 10, 20 and 100 pixels.
        Pane pane = new Pane();
        pane.setPrefSize(width, height);

        // 头部参数
        double headSize = Math.min(width, height) * 0.6;
        double headHeight = headSize * 1.15;
        double headX = width / 2.0;
        // For 400×400: headSize 240, headHeight 276, headX 200, headY 160.
        double headY = height * 0.4;

        // 颈部参数
        double neckWidth = headSize * 0.3;
        double neckHeight = headHeight * 0.18;
        double neckY = headY + headHeight / 2;
        // For 400×400: neckWidth 72, neckHeight 49.68, neckY 298, neckBottomY 347.68.
        double neckBottomY = neckY + neckHeight;

        // 肩膀参数
        double shoulderWidth = headSize * 1.6;
        // For 400×400: shoulderWidth 384 and shoulderY 367.68. The outline starts and ends 100
        // pixels lower, at (8, 467.68), so its flat bottom falls outside the 400-pixel snapshot
        // and is clipped away.
        double shoulderY = neckBottomY + 20;

        // 创建路径对象
        javafx.scene.shape.Path upperBodyPath = new javafx.scene.shape.Path();

        // 从左肩开始，顺时针绘制整个轮廓

        // 1. 左肩 - 圆弧开始
        upperBodyPath.getElements().add(
                new MoveTo(headX - shoulderWidth / 2, shoulderY + 100) // 左、下
        );

        // 2. 左肩 - 圆弧中间部分
        upperBodyPath.getElements().add(
                new CubicCurveTo(
                        headX - shoulderWidth / 3, shoulderY - 10,      // 控制点1
                        headX - neckWidth / 2 - 5, neckBottomY - 5,    // 控制点2
                        headX - neckWidth / 2, neckBottomY              // 颈部底部左
                )
        );

        // 3. 颈部左侧 - 平滑曲线
        upperBodyPath.getElements().add(
                new CubicCurveTo(
                        headX - neckWidth / 2 - 3, neckBottomY - neckHeight / 2, // 控制点1
                        headX - headSize * 0.4, neckY,                   // 控制点2
                        headX - headSize / 2, headY + headHeight * 0.15 // 头部左侧
                )
        );

        // 4. 头部左侧 - 圆弧
        upperBodyPath.getElements().add(
                new CubicCurveTo(
                        headX - headSize / 2, headY - headHeight * 0.3,  // 控制点1
                        headX - headSize * 0.2, headY - headHeight / 2, // 控制点2
                        headX, headY - headHeight / 2                    // 头顶
                )
        );

        // 5. 头部右侧 - 圆弧
        upperBodyPath.getElements().add(
                new CubicCurveTo(
                        headX + headSize * 0.2, headY - headHeight / 2, // 控制点1
                        headX + headSize / 2, headY - headHeight * 0.3,  // 控制点2
                        headX + headSize / 2, headY + headHeight * 0.15 // 头部右侧
                )
        );

        // 6. 颈部右侧 - 平滑曲线
        upperBodyPath.getElements().add(
                new CubicCurveTo(
                        headX + headSize * 0.4, neckY,                    // 控制点1
                        headX + neckWidth / 2 + 3, neckBottomY - neckHeight / 2, // 控制点2
                        headX + neckWidth / 2, neckBottomY               // 颈部底部右
                )
        );

        // 7. 右肩 - 圆弧开始
        upperBodyPath.getElements().add(
                new CubicCurveTo(
                        headX + neckWidth / 2 + 5, neckBottomY - 5,    // 控制点1
                        headX + shoulderWidth / 3, shoulderY - 10,      // 控制点2
                        headX + shoulderWidth / 2, shoulderY + 100     // 右肩
                )
        );

        // 8. 右肩 - 圆弧结束，回到起点
        upperBodyPath.getElements().add(
                new CubicCurveTo(
                        headX + shoulderWidth / 4, shoulderY + 100, // 控制点1
                        headX - shoulderWidth / 4, shoulderY + 100, // 控制点2
                        headX - shoulderWidth / 2, shoulderY + 100  // 回到左肩
                )
        );

        // 设置路径样式（只有轮廓）
        upperBodyPath.setFill(Color.TRANSPARENT);
        // The eight cubic segments run from the left shoulder up the left neck, over two head
        // halves that meet at the top (y 22 at 400×400), down the right neck to the right
        // shoulder, then along a flat bottom back to the start point. The path therefore closes
        // without a ClosePath, and the transparent fill leaves only the 2-pixel white stroke.
        upperBodyPath.setStroke(Color.WHITE);
        upperBodyPath.setStrokeWidth(2);
        pane.getChildren().add(upperBodyPath);

        SnapshotParameters params = new SnapshotParameters();
        params.setFill(Color.TRANSPARENT);
        return pane.snapshot(params, new WritableImage(width, height));
    }

    /**
     * 计算裁切参数（面部裁切）
     *
     * @param imageWidth  原始照片宽度
     * @param imageHeight 原始照片高度
     * @return 包含裁切起点、裁切尺寸及原图尺寸的对象
     */
    @Override
    public HeadCropInfo getHeadCropInfo(int imageWidth, int imageHeight) {

        // 1. 确定头部区域在图像中的大致位置（完全基于图像尺寸）
        // 假设头部在图像中上部，水平居中
        double headWidth = Math.min(imageWidth, imageHeight) * 0.7;   // 头部宽度
        // Both head dimensions come only from image size, with no face detection. For 1920×1080:
        // width 756, height 1020.6.
        double headHeight = headWidth * 1.35;                             // 头部高度（约1.35倍宽度）

        // 头部中心位置（居中偏上）
        double headCenterX = imageWidth / 2.0;
        double headCenterY = imageHeight * 0.40;  // 图像高度的40%

        // 2. 计算裁切区域（头部区域）
        double startX = headCenterX - headWidth / 2;
        // Only the top is clamped; for 1920×1080, 432 − 510.3 is negative, so startY becomes 0
        // while startX is 960 − 378 = 582. The original width and height travel in the result as
        // well.
        double startY = Math.max(0, headCenterY - headHeight / 2);
        return new HeadCropInfo(
                startX,
                startY,
                headWidth,
                headHeight,
                imageWidth,
                imageHeight
        );
    }

    // ========== 模板图片缓存方法 ==========

    /**
     * 获取模板图片（带缓存）
     * 第一次会扫描目录并缓存路径，之后直接从图片缓存获取
     *
     * @param templateId 模板图片ID
     * @return Image对象，如果模板图片不存在返回null
     */
    @Override
    public Image getTemplateImage(int templateId) {
        // An empty string, not null, signals a missing template, which is why isEmpty is the
        // check.
        String templatePath = getTemplateImagePath(templateId);

        if (templatePath.isEmpty()) {
            log.warn("未找到模板图片: templateId={}", templateId);
            return null;
        }

        // 从 JavaFX Image 缓存获取
        Image cachedImage = imageCacheManager.getFxImage(templatePath);
        if (cachedImage != null) {
            log.debug("使用缓存的模板图片: templateId={}", templateId);
            return cachedImage;
        }

        // 缓存未命中，加载并缓存图片
        try {
            // The Image(InputStream) constructor decodes synchronously, so closing the stream
            // afterwards is safe. If two threads miss the cache together, both load the image and
            // the later put replaces the earlier one.
            try (InputStream is = Files.newInputStream(Paths.get(templatePath))) {
                Image image = new Image(is);
                imageCacheManager.putFxImage(templatePath, image);
                log.debug("模板图片已缓存: templateId={}", templateId);
                return image;
            }
        } catch (Exception e) {
            // A load failure returns null, the same result callers get for a missing template.
            log.error("加载模板图片失败: templateId={}", templateId, e);
            return null;
        }
    }

    /**
     * 清理模板图片缓存
     */
    @Override
    public void clearTemplateImageCache() {
        // Only the id-to-path map is emptied; Images already in imageCacheManager stay, so later
        // calls rescan the directory but can still hit the image cache.
        templatePathCache.clear();
        imageCacheManager.printStats();
        log.info("模板图片缓存已清空");
    }

    /**
     * 清理指定模板图片缓存
     */
    @Override
    public void clearTemplateImageCache(int templateId) {
        // The image entry is removed only when its path was in the map. A path resolved through
        // the session fallback is never stored there, so its image stays cached.
        String path = templatePathCache.remove(templateId);
        if (path != null) {
            imageCacheManager.removeFxImage(path);
        }
        log.debug("模板图片缓存已清除: templateId={}", templateId);
    }

    // ========== 模板图片异步预加载方法 ==========

    /**
     * 异步预加载模板图片
     * 同步查询模板路径，在后台线程执行图片加载，避免阻塞UI线程
     *
     * @param templateId 模板图片ID
     */
    @Override
    public void preloadTemplateImage(int templateId) {
        // 1. 先同步查询模板路径
        String templatePath = getTemplateImagePath(templateId);
        if (templatePath.isEmpty()) {
            log.warn("未找到模板图片路径，跳过预加载: templateId={}", templateId);
            return;
        }

        // Checked on the caller's thread so cached templates cost no task submission.
        if (imageCacheManager.containsFxImage(templatePath)) {
            log.debug("模板图片已缓存，跳过预加载: templateId={}", templateId);
            return;
        }

        // The check and the load are not atomic. The task goes through getTemplateImage, which
        // looks in the cache again, so a concurrent earlier load is picked up rather than
        // repeated, unless both miss at once.
        threadPoolManager.submitCommonTask(() -> {
            try {
                long startTime = System.currentTimeMillis();
                Image image = getTemplateImage(templateId);
                long duration = System.currentTimeMillis() - startTime;

                if (image != null) {
                    log.info("模板图片预加载完成: templateId={}, 耗时{}ms", templateId, duration);
                } else {
                    log.warn("模板图片预加载失败: templateId={}", templateId);
                }
            } catch (Exception e) {
                log.error("预加载模板图片异常: templateId={}", templateId, e);
            }
        });
    }

    /**
     * 批量异步预加载模板图片
     *
     * @param templateIds 模板图片ID列表
     */
    @Override
    public void preloadTemplateImages(List<Integer> templateIds) {
        // Null or empty input does nothing.
        if (templateIds == null || templateIds.isEmpty()) {
            return;
        }

        log.info("开始批量预加载模板图片，数量: {}", templateIds.size());

        // 1. 先同步确定哪些模板需要加载
        List<Integer> needLoadIds = templateIds.stream()
                .filter(id -> {
                    // Path resolution runs on the caller's thread for every id and may scan the
                    // template directory once per id not yet in the path cache.
                    String path = getTemplateImagePath(id);
                    return !path.isEmpty() && !imageCacheManager.containsFxImage(path);
                })
                .collect(Collectors.toList());

        if (needLoadIds.isEmpty()) {
            log.debug("所有模板图片已缓存，跳过预加载");
            return;
        }

        // One task per id; duplicate ids in the input each get their own task.
        for (Integer templateId : needLoadIds) {
            threadPoolManager.submitCommonTask(() -> {
                try {
                    Image image = getTemplateImage(templateId);
                    if (image != null) {
                        log.debug("模板图片预加载完成: templateId={}", templateId);
                    }
                } catch (Exception e) {
                    // Only the id is logged here; the exception itself is dropped.
                    log.warn("预加载模板图片失败: templateId={}", templateId);
                }
            });
        }
    }

    /**
     * 获取模板图片路径（带路径缓存）
     * 使用路径缓存避免重复扫描目录
     *
     * @param templateId 模板图片ID
     * @return 图片路径
     */
    @Override
    public String getTemplateImagePath(int templateId) {
        // 1. 从路径缓存获取
        String cachedPath = templatePathCache.get(templateId);
        // A cached path is rechecked on disk at every call; a deleted file evicts the entry and
        // the lookup falls through to a fresh scan.
        if (cachedPath != null && !cachedPath.isEmpty()) {
            // 验证文件是否存在
            if (Files.exists(Paths.get(cachedPath))) {
                return cachedPath;
            } else {
                // 文件不存在，清除缓存
                templatePathCache.remove(templateId);
            }
        }

        // 2. 扫描目录查找
        try {
            // The match key is the id followed by an underscore, e.g. 12 gives "12_"; the first
            // result is cached and returned.
            List<String> templateMap = PhotoScanUtil.scanUniquePhoto(
                    settingService.getWorkingDir() + "/Templates/preview",
                    templateId + "_", true);

            if (!templateMap.isEmpty()) {
                String path = templateMap.get(0);
                templatePathCache.put(templateId, path);
                return path;
            }

            // 3. 从会话中获取
            String serverUrl = settingService.getServerUrl().replace("http:", "https:");
            // Fallback: the path comes from the session's current template URL, not from
            // templateId, so it is not cached under templateId.
            String imagePath = settingService.getWorkingDir() + Constant.session.getCurrentTemplateImageUrl()
                    .replace(serverUrl + "/assets/template", "/Templates");

            File file = new File(imagePath);
            // A fallback path that is not on disk becomes "", so callers treat it as a missing
            // template.
            if (!file.exists()) {
                return "";
            }

            return imagePath;
        } catch (Exception e) {
            // Any failure, such as a missing session template URL, also yields "".
            log.error("获取模板图片路径失败: templateId={}", templateId, e);
            return "";
        }
    }

    /**
     * 异步等待新照片文件生成
     * <p>
     * 轮询查找照片目录中的最新文件，避免阻塞UI线程
     *
     * @param takePhotoDir 照片目录
     * @param maxRetry     最大轮询次数
     * @return CompletableFuture<Path> 异步任务，完成后返回新照片路径
     */
    @Override
    public CompletableFuture<Path> waitForNewPhotoFile(File takePhotoDir, int maxRetry) {
        // The probe is findPhotoFile, the stop condition is nonNull, and the two numeric arguments
        // are 1000L and maxRetry × 1500L, e.g. 15000L for maxRetry 10. Any regular file satisfies
        // the condition, so the result is a new photo only if the directory held no files
        // beforehand, which deleteFileByDir can ensure.
        return asyncDelayUtil.pollUntil(
                () -> findPhotoFile(takePhotoDir),
                Objects::nonNull,
                1000L,
                maxRetry * 1500L
        );
    }

    /**
     * Picks the file with the latest modification time among direct entries. A file whose time
     * cannot be read counts as epoch 0, so it loses to every readable one. An empty directory
     * yields null, which keeps polling. A listing IOException escapes as a RuntimeException to the
     * poller.
     */
    private Path findPhotoFile(File takePhotoDir) {
        try {
            return Files.walk(takePhotoDir.toPath(), 1)
                    .filter(Files::isRegularFile)
                    .max(Comparator.comparing(file -> {
                        try {
                            return Files.getLastModifiedTime(file);
                        } catch (IOException e) {
                            return FileTime.fromMillis(0);
                        }
                    }))
                    .orElse(null);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @PreDestroy
    public void destroy() {
        // Runs at container shutdown; it empties the path map and logs the image cache statistics.
        clearTemplateImageCache();
        log.info("TakePhotoService 资源已释放");
    }
}

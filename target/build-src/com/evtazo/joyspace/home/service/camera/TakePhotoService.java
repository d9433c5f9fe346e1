package com.evtazo.joyspace.home.service.camera;

import com.evtazo.joyspace.home.model.HeadCropInfo;
import com.evtazo.joyspace.home.service.camera.base.JoySpaceJavafxBaseService;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.scene.image.Image;

/**
 * Cropping has a synchronous form and a CompletableFuture form. cropCameraImageAsync completes
 * with the target path, and waitForNewPhotoFile completes with the new file's Path. That timeout
 * is an int in milliseconds, so at most Integer.MAX_VALUE, about 24.8 days. Template images can be
 * preloaded into a cache and cleared from it, for one id or for all.
 */
public interface TakePhotoService extends JoySpaceJavafxBaseService {

    void init();

    void deleteFileByDir(File dir);

    /**
     * 获取人像蒙板图片
     *
     * @param width  蒙板宽度
     * @param height 蒙板高度
     * @return 人像蒙板Image对象
     */
    Image getPeopleMaskImage(int width, int height);

    /**
     * 获取头部裁剪信息
     * @param galleryWidth 画廊宽度
     * @param galleryHeight 画廊高度
     * @return 头部裁剪信息
     */
    HeadCropInfo getHeadCropInfo(int galleryWidth, int galleryHeight);

    /**
     * 快速裁剪图片
     *
     * @param sourceImage  源图片
     * @param x            裁剪区域X坐标
     * @param y            裁剪区域Y坐标
     * @param croppedWidth 裁剪宽度
     * @param croppedHeight 裁剪高度
     * @return 裁剪后的Image对象
     */
    Image cropImageFast(Image sourceImage, double x, double y, double croppedWidth, double croppedHeight);

    /**
     * 快速裁剪相机图片
     *
     * @param imageSourcePath 源文件路径
     * @param deletePath      目标文件路径
     */
    void cropCameraImageFast(String imageSourcePath, String deletePath);

    /**
     * 异步裁剪相机图片（CompletableFuture版本）
     *
     * @param imageSourcePath 源文件路径
     * @param deletePath      目标文件路径
     * @return CompletableFuture，完成时返回目标文件路径
     */
    CompletableFuture<String> cropCameraImageAsync(String imageSourcePath, String deletePath);

    /**
     * 获取模板图片
     *
     * @param templateId 模板ID
     * @return 模板图片Image对象
     */
    Image getTemplateImage(int templateId);

    /**
     * 获取模板图片路径
     *
     * @param templateId 模板ID
     * @return 模板图片路径字符串
     */
    String getTemplateImagePath(int templateId);

    /**
     * 等待新照片文件创建
     * 使用CompletableFuture异步等待新创建的图片文件
     *
     * @param fileDirectory   文件目录
     * @param timeoutMillis   超时时间（毫秒）
     * @return CompletableFuture，完成时返回新文件的Path
     */
    CompletableFuture<Path> waitForNewPhotoFile(File fileDirectory, int timeoutMillis);

    /**
     * 预加载模板图片到缓存
     *
     * @param templateId 模板ID
     */
    void preloadTemplateImage(int templateId);

    /**
     * 预加载多个模板图片到缓存
     *
     * @param templateIds 模板ID列表
     */
    void preloadTemplateImages(java.util.List<Integer> templateIds);

    /**
     * 清除模板图片缓存
     */
    void clearTemplateImageCache();

    /**
     * 清除指定模板的图片缓存
     *
     * @param templateId 模板ID
     */
    void clearTemplateImageCache(int templateId);

}

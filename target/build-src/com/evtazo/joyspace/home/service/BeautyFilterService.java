package com.evtazo.joyspace.home.service;

import javafx.scene.image.Image;

import org.bytedeco.opencv.opencv_core.Mat;

/**
 * 美颜滤镜服务接口
 * 提供图像的美颜处理功能
 */
public interface BeautyFilterService {
    
    /**
     * 美颜参数
     */
    class BeautyParams {
        /**
         * These starting values are exactly what isDefault treats as no change.
         */
        public int smoothing = 0;      // 磨皮强度
        public int whitening = 0;      // 美白强度
        public int brightness = 0;     // 亮度调节
        public float contrast = 1.0f;  // 对比度
        public int sharpen = 0;        // 锐化强度
        public float saturation = 1.0f; // 饱和度
        
        /**
         * 检查是否所有参数都为默认值
         * @return true 如果所有参数都是默认值
         */
        public boolean isDefault() {
            // Floats are compared exactly, so a contrast of 1.0001f already counts as non-default.
            return smoothing == 0 && whitening == 0 && brightness == 0 &&
                   contrast == 1.0f && sharpen == 0 && saturation == 1.0f;
        }
    }
    
    /**
     * 应用美颜效果
     * 
     * @param src 源图像（OpenCV Mat格式）
     * @param params 美颜参数
     * @return 处理后的图像（OpenCV Mat格式）
     */
    Mat applyBeauty(Mat src, BeautyParams params);
    
    /**
     * 应用美颜效果（便捷方法，自动检查默认参数）
     * 如果所有参数都是默认值，直接返回原图，避免不必要的处理
     * 
     * @param src 源图像（OpenCV Mat，可为null）
     * @param params 美颜参数（可为null，null时返回原图）
     * @param service BeautyFilterService 实例，用于调用 applyBeauty
     * @return 处理后的图像（如果参数为默认值，返回原图的克隆；否则返回处理后的图像）
     */
    static Mat applyBeauty(Mat src, BeautyParams params, BeautyFilterService service) {
        // With null or default params the source is cloned, so the caller always gets a separate
        // Mat it can release independently; a null src returns null. Otherwise service must be
        // non-null, and src is passed through unchecked.
        if (params == null || params.isDefault()) {
            return src != null ? src.clone() : null;
        }
        return service.applyBeauty(src, params);
    }
    
    /**
     * 将 JavaFX Image 转换为 OpenCV Mat
     * 
     * @param image JavaFX Image
     * @return OpenCV Mat
     */
    Mat imageToMat(Image image);
    
    /**
     * 将 OpenCV Mat 转换为 JavaFX Image
     * 
     * @param mat OpenCV Mat
     * @return JavaFX Image
     */
    Image matToImage(Mat mat);

    /**
     * Writes the converted image to filePath and may throw on failure.
     */
    void matToImage(Mat mat, String filePath) throws Exception;
}

package com.evtazo.joyspace.home.service.impl;

import com.evtazo.joyspace.home.service.BeautyFilterService;

import java.awt.image.BufferedImage;
import java.io.File;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;

import javax.imageio.ImageIO;

import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.MatVector;
import org.bytedeco.opencv.opencv_core.Size;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class BeautyFilterServiceImpl implements BeautyFilterService {

    private static final Logger log = LoggerFactory.getLogger(BeautyFilterServiceImpl.class);

    @Override
    public Mat applyBeauty(Mat src, BeautyParams params) {
        if (src == null || src.empty()) {
            return null;
        }

        Mat result = src.clone();

        if (params.smoothing > 0) {
            Mat temp = applySmoothing(result, params.smoothing);
            result.close();
            result = temp;
        }

        if (params.whitening > 0) {
            Mat temp = applyWhitening(result, params.whitening);
            result.close();
            result = temp;
        }

        if (params.brightness != 0 || params.contrast != 1.0f) {
            Mat temp = adjustBrightnessContrast(result, params.brightness, params.contrast);
            result.close();
            result = temp;
        }

        if (params.saturation != 1.0f) {
            Mat temp = adjustSaturation(result, params.saturation);
            result.close();
            result = temp;
        }

        if (params.sharpen > 0) {
            Mat temp = applySharpen(result, params.sharpen);
            result.close();
            result = temp;
        }

        return result;
    }

    private Mat applySmoothing(Mat src, int strength) {
        Mat result = src.clone();
        int d = 5 + (strength * 9 / 100);
        double sigmaColor = 50 + strength * 0.75;
        double sigmaSpace = 50 + strength * 0.75;
        opencv_imgproc.bilateralFilter(src, result, d, sigmaColor, sigmaSpace);
        return result;
    }

    private Mat applyWhitening(Mat src, int strength) {
        Mat result = src.clone();
        double alpha = 1.0 + strength * 0.0015;
        double beta = strength * 0.3;
        opencv_core.convertScaleAbs(src, result, alpha, beta);
        return result;
    }

    private Mat adjustBrightnessContrast(Mat src, int brightness, float contrast) {
        Mat result = src.clone();
        double alpha = contrast;
        double beta = brightness;
        opencv_core.convertScaleAbs(src, result, alpha, beta);
        return result;
    }

    private Mat adjustSaturation(Mat src, float saturation) {
        Mat result = new Mat();
        Mat hsv = new Mat();
        MatVector channels = new MatVector(3);

        try {
            opencv_imgproc.cvtColor(src, hsv, opencv_imgproc.COLOR_BGR2HSV);
            opencv_core.split(hsv, channels);

            Mat sChannel = channels.get(1);
            Mat sAdjusted = new Mat();
            opencv_core.convertScaleAbs(sChannel, sAdjusted, saturation, 0);
            channels.put(1, sAdjusted);

            opencv_core.merge(channels, hsv);
            opencv_imgproc.cvtColor(hsv, result, opencv_imgproc.COLOR_HSV2BGR);

            sChannel.close();
            sAdjusted.close();
        } finally {
            channels.close();
            hsv.close();
        }

        return result;
    }

    private Mat applySharpen(Mat src, int strength) {
        Mat result = src.clone();
        Mat blurred = new Mat();
        opencv_imgproc.GaussianBlur(src, blurred, new Size(5, 5), 1.5);
        double amount = 0.3 + strength * 0.007;
        Mat diff = new Mat();
        opencv_core.subtract(src, blurred, diff);
        Mat scaled = new Mat();
        opencv_core.convertScaleAbs(diff, scaled, amount, 0);
        opencv_core.add(src, scaled, result);
        blurred.close();
        diff.close();
        scaled.close();
        return result;
    }

    @Override
    public Mat imageToMat(Image image) {
        if (image == null || image.isError()) {
            log.warn("Image is null or has error");
            return null;
        }

        int width = (int) image.getWidth();
        int height = (int) image.getHeight();

        if (width <= 0 || height <= 0) {
            log.warn("Invalid image dimensions: {}x{}", width, height);
            return null;
        }

        PixelReader pixelReader = image.getPixelReader();
        if (pixelReader == null) {
            log.warn("PixelReader is null");
            return null;
        }

        byte[] buffer = new byte[width * height * 3];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int argb = pixelReader.getArgb(x, y);
                int idx = (y * width + x) * 3;
                buffer[idx]     = (byte) (argb & 0xFF);
                buffer[idx + 1] = (byte) ((argb >> 8) & 0xFF);
                buffer[idx + 2] = (byte) ((argb >> 16) & 0xFF);
            }
        }

        Mat mat = new Mat(height, width, opencv_core.CV_8UC3);
        mat.data().put(buffer);

        if (mat.empty()) {
            log.warn("Created Mat is empty");
            mat.close();
            return null;
        }

        return mat;
    }

    @Override
    public Image matToImage(Mat mat) {
        if (mat == null || mat.empty()) {
            return null;
        }

        try {
            OpenCVFrameConverter.ToMat matConverter = new OpenCVFrameConverter.ToMat();
            Java2DFrameConverter imageConverter = new Java2DFrameConverter();

            Frame frame = matConverter.convert(mat);
            BufferedImage bufferedImage = imageConverter.getBufferedImage(frame);

            return SwingFXUtils.toFXImage(bufferedImage, null);
        } catch (Exception e) {
            log.warn("Mat 转 Image 失败，使用备用方案：{}", e.getMessage());
            return null;
        }
    }

    @Override
    public void matToImage(Mat mat, String filePath) throws Exception {
        File file = new File(filePath);
        OpenCVFrameConverter.ToMat matConverter = new OpenCVFrameConverter.ToMat();
        Java2DFrameConverter imageConverter = new Java2DFrameConverter();

        Frame frame = matConverter.convert(mat);
        BufferedImage bufferedImage = imageConverter.getBufferedImage(frame);

        ImageIO.write(bufferedImage, "png", file);

        matConverter.close();
        imageConverter.close();
    }
}

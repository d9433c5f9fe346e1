/*
 * Captures a DirectShow webcam through FFmpeg on one daemon thread and hands its frames out in two
 * forms. startCapture opens the grabber and submits captureLoop. The loop throttles delivery to
 * about 25 fps and keeps a cloned, uncropped snapshot under frameLock for getBufferedImage. When
 * consumers are registered, it crops each frame to a centred strip sized by setCutSize and passes
 * the JavaFX image to every consumer on the FX thread. stopCapture clears the running flag, which
 * ends the loop, and the loop's finally releases the grabber and the snapshot.
 */
package com.evtazo.joyspace.home.service.camera.impl;

import com.evtazo.joyspace.home.service.SettingService;
import com.evtazo.joyspace.home.service.camera.JoySpaceCameraService;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.image.Image;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.bytedeco.javacv.JavaFXFrameConverter;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.Rect;
import org.bytedeco.videoinput.videoInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class JoySpaceCameraServiceImpl implements JoySpaceCameraService
{
    private static final Logger log = LoggerFactory.getLogger(JoySpaceCameraServiceImpl.class);
    @Resource
    SettingService settingService;
    /**
     * Last fallback when neither the caller nor the settings supply a camera name.
     */
    private final String defaultDeviceName = "HD Pro Webcam C920";

    private static final int TARGET_FPS = 25;
    /**
     * 40 ms between delivered frames, from 1000 / 25 in integer arithmetic.
     */
    private static final long FRAME_INTERVAL_MS = 1000 / TARGET_FPS;

    private FFmpegFrameGrabber grabber;
    /**
     * Shared by startCapture, stopCapture and the loop. The loop runs only while this is true and
     * sets it false in its finally, so a loop that failed or ended also reads as stopped.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    private double viewWidth;
    private ExecutorService executor;
    private final CopyOnWriteArrayList<Consumer<Image>> consumers = new CopyOnWriteArrayList<>();

    /**
     * Only stored and returned through isCut(); the capture loop crops from cutX and cutWidth
     * without reading it.
     */
    private boolean isCut = false;
    /**
     * Crop strip in 1080p pixel coordinates, written by setCutSize and read by the loop on each
     * frame; both start at 0 until setCutSize is called.
     */
    private double cutWidth = 0;
    private double cutX = 0;

    /**
     * Uncropped clone of the latest accepted frame. It is only replaced or closed while holding
     * frameLock, so getBufferedImage never converts a frame that is being closed.
     */
    private volatile Frame originalFinalFrame; // 保存原图（未经过裁剪）
    private final Object frameLock = new Object(); // 保证帧安全访问

    // 可复用的转换器（避免重复创建/销毁）
    private final JavaFXFrameConverter javaFXFrameConverter = new JavaFXFrameConverter();// 负责 Frame 到 JavaFX Image 的转换
    private final Java2DFrameConverter java2DFrameConverter = new Java2DFrameConverter();// 转 Java AWT 图片
    private final OpenCVFrameConverter.ToMat converter = new OpenCVFrameConverter.ToMat(); // 表示转换为OpenCV的Mat格式的图像帧

    // 帧时间戳（控制 25fps 加时间差计算）
    private final AtomicLong lastFrameTime = new AtomicLong(0);
    /**
     * Reset on each start and logged by cleanupResources when the loop ends; frameCount counts
     * only frames that reached the consumer stage.
     */
    private final AtomicLong frameCount = new AtomicLong(0);
    private final AtomicLong skippedFrameCount = new AtomicLong(0);

    @Override
    public void registerFrameConsumer(Consumer<Image> consumer)
    {
        // Null and an already registered consumer are ignored, so each consumer receives a given
        // frame once.
        if (consumer != null && !consumers.contains(consumer))
        {
            consumers.add(consumer);
            log.debug("注册帧消费者，当前数量: {}", consumers.size());
        }
    }

    @Override
    public void removeFrameConsumer(Consumer<Image> consumer)
    {
        if (consumers.remove(consumer))
        {
            log.debug("移除帧消费者，当前数量: {}", consumers.size());
        }
    }

    @Override
    public void startCapture(String deviceName)
    {
        // A second start while running is ignored, so the existing grabber and executor are not
        // replaced.
        if (isRunning.get())
        {
            log.warn("摄像头已在运行中，跳过启动");
            return;
        }

        try
        {
            // 底层日志只输出错误
            avutil.av_log_set_level(avutil.AV_LOG_ERROR);
            // 优先使用调用方给的设备名，其次设置中的设备名，都为空时用默认值
            String deviceNameStr = deviceName != null && !deviceName.isEmpty() ? deviceName
                    : settingService.getJoyspaceCameraName().isEmpty() ? defaultDeviceName : settingService.getJoyspaceCameraName();
            // The dshow input format addresses the device as video=<name>. Size and pixel format
            // are requested as 1920x1080 BGR24, matching the 1920 and 1080 used in the crop maths.
            grabber = new FFmpegFrameGrabber("video=" + deviceNameStr);
            grabber.setFormat("dshow");
            grabber.setImageHeight(1080);
            grabber.setImageWidth(1920);
            grabber.setPixelFormat(avutil.AV_PIX_FMT_BGR24);
            // 优化：增大帧缓冲区，避免丢帧
            grabber.setOption("rtbufsize", "200000000"); // 增大缓冲区（200MB）
            grabber.setOption("rtbufqueue", "100"); // 设置缓冲区队列大小
            grabber.start();

            // 状态初始化
            isRunning.set(true);
            frameCount.set(0);
            skippedFrameCount.set(0);

            // 单线程执行器（保证帧顺序）
            executor = Executors.newSingleThreadExecutor(r ->
            {
                Thread t = new Thread(r, "Camera-Capture-Thread");
                // Daemon, so a capture thread that is still running does not keep the JVM alive.
                t.setDaemon(true);
                return t;
            });
            // Submitted only after isRunning is true; otherwise the loop's while condition would
            // fail at once and its finally would release the freshly started grabber.
            executor.submit(this::captureLoop); // 提交捕获线程

            log.info("摄像头启动成功: {}", deviceNameStr);
        }
        catch (Exception e)
        {
            log.error("启动摄像头失败", e);
            // Leaves the service marked stopped, so a later startCapture can try again.
            isRunning.set(false);
        }
    }

    private void captureLoop()
    {
        try
        {
            Frame frame;
            Mat croppedMat = null;
            // Runs until stopCapture clears the flag or the grabber returns null, after which the
            // finally block releases everything.
            while (isRunning.get() && (frame = grabber.grabImage()) != null)
            {
                // lastFrameTime advances only for frames that pass the consumer check. With no
                // consumers the gap keeps growing, so every grabbed frame refreshes the snapshot.
                // With consumers, a frame arriving 30 ms after the last delivered one (30 < 40) is
                // dropped.
                long currentTime = System.currentTimeMillis();
                long lastTime = lastFrameTime.get();

                // 限制到 25fps，间隔不足的帧直接丢弃
                if (currentTime - lastTime < FRAME_INTERVAL_MS)
                {
                    frame.close();
                    continue;
                }
                // 哪怕没人扫，也要保持 originalFinalFrame 最新
                synchronized (frameLock)
                {
                    // The old clone is closed before being replaced so its native buffers are
                    // freed; this happens under frameLock so it cannot race getBufferedImage or
                    // stop.
                    if (originalFinalFrame != null)
                    {
                        originalFinalFrame.close(); // 关闭旧的克隆帧
                    }
                    // 克隆原始帧到 originalFinalFrame
                    originalFinalFrame = cloneFrame(frame);
                }

                // The snapshot above is refreshed even when nobody consumes, so getBufferedImage
                // works without a preview open.
                if (consumers.isEmpty())
                {
                    frame.close(); // 没消费者，释放当前帧
                    continue;
                }

                lastFrameTime.set(currentTime);
                frameCount.incrementAndGet();

                try
                {
                    Mat mat = converter.convert(frame);
                    if (mat == null || mat.empty())
                    {
                        frame.close();
                        continue;
                    }
                    // Full-height strip starting at cutX; for example, cutX 240 and cutWidth 1440
                    // keep columns 240 to 1679. new Mat(mat, roi) shares pixels with mat rather
                    // than copying them.
                    Rect roi = new Rect((int) cutX, 0, (int) cutWidth, 1080);
                    croppedMat = new Mat(mat, roi); // ROI 裁剪

                    Frame croppedFrame = converter.convert(croppedMat);
                    Image image = javaFXFrameConverter.convert(croppedFrame);

                    if (image != null)
                    {
                        // Consumers are called on the FX application thread. The loop iterates a
                        // snapshot of the copy-on-write list, and one failing consumer does not
                        // stop the others.
                        Platform.runLater(() ->
                        {
                            for (Consumer<Image> consumer : consumers)
                            {
                                try
                                {
                                    consumer.accept(image);
                                }
                                catch (Exception consumerException)
                                {
                                    log.warn("消费者处理帧失败: {}", consumerException.getMessage());
                                }
                            }
                        });
                    }
                }
                catch (Exception e)
                {
                    // A failed frame is counted as skipped, and the loop continues with the next
                    // one.
                    log.error("处理帧失败: {}", e.getMessage());
                    skippedFrameCount.incrementAndGet();
                }
                finally
                {
                    // 释放裁剪后的 Mat 和当前帧
                    if (croppedMat != null)
                    {
                        // Reset to null so the next iteration's finally does not close the same
                        // Mat again.
                        croppedMat.close();
                        croppedMat = null;
                    }
                    frame.close();
                }
            }
        }
        catch (Exception e)
        {
            // An exception thrown after stopCapture cleared the flag is expected during shutdown
            // and is not logged.
            if (isRunning.get())
            {
                log.error("捕获循环异常", e);
            }
        }
        finally
        {
            // Runs however the loop ends, so the grabber is released on the capture thread that
            // used it.
            cleanupResources();
            isRunning.set(false);
        }
    }

    private void cleanupResources()
    {
        try
        {
            if (grabber != null)
            {
                grabber.release();
            }
        }
        catch (Exception e)
        {
            log.error("释放抓取器失败", e);
        }

        // Null-checked under the lock because stopCapture may already have closed and cleared the
        // snapshot.
        synchronized (frameLock)
        {
            if (originalFinalFrame != null)
            {
                originalFinalFrame.close();
                originalFinalFrame = null;
            }
        }

        log.info("捕获循环结束，总帧数: {}, 跳过帧数: {}", frameCount.get(), skippedFrameCount.get());
    }

    @Override
    public BufferedImage getBufferedImage()
    {
        // Holding frameLock keeps the loop from closing the snapshot mid-conversion. Returns null
        // before the first frame, after stop, and on conversion failure.
        synchronized (frameLock)
        {
            if (originalFinalFrame == null)
            {
                return null;
            }
            // 业务层可直接使用 BufferedImage 处理
            try
            {
                return java2DFrameConverter.convert(originalFinalFrame);
            }
            catch (Exception e)
            {
                log.error("转换 BufferedImage 失败", e);
                return null;
            }
        }
    }

    @Override
    public void stopCapture()
    {
        // compareAndSet lets only one caller proceed; clearing the flag is what makes captureLoop
        // leave its while loop.
        if (!isRunning.compareAndSet(true, false))
        {
            log.warn("摄像头未在运行，跳过停止");
            return;
        }

        log.info("正在停止摄像头...");

        try
        {
            if (executor != null)
            {
                executor.shutdown();
                // Waits up to 2 s for the loop to exit; if it is still blocked, shutdownNow
                // interrupts the capture thread.
                if (!executor.awaitTermination(2, TimeUnit.SECONDS))
                {
                    executor.shutdownNow();
                }
                executor = null;
            }

            // The capture loop releases its grabber itself when it ends.

            // 清空所有消费者
            consumers.clear();

            // 清理保存的原图帧
            synchronized (frameLock)
            {
                // Either this block or cleanupResources may run first; the null check under
                // frameLock keeps the snapshot from being closed twice.
                if (originalFinalFrame != null)
                {
                    originalFinalFrame.close();
                    originalFinalFrame = null;
                }
            }

            log.info("摄像头已停止");
        }
        catch (Exception e)
        {
            log.error("停止摄像头失败", e);
        }
    }

    @Override
    public boolean isRunning()
    {
        return isRunning.get();
    }

    @Override
    public boolean isCut()
    {
        return isCut;
    }

    @Override
    public void setCutSize(double width, double height)
    {
        // height is a display height, not a pixel count. For an 800x600 view, scale is 1080 / 600
        // = 1.8, cutWidth is 1440 and cutX is (1920 - 1440) / 2 = 240.
        double scale = 1080 / height; // 设置裁剪比例，不是宽度
        cutWidth = width * scale;
        cutX = (1920 - cutWidth) / 2; // 居中裁剪
    }

    @Override
    public void setIsCut(boolean isCut)
    {
        this.isCut = isCut;
    }

    @Override
    public List<String> getCameraList()
    {
        try
        {
            // 通过 videoInput.listDevices() 获取 Windows 系统上可用的摄像头列表
            int deviceCount = videoInput.listDevices();
            // Device indices run from 0 up to the count reported by videoInput; any failure yields
            // an empty list rather than an exception.
            List<String> cameraNameList = new ArrayList<>(deviceCount);
            for (int i = 0; i < deviceCount; i++)
            {
                String deviceName = videoInput.getDeviceName(i).getString();
                cameraNameList.add(deviceName);
            }
            return cameraNameList;
        }
        catch (Exception e)
        {
            log.error("获取摄像头列表失败", e);
            return new ArrayList<>();
        }
    }

    private Frame cloneFrame(Frame srcFrame)
    {
        // clone() gives an independent copy, which is needed because the loop closes the grabbed
        // frame right after this call; the timestamp is copied explicitly as well.
        if (srcFrame == null)
        {
            return null;
        }

        // 1. 深拷贝帧（像素和音频缓冲区都独立于抓取器复用的帧）
        Frame cloneFrame = srcFrame.clone();

        // 2. 复制帧的时间戳（音视频同步用）
        cloneFrame.timestamp = srcFrame.timestamp;

        return cloneFrame;
    }

    @PreDestroy
    public void destroy()
    {
        // Called by Spring on context shutdown so the camera is released; if capture is not
        // running, it only logs a warning.
        stopCapture();
    }
}

/*
 * Captures frames from a USB camera through FFmpeg's DirectShow input on a single daemon thread,
 * throttles the frames sent to consumers to about 25 per second, optionally crops a centered
 * full-height strip, and hands JavaFX images to registered consumers on the FX thread. start opens
 * the grabber and submits captureLoop. stop clears isRunning, which ends the loop, and the loop's
 * finally block releases the grabber. The loop also keeps a deep copy of the latest frame under
 * frameLock, which getBufferedImage and takePhoto read from other threads.
 */
package com.evtazo.joyspace.home.service.camera.impl;

import com.evtazo.joyspace.home.service.SettingService;
import com.evtazo.joyspace.home.service.camera.CameraBrand;
import com.evtazo.joyspace.home.service.camera.CameraCapability;
import com.evtazo.joyspace.home.service.camera.CameraService;

import java.awt.image.BufferedImage;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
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

/**
 * 标准USB摄像头实现（基于 JavaCV）
 * <p>
 * 使用 JavaCV 的 FFmpegFrameGrabber 采集画面。
 * <p>
 * 支持功能：
 * <ul>
 *   <li>实时画面采集（BGR24 输出）</li>
 *   <li>视频录制</li>
 *   <li>图像裁剪</li>
 * </ul>
 */
@Service
public class WebcamServiceImpl implements CameraService {

    private static final Logger log = LoggerFactory.getLogger(WebcamServiceImpl.class);

    // 支持的功能集合
    private static final Set<CameraCapability> CAPABILITIES = EnumSet.of(
            CameraCapability.LIVE_VIEW,       // 实时模式
            CameraCapability.VIDEO_RECORDING, // 视频录制
            CameraCapability.IMAGE_CROPPING   // 图像裁剪
    );

    // 默认目标帧率
    private static final int TARGET_FPS = 25;
    /**
     * Integer division gives 40 ms between frames delivered to consumers; a frame arriving sooner
     * after the last delivered one is dropped.
     */
    private static final long FRAME_INTERVAL_MS = 1000 / TARGET_FPS;

    // 摄像头管理
    @Resource
    private SettingService settingService;
    
    /**
     * Cleared by stop, or by the capture loop on exit, and read on every loop iteration, so it is
     * the signal that ends capture.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Set and cleared by the live-view methods and combined with isRunning when reported; the
     * capture loop does not consult it.
     */
    private final AtomicBoolean isLiveViewRunning = new AtomicBoolean(false);
    /**
     * Copy-on-write lets the FX thread iterate a snapshot while other threads register or remove
     * consumers.
     */
    private final CopyOnWriteArrayList<Consumer<Image>> consumers = new CopyOnWriteArrayList<>();

    // JavaCV 相关
    private FFmpegFrameGrabber grabber;
    private ExecutorService executor;
    private volatile String currentDeviceName;
    /**
     * Deep copy of the most recent grabbed frame, kept for still images; replaced and closed only
     * while holding frameLock, so a reader never converts a closed frame.
     */
    private volatile Frame originalFinalFrame;
    private final Object frameLock = new Object();

    // 转换工具
    private final JavaFXFrameConverter javaFXFrameConverter = new JavaFXFrameConverter();
    private final Java2DFrameConverter java2DFrameConverter = new Java2DFrameConverter();
    private final OpenCVFrameConverter.ToMat converter = new OpenCVFrameConverter.ToMat();

    // 性能统计
    private static final String DEFAULT_DEVICE_NAME = "HD Pro Webcam C920";
    /**
     * Time of the last frame delivered to consumers; start does not reset it.
     */
    private final AtomicLong lastFrameTime = new AtomicLong(0);
    private final AtomicLong frameCount = new AtomicLong(0);
    /**
     * Counts frames whose conversion or cropping threw, not frames dropped by throttling.
     */
    private final AtomicLong skippedFrameCount = new AtomicLong(0);

    // 裁剪参数
    private volatile boolean isCut = false;
    /**
     * Crop width in source pixels, set by setCutSize; while it is 0, enabling cutting has no
     * effect.
     */
    private volatile double cutWidth = 0;
    private volatile double cutX = 0;

    @Override
    public CameraBrand getBrand() {
        return CameraBrand.WEBCAM;
    }

    @Override
    public Set<CameraCapability> getCapabilities() {
        return Collections.unmodifiableSet(CAPABILITIES);
    }

    @Override
    public int start() {
        // An empty configured name falls back to the default device.
        String deviceName = settingService.getJoyspaceCameraName().isEmpty() ? DEFAULT_DEVICE_NAME : settingService.getJoyspaceCameraName();
        return start(deviceName);
    }

    @Override
    public int start(String deviceName) {
        // A second call while running returns success without touching the open grabber.
        if (isRunning.get()) {
            log.warn("摄像头已在运行中，跳过启动");
            return 0;
        }

        try {
            avutil.av_log_set_level(avutil.AV_LOG_ERROR);

            // 使用传入的设备名，为空则使用默认值
            String deviceNameStr = (deviceName == null || deviceName.isEmpty()) ? DEFAULT_DEVICE_NAME : deviceName;
            // DirectShow expects the device as "video=<name>" together with the dshow input
            // format.
            grabber = new FFmpegFrameGrabber("video=" + deviceNameStr);
            grabber.setFormat("dshow");
            // The 1920x1080 request matches the constants that setCutSize and captureLoop assume
            // for cropping.
            grabber.setImageHeight(1080);
            grabber.setImageWidth(1920);
            // BGR24 matches OpenCV's default channel order for the Mat conversion.
            grabber.setPixelFormat(avutil.AV_PIX_FMT_BGR24);
            // dshow 缓冲选项
            grabber.setOption("rtbufsize", "200000000");  // 200MB
            grabber.setOption("rtbufqueue", "100");
            grabber.start();

            // Flags are set only after grabber.start succeeds, so a failed open leaves the service
            // reported as stopped.
            isRunning.set(true);
            isLiveViewRunning.set(true);
            frameCount.set(0);
            skippedFrameCount.set(0);

            // 保存当前设备名
            this.currentDeviceName = deviceNameStr;

            // 启动捕获线程
            executor = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "Webcam-Capture-Thread");
                t.setDaemon(true);
                return t;
            });

            // From here on the capture thread owns the grabber and releases it when its loop ends.
            executor.submit(this::captureLoop);

            log.info("摄像头启动成功: {}", deviceNameStr);
            return 0;

        } catch (Exception e) {
            log.error("启动摄像头失败", e);
            isRunning.set(false);
            // Returns 1 on any setup failure; 0 means started or already running.
            return 1;
        }
    }

    @Override
    public int stop() {
        // compareAndSet lets only one caller perform the shutdown, and clearing the flag is what
        // makes captureLoop leave its while loop.
        if (!isRunning.compareAndSet(true, false)) {
            log.warn("摄像头未在运行，跳过停止");
            return 0;
        }

        log.info("正在停止摄像头...");

        try {
            // 关闭线程池
            if (executor != null) {
                executor.shutdown();
                // Waits up to 2 seconds for the capture thread to finish; after that, shutdownNow
                // interrupts it.
                if (!executor.awaitTermination(2, java.util.concurrent.TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
                executor = null;
            }

            // 抓取器由捕获循环结束时自行释放

            // 清理资源
            consumers.clear();
            // cleanupResources on the capture thread also clears this frame; the lock and null
            // check make the double cleanup harmless.
            synchronized (frameLock) {
                if (originalFinalFrame != null) {
                    originalFinalFrame.close();
                    originalFinalFrame = null;
                }
            }

            isLiveViewRunning.set(false);

            log.info("摄像头已停止，总帧数: {}, 跳过帧数: {}", frameCount.get(), skippedFrameCount.get());
            return 0;

        } catch (Exception e) {
            log.error("停止摄像头失败", e);
            return 1;
        }
    }

    @Override
    public boolean isRunning() {
        return isRunning.get();
    }

    @Override
    public int startLiveView() {
        // When capture is not running, this starts the camera with the configured device, which
        // also sets the live-view flag.
        if (!isRunning.get()) {
            return start();
        }
        isLiveViewRunning.set(true);
        return 0;
    }

    @Override
    public int stopLiveView() {
        isLiveViewRunning.set(false);
        return 0;
    }

    @Override
    public boolean isLiveViewRunning() {
        return isLiveViewRunning.get() && isRunning.get();
    }

    @Override
    public BufferedImage getBufferedImage() {
        // Holding frameLock keeps the capture thread from closing the frame during conversion;
        // returns null before the first frame or after stop.
        synchronized (frameLock) {
            if (originalFinalFrame == null) {
                return null;
            }
            try {
                return java2DFrameConverter.convert(originalFinalFrame);
            } catch (Exception e) {
                log.error("转换 BufferedImage 失败", e);
                return null;
            }
        }
    }

    @Override
    public void registerFrameConsumer(Consumer<Image> consumer) {
        // Null and already-registered consumers are ignored, so each consumer is called at most
        // once per frame.
        if (consumer != null && !consumers.contains(consumer)) {
            consumers.add(consumer);
            log.debug("注册帧消费者，当前数量: {}", consumers.size());
        }
    }

    @Override
    public void removeFrameConsumer(Consumer<Image> consumer) {
        if (consumers.remove(consumer)) {
            log.debug("移除帧消费者，当前数量: {}", consumers.size());
        }
    }

    @Override
    public int takePhoto() {
        // Only checks that a still can be produced and saves nothing; 1 means no frame was
        // available.
        BufferedImage frame = getBufferedImage();
        return frame != null ? 0 : 1;
    }

    @Override
    public List<String> getDeviceList() {
        try {
            // Names are fetched by index in device order; any error yields an empty list.
            int deviceCount = videoInput.listDevices();
            List<String> cameraNameList = new ArrayList<>(deviceCount);
            for (int i = 0; i < deviceCount; i++) {
                String deviceName = videoInput.getDeviceName(i).getString();
                cameraNameList.add(deviceName);
            }
            return cameraNameList;
        } catch (Exception e) {
            log.error("获取摄像头列表失败", e);
            return new ArrayList<>();
        }
    }

    @Override
    public void setCutSize(double width, double height) {
        // Scales the requested aspect ratio to the 1080-pixel source height and centers the strip;
        // for width 9 and height 16, scale is 67.5, cutWidth 607.5 and cutX 656.25, which
        // captureLoop truncates to a 607-pixel strip starting at x 656.
        double scale = 1080 / height;
        this.cutWidth = width * scale;
        this.cutX = (1920 - this.cutWidth) / 2;
    }

    @Override
    public boolean isCut() {
        return isCut;
    }

    @Override
    public void setCut(boolean cut) {
        this.isCut = cut;
    }

    /**
     * 摄像头捕获循环
     */
    private void captureLoop() {
        try {
            Frame frame;
            // Declared outside the loop so the finally block can close the cropped view even when
            // a later step throws.
            Mat croppedMat = null;

            // Ends when stop clears isRunning or when grabImage returns null.
            while (isRunning.get() && (frame = grabber.grabImage()) != null) {
                // 帧率控制
                long currentTime = System.currentTimeMillis();
                // Throttling compares against the last frame delivered to consumers, not the last
                // frame grabbed.
                long lastTime = lastFrameTime.get();

                // 时间间隔不足时跳过本帧
                if (currentTime - lastTime < FRAME_INTERVAL_MS) {
                    frame.close();
                    continue;
                }

                // 视频录制帧
                synchronized (frameLock) {
                    // The still copy is refreshed before the consumer check, so getBufferedImage
                    // has a current frame with no viewers; because lastFrameTime only advances
                    // below, every grabbed frame is copied while there are no consumers.
                    if (originalFinalFrame != null) {
                        originalFinalFrame.close();
                    }
                    originalFinalFrame = cloneFrame(frame);
                }

                // 没有消费者时也跳过发送
                if (consumers.isEmpty()) {
                    frame.close();
                    continue;
                }

                // Recording the time only for delivered frames makes the 40 ms gap measure
                // deliveries.
                lastFrameTime.set(currentTime);
                frameCount.incrementAndGet();

                try {
                    // 转换为 Mat 处理
                    Mat mat = converter.convert(frame);
                    // An empty Mat is skipped without counting as a failure.
                    if (mat == null || mat.empty()) {
                        frame.close();
                        continue;
                    }

                    Frame processedFrame = frame;
                    if (this.isCut && this.cutWidth > 0) {
                        // A full-height strip cutWidth pixels wide starting at cutX, assuming a
                        // 1920x1080 source.
                        Rect roi = new Rect((int)this.cutX, 0, (int)this.cutWidth, 1080);
                        // The ROI constructor gives a view sharing the parent Mat's pixels instead
                        // of a copy.
                        croppedMat = new Mat(mat, roi);
                        processedFrame = converter.convert(croppedMat);
                    }

                    // 转换为 JavaFX Image
                    Image image = javaFXFrameConverter.convert(processedFrame);
                    // Consumers run later on the JavaFX application thread; a consumer that throws
                    // is logged, and delivery to the rest continues.
                    if (image != null) {
                        // 分发给所有消费者
                        Platform.runLater(() -> {
                            for (Consumer<Image> consumer : consumers) {
                                try {
                                    consumer.accept(image);
                                } catch (Exception e) {
                                    log.warn("消费者处理帧失败: {}", e.getMessage());
                                }
                            }
                        });
                    }

                } catch (Exception e) {
                    log.error("处理帧失败: {}", e.getMessage());
                    skippedFrameCount.incrementAndGet();
                } finally {
                    // Resetting to null keeps the next iteration from closing a Mat from an
                    // earlier frame.
                    if (croppedMat != null) {
                        croppedMat.close();
                        croppedMat = null;
                    }
                    frame.close();
                }
            }

        } catch (Exception e) {
            // After stop has cleared the flag, an exception from the interrupted grab is expected
            // and is not logged.
            if (isRunning.get()) {
                log.error("捕获循环异常", e);
            }
        } finally {
            // Runs on the capture thread whether the loop ended normally or by exception, so the
            // thread that used the grabber releases it.
            cleanupResources();
            // Also covers the end of the stream, when stop was never called; isLiveViewRunning
            // then reports false as well.
            isRunning.set(false);
        }
    }

    /**
     * 清理资源
     */
    private void cleanupResources() {
        try {
            if (grabber != null) {
                grabber.release();
            }
        } catch (Exception e) {
            log.error("释放抓取器失败", e);
        }

        // Uses the same lock as the producer and getBufferedImage, so the held copy is not closed
        // mid-conversion.
        synchronized (frameLock) {
            if (originalFinalFrame != null) {
                originalFinalFrame.close();
                originalFinalFrame = null;
            }
        }

        log.info("捕获循环结束，总帧数: {}, 跳过帧数: {}", frameCount.get(), skippedFrameCount.get());
    }

    /**
     * 克隆 JavaCV Frame（使用深拷贝）
     */
    private Frame cloneFrame(Frame srcFrame) {
        // The clone is independent of the grabbed frame, which the loop closes right after, so the
        // held still survives that close.
        if (srcFrame == null) return null;

        // 深拷贝图像数据
        Frame cloneFrame = srcFrame.clone();
        cloneFrame.timestamp = srcFrame.timestamp;

        return cloneFrame;
    }

    /**
     * Called by the container on shutdown; if capture already ended, stop just returns 0.
     */
    @PreDestroy
    public void destroy() {
        stop();
    }
}

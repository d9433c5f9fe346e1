package com.evtazo.joyspace.home.service.camera.impl;

import com.evtazo.joyspace.home.sdk.LiveViewSDK;
import com.evtazo.joyspace.home.service.SettingService;
import com.evtazo.joyspace.home.service.camera.CameraBrand;
import com.evtazo.joyspace.home.service.camera.CameraCapability;
import com.evtazo.joyspace.home.service.camera.CameraService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.image.Image;

import javax.annotation.PreDestroy;
import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 佳能相机服务实现
 * <p>
 * 封装 LiveViewSDK，实现 LiveView 模式（每帧间隔 40ms）。
 * 支持半自动/全自动拍照、连续失败后自动重连（等待 3 秒后重新初始化，初始化最多尝试 5 次）。
 * </p>
 * <p>核心职责：</p>
 * <ul>
 *   <li>LiveView 帧获取</li>
 *   <li>半自动/全自动拍照控制</li>
 *   <li>设备断开后后台自动重连</li>
 *   <li>心跳检测（5 秒间隔）</li>
 * </ul>
 *
 * @see CameraService
 * @see LiveViewSDK
 */
@Service
public class CanonCameraServiceImpl implements CameraService {

    private static final Logger log = LoggerFactory.getLogger(CanonCameraServiceImpl.class);

    /** 佳能相机能力集合 */
    private static final Set<CameraCapability> CAPABILITIES = EnumSet.of(
            CameraCapability.LIVE_VIEW,
            CameraCapability.AUTO_PHOTO,
            CameraCapability.CONNECTION_MONITORING,
            CameraCapability.AUTO_RECONNECT
    );

    /** 最大重试次数 */
    private static final int MAX_RETRY = 5;

    /** 默认超时时间（秒） */
    private static final int DEFAULT_TIME_OUT_SECONDS = 3;

    /** 心跳检测间隔（毫秒） */
    private static final long HEARTBEAT_INTERVAL_MS = 5000;

    /** 重连检测间隔（毫秒） */
    private static final long RECONNECT_CHECK_INTERVAL_MS = 3000;

    /** 连续失败上限：达到后自动触发重连 */
    private static final int MAX_CONSECUTIVE_FAILURES = 3;

    @Autowired
    private LiveViewSDK liveViewSDK;

    @Autowired
    private SettingService settingService;

    /** SDK 是否已初始化（AtomicBoolean 确保并发可见性） */
    private final AtomicBoolean isInitialize = new AtomicBoolean(false);

    /** LiveView 是否已启动（AtomicBoolean 确保并发可见性） */
    private final AtomicBoolean isLiveViewRunning = new AtomicBoolean(false);

    /** 重连标志：防止并发重连创建多个重连线程 */
    private final AtomicBoolean isReconnecting = new AtomicBoolean(false);

    /** 连续失败计数 */
    private final AtomicInteger consecutiveFailures = new AtomicInteger(0);

    /** 帧消费者列表：用于分发帧数据到多个消费者（线程安全） */
    private final CopyOnWriteArrayList<Consumer<Image>> frameConsumers = new CopyOnWriteArrayList<>();

    private ExecutorService liveViewExecutor;
    private volatile boolean isCut = false;
    private volatile double cutWidth = 0;
    private volatile double cutHeight = 0;

    /** 连接状态回调 */
    private Consumer<ConnectionState> connectionStateCallback;

    /** 心跳检测执行器 */
    private ScheduledExecutorService heartbeatExecutor;

    @Override
    public CameraBrand getBrand() {
        return CameraBrand.CANON;
    }

    @Override
    public Set<CameraCapability> getCapabilities() {
        // The wrapper keeps callers from changing the shared static set.
        return Collections.unmodifiableSet(CAPABILITIES);
    }

    // ==================== 生命周期管理（CameraService 接口实现） ====================

    @Override
    public int start() {
        return startCanonCamera(false);
    }

    @Override
    public int start(String deviceName) {
        // 忽略设备名，直接启动默认设备
        return start();
    }

    @Override
    public int stop() {
        stopCanonCameraInternal();
        return 0;
    }

    @Override
    public boolean isRunning() {
        // Reflects SDK initialization only, not whether LiveView is running.
        return isInitialize.get();
    }

    // ==================== LiveView 控制 ====================

    @Override
    public int startLiveView() {
        try {
            if (!isInitialize.get()) {
                log.warn("\u76f8\u673a\u672a\u521d\u59cb\u5316\uff0c\u65e0\u6cd5\u542f\u52a8 LiveView");
                return 1;
            }
            int result = liveViewSDK.StartLiveView();
            // The frame loop and flag are set only when the SDK returns 0.
            if (result == 0) {
                isLiveViewRunning.set(true);
                startLiveViewLoop();
                log.debug("LiveView \u5df2\u542f\u52a8");
            }
            return result;
        } catch (Exception e) {
            log.error("\u542f\u52a8 LiveView \u5f02\u5e38", e);
            return 1;
        }
    }

    @Override
    public int stopLiveView() {
        try {
            stopLiveViewLoop();
            int result = liveViewSDK.StopLiveView();
            // The flag is cleared even if StopLiveView returns a non-zero code.
            isLiveViewRunning.set(false);
            log.debug("LiveView \u5df2\u505c\u6b62");
            return result;
        } catch (Exception e) {
            log.error("\u505c\u6b62 LiveView \u5f02\u5e38", e);
            return 1;
        }
    }

    @Override
    public boolean isLiveViewRunning() {
        return isLiveViewRunning.get();
    }

    /**
     * 获取当前帧图像（BufferedImage 格式）
     * <p>从 SDK 获取原始帧数据并解码为 BufferedImage。</p>
     *
     * @return BufferedImage 当前帧，获取失败或不在运行状态时返回 null
     */
    @Override
    public BufferedImage getBufferedImage() {
        // Returns null without calling the SDK unless both the SDK and LiveView are running.
        if (!isInitialize.get() || !isLiveViewRunning.get()) {
            return null;
        }
        try {
            // One-element arrays are passed to GetLiveViewFrame; their contents are not read here.
            int[] dataSize = new int[1];
            int[] width = new int[1];
            int[] height = new int[1];
            int[] reserved = new int[1];
            byte[] frameData = liveViewSDK.GetLiveViewFrame(dataSize, width, height, reserved);
            // A missing or empty frame yields null without logging.
            if (frameData == null || frameData.length == 0) {
                return null;
            }
            javax.imageio.ImageIO.read(new ByteArrayInputStream(frameData));
            return javax.imageio.ImageIO.read(new ByteArrayInputStream(frameData));
        } catch (Exception e) {
            log.error("\u83b7\u53d6\u5e27\u5931\u8d25", e);
            return null;
        }
    }

    @Override
    public void registerFrameConsumer(Consumer<Image> consumer) {
        // Null is ignored and the contains check prevents registering the same consumer twice.
        if (consumer != null && !frameConsumers.contains(consumer)) {
            frameConsumers.add(consumer);
            log.debug("\u6ce8\u518c\u5e27\u6d88\u8d39\u8005\uff0c\u5f53\u524d\u6570\u91cf: {}", frameConsumers.size());
        }
    }

    @Override
    public void removeFrameConsumer(Consumer<Image> consumer) {
        // Removing null or an unknown consumer is a silent no-op.
        if (frameConsumers.remove(consumer)) {
            log.debug("\u79fb\u9664\u5e27\u6d88\u8d39\u8005\uff0c\u5f53\u524d\u6570\u91cf: {}", frameConsumers.size());
        }
    }

    // ==================== 拍照 ====================

    @Override
    public int takePhoto() {
        if (!isInitialize.get()) {
            log.warn("\u76f8\u673a\u672a\u521d\u59cb\u5316\uff0c\u65e0\u6cd5\u62cd\u7167");
            return 1;
        }
        try {
            int result;
            // isHalf true selects TakePhotoAuto, otherwise TakePhotoFull.
            if (settingService.isHalf()) {
                result = liveViewSDK.TakePhotoAuto();
            } else {
                result = liveViewSDK.TakePhotoFull();
            }
            // Any non-zero SDK result counts as a connection failure, as does an exception below.
            if (result == 0) {
                consecutiveFailures.set(0);
            } else {
                handleConnectionFailure();
            }
            return result;
        } catch (Exception e) {
            log.error("\u62cd\u7167\u5f02\u5e38", e);
            handleConnectionFailure();
            return 1;
        }
    }

    // ==================== 设备管理 ====================

    @Override
    public List<String> getDeviceList() {
        return Collections.singletonList("Canon DSLR");
    }

    @Override
    public void setCutSize(double width, double height) {
        this.cutWidth = width;
        this.cutHeight = height;
    }

    @Override
    public boolean isCut() {
        return isCut;
    }

    @Override
    public void setCut(boolean cut) {
        this.isCut = cut;
    }

    @Override
    public void setConnectionStateCallback(Consumer<ConnectionState> callback) {
        this.connectionStateCallback = callback;
    }

    @Override
    public ConnectionState getConnectionState() {
        // Checked before isInitialize because a reconnect flips isInitialize to false and back.
        // Callers see RECONNECTING for the whole sequence rather than DISCONNECTED then CONNECTED.
        if (isReconnecting.get()) {
            return ConnectionState.RECONNECTING;
        }
        if (isInitialize.get()) {
            return ConnectionState.CONNECTED;
        }
        return ConnectionState.DISCONNECTED;
    }

    // ==================== 内部方法：相机启动与重连 ====================

    /**
     * 启动佳能相机（内部方法）
     *
     * @param enableHeartbeat 是否启用心跳检测
     * @return 启动结果状态码
     */
    private int startCanonCamera(boolean enableHeartbeat) {
        try {
            // A second start() while initialized returns 0 without touching the SDK.
            if (isInitialize.get()) {
                log.debug("\u76f8\u673a\u5df2\u521d\u59cb\u5316\uff0c\u8df3\u8fc7");
                return 0;
            }

            // Every initialization starts from a terminated SDK. Errors from terminating an SDK
            // that is not running are swallowed inside safeTerminateSDK.
            safeTerminateSDK();

            int initializeSDK = initializeWithRetry();

            // isInitialize becomes true only on 0. On 97 or 1 it stays false, so startLiveView and
            // takePhoto keep returning 1.
            if (initializeSDK == 0) {
                isInitialize.set(true);
                consecutiveFailures.set(0);
                notifyConnectionState(ConnectionState.CONNECTED);
                if (enableHeartbeat) {
                    startHeartbeat();
                }
                log.info("\u4f73\u80fd\u76f8\u673a\u542f\u52a8\u6210\u529f");
            } else if (initializeSDK == 97) {
                log.warn("\u4f73\u80fd\u76f8\u673a\u672a\u8fde\u63a5\uff08\u72b6\u6001\u7801 97\uff09");
                notifyConnectionState(ConnectionState.DISCONNECTED);
            } else if (initializeSDK == 1) {
                log.warn("\u4f73\u80fd\u76f8\u673a\u521d\u59cb\u5316\u5931\u8d25\uff08\u72b6\u6001\u7801 1\uff09");
                notifyConnectionState(ConnectionState.ERROR);
            }

            return initializeSDK;
        } catch (Exception e) {
            log.error("\u542f\u52a8\u4f73\u80fd\u76f8\u673a\u5f02\u5e38", e);
            notifyConnectionState(ConnectionState.ERROR);
            return 1;
        }
    }

    /**
     * 带重试的初始化（最多 5 次）
     */
    private int initializeWithRetry() {
        // Codes 0, 97 and 1 end the loop at once and are returned as they are. Any other code
        // terminates the SDK and waits 1 s before the next attempt. An exception skips both and
        // goes straight to the next attempt. After 5 attempts without one of those codes the
        // result is 1, so callers only ever see 0, 97 or 1.
        for (int i = 0; i < MAX_RETRY; i++) {
            try {
                int result = liveViewSDK.InitializeSDK();
                log.info("\u76f8\u673a\u521d\u59cb\u5316\u5c1d\u8bd5 {}/{}\uff0c\u72b6\u6001\u7801: {}", i + 1, MAX_RETRY, result);
                if (result == 0
                        || result == 97
                        || result == 1) {
                    return result;
                }
                safeTerminateSDK();
                Thread.sleep(1000);
            } catch (Exception e) {
                log.warn("\u76f8\u673a\u521d\u59cb\u5316\u5f02\u5e38\uff0c\u5c1d\u8bd5 {}/{}", i + 1, MAX_RETRY, e);
            }
        }
        return 1;
    }

    /**
     * 安全终止 SDK，忽略异常
     */
    private void safeTerminateSDK() {
        try {
            liveViewSDK.TerminateSDK();
        } catch (Exception e) {
            log.debug("\u7ec8\u6b62 SDK \u65f6\u51fa\u73b0\u5f02\u5e38\uff08\u53ef\u5ffd\u7565\uff09: {}", e.getMessage());
        }
    }

    /**
     * 内部停止佳能相机
     */
    private void stopCanonCameraInternal() {
        // Background threads are shut down, or sent an interrupt, before the flags are cleared and
        // the SDK is terminated. Exceptions are logged and not rethrown, so stop() always returns
        // 0.
        try {
            stopHeartbeat();
            stopLiveViewLoop();
            isInitialize.set(false);
            isLiveViewRunning.set(false);
            safeTerminateSDK();
            notifyConnectionState(ConnectionState.DISCONNECTED);
            log.info("\u4f73\u80fd\u76f8\u673a\u5df2\u505c\u6b62");
        } catch (Exception e) {
            log.error("\u505c\u6b62\u4f73\u80fd\u76f8\u673a\u5f02\u5e38", e);
        }
    }

    // ==================== LiveView 帧循环 ====================

    /**
     * LiveView 帧获取循环
     * <p>在独立守护线程中循环获取帧数据，转换为 JavaFX Image 后分发给所有注册的消费者。</p>
     * <p>每帧间隔 40ms</p>
     */
    private void startLiveViewLoop() {
        // A live executor is reused, so repeated startLiveView calls never create a second loop
        // thread.
        if (liveViewExecutor != null && !liveViewExecutor.isShutdown()) {
            return;
        }
        liveViewExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Canon-LiveView-Thread");
            t.setDaemon(true);
            return t;
        });

        liveViewExecutor.submit(() -> {
            // Flags are cleared only after stopLiveViewLoop returns. The loop therefore usually
            // ends through the interrupt from shutdownNow after the 2-second wait, not through
            // this condition.
            while (isLiveViewRunning.get() && isInitialize.get()) {
                try {
                    BufferedImage frame = getBufferedImage();
                    // Frames are still fetched when nobody listens, but conversion and dispatch
                    // are skipped.
                    if (frame != null && !frameConsumers.isEmpty()) {
                        Image fxImage = CameraService.convertToFxImage(frame);
                        if (fxImage != null) {
                            // 在 JavaFX 应用线程中分发给所有消费者
                            Platform.runLater(() -> {
                                for (Consumer<Image> consumer : frameConsumers) {
                                    try {
                                        consumer.accept(fxImage);
                                    } catch (Exception e) {
                                        log.warn("\u6d88\u8d39\u8005\u5904\u7406\u5e27\u5931\u8d25: {}", e.getMessage());
                                    }
                                }
                            });
                        }
                    }
                    // 帧率控制
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and leaves the loop; without the break the
                    // interrupted sleep would throw again on every pass.
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    log.debug("LiveView \u5faa\u73af\u5f02\u5e38: {}", e.getMessage());
                }
            }
        });
    }

    /**
     * 停止 LiveView 帧循环
     */
    private void stopLiveViewLoop() {
        if (liveViewExecutor != null) {
            liveViewExecutor.shutdown();
            try {
                if (!liveViewExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                    liveViewExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                liveViewExecutor.shutdownNow();
                Thread.currentThread().interrupt();
            }
            // Cleared so the next startLiveViewLoop builds a fresh executor instead of finding a
            // shut-down one.
            liveViewExecutor = null;
        }
    }

    // ==================== 心跳检测与自动重连 ====================

    /**
     * 启动心跳检测（每 5 秒检测一次）
     */
    private void startHeartbeat() {
        if (heartbeatExecutor != null && !heartbeatExecutor.isShutdown()) {
            return;
        }
        heartbeatExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Canon-Camera-Heartbeat");
            t.setDaemon(true);
            return t;
        });

        // The first check runs 5 s after start, then every 5 s.
        heartbeatExecutor.scheduleAtFixedRate(
                this::checkConnection,
                HEARTBEAT_INTERVAL_MS,
                HEARTBEAT_INTERVAL_MS,
                TimeUnit.MILLISECONDS
        );
    }

    /**
     * 停止心跳检测
     */
    private void stopHeartbeat() {
        if (heartbeatExecutor != null) {
            heartbeatExecutor.shutdown();
            try {
                if (!heartbeatExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                    heartbeatExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                heartbeatExecutor.shutdownNow();
                Thread.currentThread().interrupt();
            }
            heartbeatExecutor = null;
        }
    }

    /**
     * 检测连接状态
     * <p>
     * 已初始化且未在重连时，若 LiveView 正在运行则视为连接正常，重置失败计数。
     * </p>
     */
    private void checkConnection() {
        // This check only resets the failure counter; it never triggers a reconnect itself.
        if (isInitialize.get() && !isReconnecting.get()) {
            if (isLiveViewRunning.get()) {
                consecutiveFailures.set(0);
            }
        }
    }

    /**
     * 处理连接失败：增加计数并尝试自动重连
     */
    private void handleConnectionFailure() {
        // Successes reset the counter: a successful photo, a successful start, or a heartbeat tick
        // while LiveView runs. With the limit of 3, the third failure in a row triggers a
        // reconnect. Failures during a reconnect keep counting, but compareAndSet lets only one
        // reconnect thread run.
        int failures = consecutiveFailures.incrementAndGet();
        log.warn("\u8fde\u63a5\u5931\u8d25\u8ba1\u6570: {}/{}", failures, MAX_CONSECUTIVE_FAILURES);

        if (failures >= MAX_CONSECUTIVE_FAILURES) {
            triggerReconnect();
        }
    }

    /**
     * 触发自动重连
     * <p>
     * 使用 AtomicBoolean 防止并发重连。
     * 在独立线程中执行重连，避免阻塞调用线程。
     * </p>
     */
    private void triggerReconnect() {
        // 仅在未重连时触发
        if (isReconnecting.compareAndSet(false, true)) {
            notifyConnectionState(ConnectionState.RECONNECTING);

            // The sequence is: stop, wait 3 s, start again without heartbeat, then restore
            // LiveView if it was running. The LiveView flag must be read before
            // stopCanonCameraInternal, which clears it. That stop also reports DISCONNECTED while
            // isReconnecting is still true.
            new Thread(() -> {
                try {
                    log.info("\u5f00\u59cb\u81ea\u52a8\u91cd\u8fde\u4f73\u80fd\u76f8\u673a...");

                    // 停止前记录 LiveView 状态，停止后会被重置
                    boolean wasLiveViewRunning = isLiveViewRunning.get();

                    // 停止当前相机
                    stopCanonCameraInternal();

                    // 等待后重试连接
                    Thread.sleep(RECONNECT_CHECK_INTERVAL_MS);

                    // 重新启动（不启动心跳）
                    int result = startCanonCamera(false);

                    if (result == 0) {
                        log.info("\u4f73\u80fd\u76f8\u673a\u81ea\u52a8\u91cd\u8fde\u6210\u529f");
                        // 重连成功，如果之前在 LiveView 中则恢复
                        if (wasLiveViewRunning) {
                            // The result of startLiveView is not checked. A failure here still
                            // leaves the camera reported as connected.
                            startLiveView();
                        }
                    } else {
                        log.error("\u4f73\u80fd\u76f8\u673a\u81ea\u52a8\u91cd\u8fde\u5931\u8d25\uff0c\u72b6\u6001\u7801: {}", result);
                        // This comes after the state startCanonCamera already reported, so
                        // DISCONNECTED is the last state the callback receives.
                        notifyConnectionState(ConnectionState.DISCONNECTED);
                    }
                } catch (Exception e) {
                    log.error("\u81ea\u52a8\u91cd\u8fde\u5f02\u5e38", e);
                    notifyConnectionState(ConnectionState.ERROR);
                } finally {
                    // Cleared in finally so a later failure can start a new reconnect even after
                    // an exception.
                    isReconnecting.set(false);
                }
            }).start();
        }
    }

    /**
     * 通知连接状态变更
     */
    private void notifyConnectionState(ConnectionState state) {
        // The callback may be unset. Its exceptions are logged so a state change cannot abort a
        // start, stop or reconnect.
        if (connectionStateCallback != null) {
            try {
                connectionStateCallback.accept(state);
            } catch (Exception e) {
                log.warn("\u8fde\u63a5\u72b6\u6001\u56de\u8c03\u5f02\u5e38", e);
            }
        }
    }

    // ==================== 资源释放 ====================

    @PreDestroy
    public void destroy() {
        // Same shutdown path as stop(), so the SDK is terminated and threads are stopped when the
        // bean is destroyed.
        stopCanonCameraInternal();
        log.info("CanonCameraService \u8d44\u6e90\u5df2\u91ca\u653e");
    }
}

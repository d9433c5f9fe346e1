/*
 * Keeps a camera SDK session alive and reports its state to one optional callback.
 * startCanonCamera clears any leftover SDK session, runs initializeWithRetry and, on success,
 * marks the service initialized and may start a heartbeat. Frame and photo calls share one failure
 * counter: a good result resets it and a bad one raises it. Reaching MAX_CONSECUTIVE_FAILURES,
 * either directly or through the heartbeat while live view runs, calls triggerReconnect. The
 * reconnect runs on the shared thread pool: it stops everything, waits, restarts and resumes live
 * view if it was on, and isReconnecting allows only one reconnect at a time.
 */
package com.evtazo.joyspace.home.service.camera.impl;

import com.evtazo.joyspace.home.config.ThreadPoolManager;
import com.evtazo.joyspace.home.config.util.AsyncDelayUtil;
import com.evtazo.joyspace.home.sdk.LiveViewSDK;
import com.evtazo.joyspace.home.service.SettingService;
import com.evtazo.joyspace.home.service.camera.JoySpaceCanonCameraService;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 佳能相机服务实现类
 * <p>
 * 包含初始化重试、心跳检测、连续失败后的自动重连以及连接状态回调。
 * </p>
 */
@Service
public class JoySpaceCanonCameraServiceImpl implements JoySpaceCanonCameraService {

    private static final Logger log = LoggerFactory.getLogger(JoySpaceCanonCameraServiceImpl.class);

    // 配置常量
    private static final int MAX_RETRY = 5;
    /**
     * Upper bound, in seconds, that getLiveViewFrame waits for one frame before it counts a
     * failure.
     */
    private static final int DEFAULT_TIME_OUT_SECONDS = 3;
    private static final long HEARTBEAT_INTERVAL_MS = 5000;  // 心跳检测间隔
    private static final long RECONNECT_CHECK_INTERVAL_MS = 3000;  // 重连检查间隔
    /**
     * Example: three frame timeouts in a row take the counter to 1, 2 and then 3, and the third
     * calls triggerReconnect; a good frame in between resets it to 0.
     */
    private static final int MAX_CONSECUTIVE_FAILURES = 3;  // 连续失败阈值，触发重连

    @Autowired
    private LiveViewSDK liveViewSDK;

    @Autowired
    private SettingService settingService;

    @Resource
    private ThreadPoolManager threadPoolManager;

    @Resource
    private AsyncDelayUtil asyncDelayUtil;

    // 状态枚举
    public enum ConnectionState {
        CONNECTED, DISCONNECTED, RECONNECTING, ERROR
    }

    // 状态管理
    private final AtomicBoolean isInitialize = new AtomicBoolean(false);
    /**
     * Set only after the SDK accepts StartLiveView, and cleared by stopLiveView and
     * stopCanonCameraInternal. The heartbeat acts only while it is true, and a reconnect uses it
     * to decide whether to resume live view.
     */
    private final AtomicBoolean isLiveViewRunning = new AtomicBoolean(false);
    /**
     * Guards triggerReconnect through compareAndSet so only one reconnect task runs at a time; it
     * is cleared in that task's finally block.
     */
    private final AtomicBoolean isReconnecting = new AtomicBoolean(false);
    /**
     * Reset by a successful start, a non-empty frame or a zero photo result; raised only by
     * handleConnectionFailure.
     */
    private final AtomicInteger consecutiveFailures = new AtomicInteger(0);

    // 心跳检测调度器（独立的单线程守护调度器）
    private ScheduledExecutorService heartbeatExecutor;
    /**
     * Single listener for state changes, replaced by setConnectionStateCallback; it is called on
     * whichever thread changes the state, including heartbeat and pool threads.
     */
    private Consumer<ConnectionState> connectionStateCallback;

    // ============================================================
    // 公共 API 实现
    // ============================================================

    @Override
    public int startCanonCamera() {
        // Starts without the heartbeat.
        return startCanonCamera(false);
    }

    /**
     * 启动相机（支持心跳检测）
     *
     * @param enableHeartbeat 是否启用心跳检测
     */
    public int startCanonCamera(boolean enableHeartbeat) {
        try {
            // When the camera is already initialized this returns 0 at once, so enableHeartbeat is
            // ignored and this call starts no heartbeat.
            if (isInitialize.get()) {
                log.debug("\u76f8\u673a\u5df2\u521d\u59cb\u5316\uff0c\u8df3\u8fc7");
                return 0;
            }

            // 清理旧状态
            safeTerminateSDK();

            // 尝试初始化（带重试）
            int result = initializeWithRetry();

            // initializeWithRetry only returns 0, 97 or 1, so these three branches cover every
            // result. 97 maps to DISCONNECTED and 1 to ERROR, and in both cases the service stays
            // uninitialized.
            if (result == 0) {
                // 成功
                isInitialize.set(true);
                // Clears failures counted before the restart, so a reconnect starts with a fresh
                // count.
                consecutiveFailures.set(0);
                notifyConnectionState(ConnectionState.CONNECTED);

                if (enableHeartbeat) {
                    startHeartbeat();
                }

                log.info("\u4f73\u80fd\u76f8\u673a\u542f\u52a8\u6210\u529f");
            } else if (result == 97) {
                log.warn("\u4f73\u80fd\u76f8\u673a\u672a\u8fde\u63a5\uff08\u72b6\u6001\u7801 97\uff09");
                notifyConnectionState(ConnectionState.DISCONNECTED);
            } else if (result == 1) {
                log.warn("\u4f73\u80fd\u76f8\u673a\u521d\u59cb\u5316\u5931\u8d25\uff08\u72b6\u6001\u7801 1\uff09");
                notifyConnectionState(ConnectionState.ERROR);
            }

            return result;
        } catch (Exception e) {
            log.error("\u542f\u52a8\u4f73\u80fd\u76f8\u673a\u5f02\u5e38", e);
            notifyConnectionState(ConnectionState.ERROR);
            // Any exception is reported as code 1, the same code as a failed initialization.
            return 1;
        }
    }

    /**
     * 带重试的初始化
     */
    private int initializeWithRetry() {
        // Makes up to MAX_RETRY (5) SDK calls. Codes 0, 97 and 1 end the loop at once. Any other
        // code terminates the SDK, sleeps 1 s and retries. An exception is logged, and the next
        // attempt starts without cleanup or delay.
        for (int i = 0; i < MAX_RETRY; i++) {
            try {
                int result = liveViewSDK.InitializeSDK();
                log.info("\u76f8\u673a\u521d\u59cb\u5316\u5c1d\u8bd5 {}/{}\uff0c\u72b6\u6001\u7801: {}", i + 1, MAX_RETRY, result);

                if (result == 0 || result == 97 || result == 1) {
                    // 0=成功, 97=未连接, 1=失败（这些都是明确的响应，不需要重试）
                    return result;
                }

                // 其他错误，清理状态后重试
                safeTerminateSDK();
                Thread.sleep(1000);
            } catch (Exception e) {
                log.warn("\u76f8\u673a\u521d\u59cb\u5316\u5f02\u5e38\uff0c\u5c1d\u8bd5 {}/{}", i + 1, MAX_RETRY, e);
            }
        }
        // Reached only when all five attempts returned other codes or threw; for example, five
        // unknown codes cost about 5 s of sleep before this returns 1.
        return 1;  // 超过重试次数，返回失败
    }

    /**
     * 安全地终止 SDK
     */
    private void safeTerminateSDK() {
        try {
            // Errors are logged at debug level and swallowed, so callers can terminate before init
            // or during cleanup without checking whether a session exists.
            liveViewSDK.TerminateSDK();
        } catch (Exception e) {
            log.debug("\u7ec8\u6b62 SDK \u65f6\u51fa\u73b0\u5f02\u5e38\uff08\u53ef\u5ffd\u7565\uff09: {}", e.getMessage());
        }
    }

    // ============================================================
    // 心跳检测机制
    // ============================================================

    private void startHeartbeat() {
        // A live executor means a heartbeat is already scheduled, so a second start adds no second
        // task.
        if (heartbeatExecutor != null && !heartbeatExecutor.isShutdown()) {
            return;
        }

        // Uses a daemon thread, so the heartbeat alone does not keep the JVM running.
        heartbeatExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Canon-Camera-Heartbeat");
            t.setDaemon(true);
            return t;
        });

        // The first check runs after 5 s and then every 5 s. An exception escaping a periodic task
        // suppresses its later runs, so checkConnection must not throw.
        heartbeatExecutor.scheduleAtFixedRate(
                this::checkConnection,
                HEARTBEAT_INTERVAL_MS,
                HEARTBEAT_INTERVAL_MS,
                TimeUnit.MILLISECONDS
        );

        log.debug("\u5fc3\u8df3\u68c0\u6d4b\u5df2\u542f\u52a8");
    }

    private void stopHeartbeat() {
        if (heartbeatExecutor != null) {
            heartbeatExecutor.shutdown();
            try {
                // Waits up to 2 s for a running check to finish before forcing shutdown. The field
                // is then nulled so that startHeartbeat builds a new executor.
                if (!heartbeatExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                    heartbeatExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                heartbeatExecutor.shutdownNow();
                // Restores the interrupt flag so the caller can still see the interrupt.
                Thread.currentThread().interrupt();
            }
            heartbeatExecutor = null;
            log.debug("\u5fc3\u8df3\u68c0\u6d4b\u5df2\u505c\u6b62");
        }
    }

    /**
     * Does not probe the camera itself; it only acts when live view runs and the failure count is
     * already at the threshold, and it skips while uninitialized or reconnecting.
     */
    private void checkConnection() {
        // 如果相机未初始化或正在重连，跳过检查
        if (!isInitialize.get() || isReconnecting.get()) {
            return;
        }

        // LiveView 正在运行且连续失败达到阈值时触发重连
        if (isLiveViewRunning.get() && consecutiveFailures.get() >= MAX_CONSECUTIVE_FAILURES) {
            triggerReconnect();
        }
    }

    /**
     * 处理连接失败
     */
    private void handleConnectionFailure() {
        // Example: failures 1 and 2 only log, and the third consecutive failure reaches 3 and
        // calls triggerReconnect. Later failures keep calling it, and it returns at once while a
        // reconnect runs.
        int failures = consecutiveFailures.incrementAndGet();
        log.warn("\u8fde\u63a5\u5931\u8d25\u8ba1\u6570: {}/{}", failures, MAX_CONSECUTIVE_FAILURES);

        if (failures >= MAX_CONSECUTIVE_FAILURES) {
            triggerReconnect();
        }
    }

    /**
     * 触发自动重连
     */
    private void triggerReconnect() {
        // compareAndSet lets only the first of several concurrent callers (heartbeat, frame or
        // photo threads) start the task.
        if (!isReconnecting.compareAndSet(false, true)) {
            return;  // 已在重连中
        }

        notifyConnectionState(ConnectionState.RECONNECTING);

        // Runs on the shared pool rather than the heartbeat or caller thread. This way
        // stopHeartbeat never awaits the thread it runs on, and the caller is not blocked by the 3
        // s wait.
        threadPoolManager.submitCommonTask(() -> {
            try {
                log.info("\u5f00\u59cb\u81ea\u52a8\u91cd\u8fde\u4f73\u80fd\u76f8\u673a...");

                // 停止前记录 LiveView 状态，停止会将其清除
                boolean wasLiveViewRunning = isLiveViewRunning.get();

                // 停止旧的
                stopCanonCameraInternal();
                // Pauses between terminate and re-initialize. The callback sees RECONNECTING, then
                // DISCONNECTED from the stop, then CONNECTED, DISCONNECTED or ERROR.
                Thread.sleep(3000);

                // 尝试重连
                int result = startCanonCamera(false);

                // startCanonCamera(false) is used, so the reconnect does not restart the heartbeat
                // stopped above.
                if (result == 0) {
                    log.info("\u4f73\u80fd\u76f8\u673a\u81ea\u52a8\u91cd\u8fde\u6210\u529f");
                    // Resumes live view only if it was running before the stop.
                    if (wasLiveViewRunning) {
                        startLiveView();
                    }
                } else {
                    log.error("\u4f73\u80fd\u76f8\u673a\u81ea\u52a8\u91cd\u8fde\u5931\u8d25\uff0c\u72b6\u6001\u7801: {}", result);
                    notifyConnectionState(ConnectionState.DISCONNECTED);
                }
            } catch (Exception e) {
                log.error("\u81ea\u52a8\u91cd\u8fde\u5f02\u5e38", e);
                notifyConnectionState(ConnectionState.ERROR);
            } finally {
                // Cleared in finally so that a failed or thrown reconnect still allows a later
                // one.
                isReconnecting.set(false);
            }
        });
    }

    /**
     * With no callback set, state changes are visible only through getCurrentState. A throwing
     * callback is logged and does not stop the caller.
     */
    private void notifyConnectionState(ConnectionState state) {
        if (connectionStateCallback != null) {
            try {
                connectionStateCallback.accept(state);
            } catch (Exception e) {
                log.warn("\u8fde\u63a5\u72b6\u6001\u56de\u8c03\u5f02\u5e38", e);
            }
        }
    }

    // ============================================================
    // 相机控制实现
    // ============================================================

    @Override
    public int stopCanonCamera() {
        stopCanonCameraInternal();
        // Returns 1 whether or not the stop succeeded.
        return 1;
    }

    /**
     * The heartbeat stops first so no check runs while the flags are cleared and the SDK is
     * terminated; frame and photo calls then see an uninitialized camera.
     */
    private void stopCanonCameraInternal() {
        try {
            stopHeartbeat();
            isInitialize.set(false);
            isLiveViewRunning.set(false);

            safeTerminateSDK();

            notifyConnectionState(ConnectionState.DISCONNECTED);
            log.info("\u4f73\u80fd\u76f8\u673a\u5df2\u505c\u6b62");
        } catch (Exception e) {
            log.error("\u505c\u6b62\u4f73\u80fd\u76f8\u673a\u5f02\u5e38", e);
        }
    }

    @Override
    public synchronized int startLiveView() {
        try {
            // Needs a prior successful startCanonCamera; otherwise it returns 1 without calling
            // the SDK.
            if (!isInitialize.get()) {
                log.warn("\u76f8\u673a\u672a\u521d\u59cb\u5316\uff0c\u65e0\u6cd5\u542f\u52a8 LiveView");
                return 1;
            }

            int result = liveViewSDK.StartLiveView();
            if (result == 0) {
                isLiveViewRunning.set(true);
                log.debug("LiveView \u5df2\u542f\u52a8");
            }
            return result;
        } catch (Exception e) {
            log.error("\u542f\u52a8 LiveView \u5f02\u5e38", e);
            return 1;
        }
    }

    @Override
    public synchronized int stopLiveView() {
        try {
            int result = liveViewSDK.StopLiveView();
            // The flag is cleared whatever code the SDK returns, so a later reconnect will not
            // resume live view.
            isLiveViewRunning.set(false);
            log.debug("LiveView \u5df2\u505c\u6b62");
            return result;
        } catch (Exception e) {
            log.error("\u505c\u6b62 LiveView \u5f02\u5e38", e);
            return 1;
        }
    }

    @Override
    public byte[] getLiveViewFrame(int[] dSize, int[] width, int[] height, int[] ree) {
        // Each of the four arrays must be non-null with at least one element, and they are passed
        // to the SDK as given. Every early exit returns an empty array rather than null.
        if (!isInitialize.get()) {
            log.warn("\u76f8\u673a\u672a\u521d\u59cb\u5316\uff0c\u65e0\u6cd5\u83b7\u53d6\u5e27");
            return new byte[0];
        }

        // 参数验证
        if (dSize == null || width == null || height == null || ree == null) {
            log.error("GetLiveViewFrame \u53c2\u6570\u4e3a\u7a7a\u6570\u7ec4");
            return new byte[0];
        }
        if (dSize.length < 1 || width.length < 1 || height.length < 1 || ree.length < 1) {
            log.error("GetLiveViewFrame \u53c2\u6570\u6570\u7ec4\u957f\u5ea6\u4e0d\u8db3");
            return new byte[0];
        }

        // Runs the SDK call on the image-processing pool so that this thread can give up after
        // DEFAULT_TIME_OUT_SECONDS (3 s).
        CompletableFuture<byte[]> future = CompletableFuture.supplyAsync(
                () -> liveViewSDK.GetLiveViewFrame(dSize, width, height, ree),
                threadPoolManager.imageProcessingExecutor()
        );

        try {
            byte[] result = future.get(DEFAULT_TIME_OUT_SECONDS, TimeUnit.SECONDS);
            // Only a non-empty frame resets the counter. An empty or null SDK result is returned
            // as is and neither resets nor raises the count.
            if (result != null && result.length > 0) {
                consecutiveFailures.set(0);  // 重置失败计数
            }
            return result;
        } catch (TimeoutException e) {
            log.warn("\u83b7\u53d6 LiveView \u5e27\u8d85\u65f6");
            future.cancel(true);
            // Timeouts and exceptions both count toward the reconnect threshold.
            handleConnectionFailure();
            return new byte[0];
        } catch (Exception e) {
            log.error("\u83b7\u53d6 LiveView \u5e27\u5f02\u5e38", e);
            future.cancel(true);
            handleConnectionFailure();
            return new byte[0];
        }
    }

    @Override
    public int takePhotoAuto() {
        if (!isInitialize.get()) {
            log.warn("\u76f8\u673a\u672a\u521d\u59cb\u5316\uff0c\u65e0\u6cd5\u62cd\u7167");
            return 1;
        }

        try {
            int result;
            // When settingService.isHalf() is true this calls TakePhotoAuto, otherwise
            // TakePhotoFull, so unlike takePhotoFull the shutter mode here follows the setting.
            if (settingService.isHalf()) {
                result = liveViewSDK.TakePhotoAuto();
            } else {
                result = liveViewSDK.TakePhotoFull();
            }

            if (result == 0) {
                consecutiveFailures.set(0);
            } else {
                // Any nonzero code counts as a connection failure, as does an exception.
                handleConnectionFailure();
            }
            return result;
        } catch (Exception e) {
            log.error("\u62cd\u7167\u5f02\u5e38", e);
            handleConnectionFailure();
            return 1;
        }
    }

    @Override
    public int takePhotoFull() {
        if (!isInitialize.get()) {
            log.warn("\u76f8\u673a\u672a\u521d\u59cb\u5316\uff0c\u65e0\u6cd5\u5168\u6309\u62cd\u7167");
            return 1;
        }

        try {
            int result = liveViewSDK.TakePhotoFull();
            if (result == 0) {
                consecutiveFailures.set(0);
                log.debug("\u5168\u6309\u62cd\u7167\u6210\u529f");
            } else {
                log.warn("\u5168\u6309\u62cd\u7167\u5931\u8d25\uff0c\u9519\u8bef\u7801: {}", result);
                handleConnectionFailure();
            }
            return result;
        } catch (Exception e) {
            log.error("\u5168\u6309\u62cd\u7167\u5f02\u5e38", e);
            handleConnectionFailure();
            return 1;
        }
    }

    // ============================================================
    // 辅助方法
    // ============================================================

    @Override
    public boolean isRunning() {
        // True from a successful start until a stop, including the stop inside a reconnect.
        return isInitialize.get();
    }

    public void setConnectionStateCallback(Consumer<ConnectionState> callback) {
        this.connectionStateCallback = callback;
    }

    @Override
    public boolean isReconnecting() {
        return isReconnecting.get();
    }

    /**
     * RECONNECTING takes precedence over the other flags. ERROR is never returned here; it is only
     * sent to the callback.
     */
    public ConnectionState getCurrentState() {
        if (isReconnecting.get()) {
            return ConnectionState.RECONNECTING;
        }
        if (isInitialize.get()) {
            return ConnectionState.CONNECTED;
        }
        return ConnectionState.DISCONNECTED;
    }

    // ============================================================
    // 资源释放
    // ============================================================

    @PreDestroy
    public void destroy() {
        // Stops the heartbeat and the SDK on container shutdown, and the callback still receives
        // DISCONNECTED.
        stopCanonCameraInternal();
        log.info("JoySpaceCanonCameraService \u8d44\u6e90\u5df2\u91ca\u653e");
    }
}

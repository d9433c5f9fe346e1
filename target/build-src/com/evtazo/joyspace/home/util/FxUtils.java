package com.evtazo.joyspace.home.util;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaFX 工具类，提供安全的 UI 线程操作方法
 * 
 * 功能：
 * 1. 避免重复调用 Platform.isFxApplicationThread()
 * 2. 统一异常处理
 * 3. 应用关闭状态管理
 */
public class FxUtils {

    private static final Logger log = LoggerFactory.getLogger(FxUtils.class);
    /**
     * Starts true. The code here only ever sets it to false, so after shutdown no task runs again.
     */
    private static final AtomicBoolean applicationRunning = new AtomicBoolean(true);

    /**
     * 标记应用正在关闭
     * 调用此方法后，runLaterSafe 将不再执行新的任务
     */
    public static void shutdown() {
        applicationRunning.set(false);
        log.info("FxUtils 已标记应用关闭，后续 runLaterSafe 调用将被忽略");
    }

    /**
     * 判断应用是否正在运行
     */
    public static boolean isApplicationRunning() {
        return applicationRunning.get();
    }

    /**
     * 安全地在 UI 线程执行任务
     * 
     * 特性：
     * - 如果已在 UI 线程，直接执行
     * - 如果不在 UI 线程，使用 Platform.runLater 延迟执行
     * - 如果应用已关闭，忽略所有 UI 操作（避免异常）
     * - 自动捕获异常，避免应用崩溃
     * 
     * @param runnable 要执行的任务
     */
    public static void runLaterSafe(Runnable runnable) {
        if (!applicationRunning.get()) {
            log.debug("应用已关闭，忽略 runLaterSafe 调用");
            return;
        }

        // On the FX thread the task runs at once, before this method returns.
        if (Platform.isFxApplicationThread()) {
            // 已在 UI 线程，直接执行
            try {
                // Exceptions are logged and swallowed; Errors still propagate.
                runnable.run();
            } catch (Exception e) {
                log.error("执行 UI 任务失败", e);
            }
        } else {
            // 不在 UI 线程，使用 Platform.runLater 延迟执行
            Platform.runLater(() -> {
                // 再次检查应用状态（可能在排队期间应用被关闭）
                if (!applicationRunning.get()) {
                    log.debug("应用已关闭，跳过任务执行");
                    return;
                }
                
                try {
                    runnable.run();
                } catch (Exception e) {
                    log.error("执行 UI 任务失败", e);
                }
            });
        }
    }

    /**
     * 执行 UI 线程操作，并记录日志
     * 
     * @param runnable 要执行的任务
     * @param taskName 任务名称（用于日志）
     */
    public static void runLaterSafe(Runnable runnable, String taskName) {
        // Unlike the one-argument version, this always queues the task, even when called on the FX
        // thread.
        if (!applicationRunning.get()) {
            log.debug("应用已关闭，忽略 {} 任务", taskName);
            return;
        }

        // The flag is checked again when the task runs, because shutdown may happen while it waits
        // in the queue.
        Platform.runLater(() -> {
            if (!applicationRunning.get()) {
                log.debug("应用已关闭，跳过 {} 任务", taskName);
                return;
            }

            try {
                runnable.run();
            } catch (Exception e) {
                log.error("执行 {} 任务失败", taskName, e);
            }
        });
    }
}

package com.evtazo.joyspace.home.component;

import com.evtazo.joyspace.home.util.I18nMessageUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.layout.StackPane;

import org.controlsfx.control.MaskerPane;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 包装内容的 StackPane，用于自动铺满父容器
 */
public class MaskerRootPane extends StackPane {

    private static final Logger log = LoggerFactory.getLogger(MaskerRootPane.class);

    private MaskerPane maskerPane;
    private Parent content;

    /**
     *  全局定时调度器（单例，所有区域共享）
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        // Daemon thread, so the single scheduler shared by every instance never keeps the JVM
        // alive at exit.
        Thread t = new Thread(r, "MaskerTimeout-Scheduler");
        t.setDaemon(true);
        return t;
    });

    /**
     * 当前的超时任务（每个实例独立）
     */
    private ScheduledFuture<?> timeoutFuture;


    public MaskerRootPane(Parent content) {
        this.content = content;
        init();
    }

    private void init() {
        maskerPane = new MaskerPane();
        maskerPane.setOpacity(0.7);
        maskerPane.setText(I18nMessageUtils.getMessage("maskPane.text"));
        maskerPane.setVisible(false);

        // 关键：让 MaskerPane 填满整个 StackPane（自动响应窗口变化）
        maskerPane.prefWidthProperty().bind(widthProperty());
        maskerPane.prefHeightProperty().bind(heightProperty());
        maskerPane.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        // Order matters: StackPane paints later children on top, so the masker must be added after
        // the content to cover it.
        getChildren().addAll(content, maskerPane);

        // 可选：让 StackPane 本身透明，不干扰原有背景
        setStyle("-fx-background-color: transparent;");
    }

    public MaskerPane getMaskerPane() {
        return maskerPane;
    }

    public void showMasker() {
        cancelTimeout();//在显示遮罩时，先取消之前的超时任务。

        // Visibility changes go through runLater so callers may be on any thread. isMaskerVisible
        // reflects a change only after the queued task has run.
        Platform.runLater(() -> {
            maskerPane.setVisible(true);
        });
    }
    /**
     *  显示遮罩并设置超时自动隐藏
     * @param timeoutMillis 超时时间（毫秒）
     */
    public void showMaskerWithTimeout(long timeoutMillis) {
        // Show first, then schedule. Both steps cancel any earlier timeout, so only the newest
        // timeout can fire.
        showMasker();
        scheduleTimeout(timeoutMillis);
    }

    public void hideMasker() {
        cancelTimeout();

        Platform.runLater(() -> {
            maskerPane.setVisible(false);
        });
    }
    /**
     * 设置遮罩文本
     */
    public void setMaskerText(String text) {

        Platform.runLater(() -> maskerPane.setText(text));
    }
    /**
     *  设置超时定时器
     */
    private void scheduleTimeout(long timeoutMillis) {
        cancelTimeout();

        // Only this timeout path restores the default text. hideMasker leaves any text set through
        // setMaskerText in place.
        timeoutFuture = scheduler.schedule(() -> {
            // 记录日志
            log.warn("遮罩层超时，自动隐藏 (timeout: {}ms)", timeoutMillis);
            // 在 JavaFX UI 线程中执行隐藏
            Platform.runLater(() -> {
                maskerPane.setVisible(false);
                maskerPane.setText(I18nMessageUtils.getMessage("maskPane.text"));//还原默认文案
            });
        }, timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * 取消当前的超时定时任务（在 hideMasker 或新 showMasker 时调用）
     */
    private void cancelTimeout() {
        // A future that has already completed is left in the field. The next call skips it, and
        // scheduleTimeout overwrites it.
        if (timeoutFuture != null && !timeoutFuture.isDone()) {
            timeoutFuture.cancel(false);
            timeoutFuture = null;
        }
    }

    public boolean isMaskerVisible() {
        return maskerPane.isVisible();
    }

}

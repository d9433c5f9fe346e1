package com.evtazo.joyspace.home.service.camera.impl;

import cn.hutool.core.util.ObjectUtil;

import com.evtazo.joyspace.home.service.camera.JoySpaceVoiceLoopPlayService;

import java.util.concurrent.atomic.AtomicReference;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 音频循环播放器服务（单一音频源）
 * <p>
 * 该服务类实现 {@link JoySpaceVoiceLoopPlayService} 接口，
 * 专注于单个音频源的间隔循环播放。适用于背景音乐、定时提示音等场景。
 * </p>
 * <p>
 * 核心特性：
 * <ul>
 *     <li>固定间隔循环播放（默认5秒）</li>
 *     <li>支持开始/停止控制</li>
 *     <li>动态切换音频源</li>
 * </ul>
 * </p>
 */
@Service
public class JoySpaceVoiceLoopPlayServiceImpl implements JoySpaceVoiceLoopPlayService {

    /**
     * SLF4J 日志记录器
     *
     * <p>用于记录服务运行过程中的日志信息</p>
     */
    private static final Logger log = LoggerFactory.getLogger(JoySpaceVoiceLoopPlayServiceImpl.class);

    /**
     * 音频文件路径原子引用
     *
     * <p>使用 AtomicReference 存储当前的音频文件路径，确保多线程环境下的安全访问。</p>
     * <p>初始值为空字符串，表示尚未设置任何音频源。</p>
     */
    private final AtomicReference<String> filePathAtomicReference = new AtomicReference<>("");

    /**
     * 服务运行状态标志
     *
     * <p>使用 AtomicReference 存储服务的开始/停止状态，确保线程安全。</p>
     * <p>初始值为 false，表示服务处于停止状态。</p>
     */
    private final AtomicReference<Boolean> isStart = new AtomicReference<>(false);

    /**
     * 当前媒体播放器实例
     *
     * <p>用于播放音频文件的核心组件。使用 volatile 关键字确保多线程环境下的可见性。</p>
     * <p>在切换音频源时会被重新创建。</p>
     */
    private volatile MediaPlayer currentMediaPlayer;

    /**
     * 延迟播放定时器
     *
     * <p>用于实现音频播放之间的间隔控制。</p>
     * <p>在音频播放结束后触发，延迟指定时间后再次播放音频，实现循环播放效果。</p>
     */
    private volatile PauseTransition delay;

    /**
     * 播放间隔时间（单位：秒）
     *
     * <p>定义音频播放之间的延迟时间，默认为5秒。</p>
     */
    private final double interval = 5.0d;

    /**
     * 设置音频文件地址并初始化播放器
     *
     * <p>该方法为线程安全方法（synchronized），用于设置音频源地址并初始化媒体播放器实例。</p>
     * <p>设置新音频源前会自动停止当前播放。地址为空时保留原地址。</p>
     *
     * @param voiceFileAddress 音频文件地址
     */
    @Override
    public synchronized void setVoiceFileAddress(String voiceFileAddress) {
        // stopVoice only queues its work on the FX thread. That stop runs after this method
        // returns but before the rebuild queued below.
        stopVoice();
        String oldAddress = filePathAtomicReference.get();

        // A null or empty address keeps the previous one.
        if (ObjectUtil.isNotEmpty(voiceFileAddress)) {
            filePathAtomicReference.set(voiceFileAddress);
        }
        // oldAddress is never null, so equals is safe. An empty argument differs from a stored
        // address, so it rebuilds the player with the old address.
        if (!oldAddress.equals(voiceFileAddress)) {
            // The player is created and disposed only on the FX application thread.
            Platform.runLater(() -> {
                if (currentMediaPlayer != null) {
                    currentMediaPlayer.dispose();
                    currentMediaPlayer = null;
                }
                // The address is read when the task runs, so queued rebuilds all use the latest
                // address.
                Media media = new Media(filePathAtomicReference.get());
                currentMediaPlayer = new MediaPlayer(media);
                currentMediaPlayer.setVolume(1.0);
                currentMediaPlayer.setOnEndOfMedia(() -> {
                    if (isStart.get()) {
                        // The pause between loops comes from the timer created in startVoice.
                        delay.playFromStart();  // 从头开始播放
                    }
                });
                // Playback starts on ready only if startVoice has already set the flag.
                currentMediaPlayer.setOnReady(() -> {
                    if (isStart.get()) {
                        currentMediaPlayer.play();
                    }
                });
                //媒体加载失败
                currentMediaPlayer.setOnError(() -> {
                    log.error("\u97f3\u9891\u9519\u8bef\uff1a{}", currentMediaPlayer.getError().getMessage());
                });

            });
        }
    }

    /**
     * 启动音频循环播放
     *
     * <p>使用 Platform.runLater 确保在 JavaFX 应用线程中执行，避免线程安全问题。</p>
     * <p>启动后会创建延迟播放逻辑，实现间隔循环播放效果。</p>
     */
    @Override
    public void startVoice() {
        Platform.runLater(() -> {
            isStart.set(true);
            if (currentMediaPlayer == null) {
                // This throws on the FX thread, so the caller of startVoice does not see it, and
                // isStart stays true.
                throw new IllegalStateException("\u8bf7\u5148\u8bbe\u7f6e\u97f3\u9891\u6e90\uff08\u8c03\u7528updateAudioSource\uff09");
            }

            if (isStart.get() && currentMediaPlayer != null) {
                playCurrent();
            }

            // Each call replaces the timer with a new 5 s pause.
            delay = new PauseTransition(Duration.seconds(interval));
            delay.setOnFinished(event -> {
                if (isStart.get() && currentMediaPlayer != null) {
                    playCurrent();
                }
            });
        });
    }

    /**
     * 停止音频播放并重置状态
     *
     * <p>执行操作：
     * <ul>
     *     <li>将运行标志设置为 false</li>
     *     <li>停止当前播放</li>
     * </ul>
     * </p>
     */
    @Override
    public void stopVoice() {
        Platform.runLater(() -> {
            isStart.set(false);
            if (currentMediaPlayer != null) {
                currentMediaPlayer.stop();
            }
        });
    }

    /**
     * 播放当前音频
     *
     * <p>私有辅助方法，重置播放位置到起点并开始播放。</p>
     */
    private void playCurrent() {
        if (currentMediaPlayer == null) {
            return;
        }
        // Seeking to zero makes a replay start from the beginning after a stop or end of media.
        currentMediaPlayer.seek(Duration.ZERO);
        currentMediaPlayer.play();
    }

    /**
     * 对象销毁时的资源清理方法
     *
     * <p>在对象被垃圾回收前调用，执行以下操作：
     * <ul>
     *     <li>停止音频播放</li>
     *     <li>释放媒体播放器资源</li>
     * </ul>
     * </p>
     *
     * @throws Throwable
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        stopVoice();
        if (currentMediaPlayer != null) {
            currentMediaPlayer.dispose();
        }
    }
}

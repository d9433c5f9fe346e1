package com.evtazo.joyspace.home.listener;

import java.io.File;

/**
 * onCancel is the only callback with a default body; implementers must supply every other one.
 */
public interface DownloadListener {
    // 进度更新回调
    void onProgress(long currentBytes, long totalBytes);

    // 下载成功回调
    void onSuccess(File file);

    // 下载失败回调（带重试信息）
    void onFailure(Throwable t, int attemptCount, int totalThreads);

    // 重试事件回调
    void onRetry(int currentAttempt, int maxAttempts, int delayMs, int threadId);

    // 网络评估回调
    void onNetworkEvaluation(String resultLog);

    // 下载取消回调（可选）
    default void onCancel() {
    }
}

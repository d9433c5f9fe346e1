/*
 * Downloads a URL to a local file with OkHttp, resuming from the bytes already on disk when the
 * server advertises range support. The public entry point first checks offline mode and rates the
 * link to the URL's host and port with NetWorkEvaluationUtil. It maps that rating to connect and
 * read timeouts, probes range support with a HEAD request and makes sure the parent directory
 * exists, then hands off to a recursive internal method. Each internal call makes one asynchronous
 * attempt. Its OkHttp callback either reports success or sleeps a quality-based delay and calls
 * the internal method again with the retry count plus one, for at most five retries and six
 * attempts. Results reach the caller only through the DownloadListener, so the public method can
 * return before any bytes arrive.
 */
package com.evtazo.joyspace.home.service.impl;

import cn.hutool.core.util.ObjectUtil;

import com.evtazo.joyspace.home.listener.DownloadListener;
import com.evtazo.joyspace.home.model.network.NetworkEvaluationResult;
import com.evtazo.joyspace.home.service.CommonUrlDownloaderService;
import com.evtazo.joyspace.home.service.SettingService;
import com.evtazo.joyspace.home.util.NetWorkEvaluationUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * A Spring singleton with no per-download fields: every OkHttpClient is built locally, and the
 * recursion passes all attempt state as parameters.
 */
@Service
public class CommonUrlDownloaderServiceImpl implements CommonUrlDownloaderService {

    private final Logger logger = LoggerFactory.getLogger(CommonUrlDownloaderServiceImpl.class);

    /**
     * Null is tolerated by the offline check below, in which case offline mode counts as off.
     */
    @Resource
    private SettingService settingService;

    // 系统默认最大重试次数
    private static final int MAX_RETRY_COUNT = 5;

    // 基础超时时间（秒）- 用于网络评估失败时的默认值
    private static final int BASE_CONNECT_TIMEOUT = 10;
    /**
     * Fallback timeouts in seconds, used when the host cannot be parsed, when the evaluation
     * result is null, and for the EXCELLENT level; the connect value also bounds the range probe.
     */
    private static final int BASE_READ_TIMEOUT = 60;

    // 文件下载缓冲区大小
    private static final int BUFFER_SIZE = 8192;

    /**
     * 通用URL下载（自动断点续传）
     * 使用网络质量评估 + 重试机制：
     * 1. 执行网络质量评估，根据评估结果设置合理的超时参数
     * 2. 下载失败时自动重试（默认最大重试5次）
     * 3. 检测目标服务器是否支持Range断点续传，支持则只补全未完成部分，不支持则删除重新下载
     * 4. 每次重试都基于本地已下载文件大小作为断点，重新计算服务器剩余文件大小
     * 5. 6次下载机会全部失败后，明确提示为下载失败
     *
     * @param downloadUrl  待下载的URL地址
     * @param saveFilePath 本地保存文件路径
     * @param listener     下载监听器（回调报告进度、成功/失败，以及重试相关信息）
     */
    @Override
    public void downloadWithRetry(String downloadUrl, String saveFilePath, DownloadListener listener) {
        try {
            // 检查离线模式开关
            if (settingService != null && settingService.getOfflineMode()) {
                // Offline mode reports one failed attempt out of one instead of using the retry
                // budget.
                logger.info("[离线模式] 跳过文件下载: {}", downloadUrl);

                // 离线模式下直接返回失败，提示无法下载
                if (listener != null) {
                    listener.onFailure(new IOException("离线模式，跳过下载"), 1, 1);
                }
                return;
            }

            NetworkEvaluationResult netResult = null;
            TimeoutConfig timeoutConfig = null;
            boolean isRangeSupported = false;

            // 步骤1：执行网络质量评估并获取超时配置
            String targetHost = extractHostFromUrl(downloadUrl);
            int targetPort = extractPortFromUrl(downloadUrl);
            if (ObjectUtil.isNotEmpty(targetHost)) {
                netResult = NetWorkEvaluationUtil.evaluate(targetHost, targetPort);
                listener.onNetworkEvaluation(netResult.getConclusion()); // 通知监听器网络评估结果
                timeoutConfig = calculateTimeoutByNetworkQuality(netResult); // 根据评估结果设置超时
            } else {
                // 主机解析失败时使用默认超时配置
                timeoutConfig = new TimeoutConfig(BASE_CONNECT_TIMEOUT, BASE_READ_TIMEOUT);
                listener.onNetworkEvaluation("解析主机失败，使用基础超时配置");
            }

            // 步骤2：检测目标服务器是否支持Range断点续传
            isRangeSupported = checkRangeSupport(downloadUrl);
            // The probe runs once per download; every retry reuses this answer rather than probing
            // again.
            logger.info("目标服务器{}Range断点续传", isRangeSupported ? "支持" : "不支持");

            // 检查文件父目录
            File saveFile = new File(saveFilePath);
            // The directory must exist before the callback opens the file with RandomAccessFile,
            // which does not create missing parent directories.
            if (!saveFile.getParentFile().exists() && !saveFile.getParentFile().mkdirs()) {
                // Reported as attempt 0 because no request has been sent yet.
                listener.onFailure(new IOException("创建文件父目录失败：" + saveFile.getParent()), 0, MAX_RETRY_COUNT);
                return;
            }

            // 步骤3：开始下载（支持重试逻辑，内部会基于本地文件大小计算断点）
            downloadWithRetryInternal(downloadUrl, saveFile, isRangeSupported, listener, 0, timeoutConfig, netResult);
        } catch (Exception e) {
            // Any exception during setup, whether from evaluation, probing or the listener,
            // becomes one failure callback with count 0 and no retry.
            logger.error("普通URL下载初始化失败", e);
            listener.onFailure(new IOException("下载初始化失败：" + e.getMessage()), 0, MAX_RETRY_COUNT);
        }
    }

    /**
     * 内部递归实现：支持重试逻辑，每次重试都基于本地文件大小计算断点
     *
     * @param currentRetryCount 当前已重试次数（初始0）
     * @param timeoutConfig     超时配置（连接+读取）
     * @param netResult         网络评估结果（用于日志和策略调整）
     */
    private void downloadWithRetryInternal(String downloadUrl, File saveFile,
                                           boolean isRangeSupported, DownloadListener listener,
                                           int currentRetryCount, TimeoutConfig timeoutConfig,
                                           NetworkEvaluationResult netResult) {
        // Exceptions thrown while preparing an attempt reach the catch at the bottom and end the
        // download; only failures delivered to the OkHttp callback are retried.
        try {
            // 本地已下载大小，只赋值一次以便在回调中使用
            long downloadedSize;

            // 每次重试都根据本地文件大小初始化断点（仅支持Range时生效）
            // 本地已下载大小作为服务器请求的起始点（下载断点）
            if (saveFile.exists() && saveFile.length() > 0) {
                // 本地文件大小虽非0，但需判断是否完整（完整则跳过下载）
                if (isFileComplete(downloadUrl, saveFile)) {
                    // Complete means the local length equals the HEAD Content-Length, so success
                    // is reported without sending any GET.
                    logger.info("文件已完整下载，跳过下载: {} ({} bytes)", saveFile.getAbsolutePath(), saveFile.length());
                    listener.onSuccess(saveFile);
                    return;
                }
                // An incomplete file is kept as the resume point when ranges work. Without range
                // support it must be removed, because mode "rw" would otherwise leave stale bytes
                // past the new content.
                if (isRangeSupported) {
                    // 支持Range：基于本地文件大小计算断点，只下载剩余部分
                    downloadedSize = saveFile.length();
                    logger.info("检测到断点，从 {} 字节开始续传（重试次数：{}）", downloadedSize, currentRetryCount);
                } else {
                    downloadedSize = 0;
                    if (!saveFile.delete()) {
                        // A failed delete ends the download at once, leaving the remaining retries
                        // unused.
                        listener.onFailure(new IOException("删除旧文件失败，无法重新下载"), currentRetryCount, MAX_RETRY_COUNT);
                        return;
                    }
                    logger.info("服务器不支持Range且文件不完整，删除旧文件重新下载（重试次数：{}）", currentRetryCount);
                }
            } else {
                // A missing or empty file starts from byte 0 whatever the range support.
                downloadedSize = 0;
            }

            // 构建OkHttpClient（支持动态超时配置）
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(timeoutConfig.connectTimeout, TimeUnit.SECONDS)
                    .readTimeout(timeoutConfig.readTimeout, TimeUnit.SECONDS)
                    .build();

            // 构建请求：支持Range时设置断点（bytes=downloadedSize-）
            Request.Builder requestBuilder = new Request.Builder().url(downloadUrl);
            // Example: 4096 bytes on disk gives the header "Range: bytes=4096-", asking for
            // everything from offset 4096 to the end.
            if (isRangeSupported && downloadedSize > 0) {
                requestBuilder.addHeader("Range", "bytes=" + downloadedSize + "-");
            }
            Request request = requestBuilder.build();
            // enqueue runs the call on OkHttp's dispatcher and returns immediately, so the
            // callbacks below run on a dispatcher thread, not the caller's.
            Call call = okHttpClient.newCall(request);

            // 异步下载
            call.enqueue(new Callback() {
                @Override
                public void onFailure(@NotNull Call call, @NotNull IOException e) {
                    // A canceled call is not retried: the listener gets onCancel and then a
                    // failure carrying the current count.
                    if (call.isCanceled()) {
                        listener.onCancel();
                        listener.onFailure(new IOException("下载已取消"), currentRetryCount, MAX_RETRY_COUNT);
                    } else if (currentRetryCount < MAX_RETRY_COUNT) {
                        // 重试：下次调用会根据本地文件重新计算断点
                        int nextRetryCount = currentRetryCount + 1;
                        // Trace: a failure at count 0 reports retry 1 of 5; a failure at count 5
                        // takes the else branch, so there are at most six attempts.
                        listener.onRetry(nextRetryCount, MAX_RETRY_COUNT,
                                timeoutConfig.connectTimeout, timeoutConfig.readTimeout);

                        // 延迟重试：根据网络质量调整延迟时间
                        long delay = calculateRetryDelay(netResult);
                        try {
                            // Blocks this callback thread for 1 to 10 seconds, depending on
                            // quality, before the next attempt is prepared.
                            Thread.sleep(delay);
                        } catch (InterruptedException ie) {
                            // Restores the interrupt flag and stops retrying instead of sleeping
                            // again.
                            Thread.currentThread().interrupt();
                            listener.onFailure(ie, nextRetryCount, MAX_RETRY_COUNT);
                            return;
                        }

                        // The next attempt recomputes its resume point from the file length this
                        // one left, then only enqueues and returns, so the stack does not deepen
                        // with each retry.
                        downloadWithRetryInternal(downloadUrl, saveFile, isRangeSupported,
                                listener, nextRetryCount, timeoutConfig, netResult);
                    } else {
                        // 达到6次下载机会，明确下载失败
                        listener.onFailure(new IOException("达到最大重试次数（" + MAX_RETRY_COUNT + "），最后错误：" + e.getMessage()),
                                currentRetryCount, MAX_RETRY_COUNT);
                    }
                }

                @Override
                public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                    // Non-2xx codes go into the same retry path as network errors, because
                    // onFailure here is the callback's own method with its cancel check and
                    // counting.
                    if (!response.isSuccessful()) {
                        onFailure(call, new IOException("下载失败，响应码：" + response.code() + "，响应信息：" + response.message()));
                        return;
                    }

                    ResponseBody responseBody = response.body();
                    if (responseBody == null) {
                        onFailure(call, new IOException("响应体为空，无法下载"));
                        return;
                    }

                    // 计算总大小（用于进度显示，基于当前服务器响应的剩余大小+本地已下载大小）
                    // 仅当服务器返回206时才从断点续写，否则从头写入完整内容
                    long startOffset = (isRangeSupported && downloadedSize > 0 && response.code() == 206)
                            ? downloadedSize : 0;
                    // Example: 4096 bytes resumed and a 206 body of 6000 bytes give totalSize
                    // 10096; a 200 reply, even to a range request, is written from offset 0 with
                    // the body length as total.
                    long totalSize = (startOffset > 0)
                            ? startOffset + responseBody.contentLength() // 续传：本地已下载+服务器剩余
                            : responseBody.contentLength(); // 首次下载：服务器总大小（可能为-1）

                    // 服务器未返回总大小时，仍显示已下载字节数
                    if (totalSize == -1) {
                        // Progress still advances in this case, but the completeness check below
                        // is skipped.
                        logger.warn("服务器未返回文件总大小，进度展示为已下载字节数（重试次数：{}）", currentRetryCount);
                    }

                    // 写入文件（从断点位置开始写入）
                    try (InputStream is = responseBody.byteStream();
                         RandomAccessFile raf = new RandomAccessFile(saveFile, "rw")) {
                        // Mode "rw" opens the file without truncating it, so seeking to
                        // startOffset writes right after the bytes already on disk. When
                        // nothing is resumed, the offset is 0.
                        raf.seek(startOffset); // 跳转到断点位置开始写入（核心断点逻辑）
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int len;
                        // Counting starts at the resume offset, so progress and the final length
                        // check cover the whole file rather than only this response.
                        long currentDownloaded = startOffset;

                        while ((len = is.read(buffer)) != -1) {
                            raf.write(buffer, 0, len);
                            currentDownloaded += len;
                            // Called once per read of up to 8192 bytes, on the callback thread.
                            listener.onProgress(totalSize, currentDownloaded); // 回调进度
                        }

                        // 验证文件完整性
                        if (totalSize != -1 && currentDownloaded != totalSize) {
                            // A short body, e.g. 9000 of 10096 bytes, counts as a failure; the
                            // retry resumes from the file's new length when ranges are supported.
                            onFailure(call, new IOException("下载不完整，预期：" + totalSize + "字节，实际：" + currentDownloaded + "字节"));
                        } else {
                            listener.onSuccess(saveFile);
                        }
                    } catch (IOException e) {
                        // 写入文件失败，按失败处理（触发重试）
                        onFailure(call, new IOException("文件写入失败：" + e.getMessage(), e));
                    } finally {
                        // Runs only after any onFailure call above has returned, that is, after
                        // its retry delay and the next attempt's enqueue.
                        responseBody.close(); // 确保关闭响应体，避免资源泄漏
                    }
                }
            });

        } catch (Exception e) {
            // These failures happen before enqueue, so the retry budget is not consulted.
            logger.error("下载执行失败（重试次数：{}）", currentRetryCount, e);
            listener.onFailure(new IOException("下载执行失败：" + e.getMessage()), currentRetryCount, MAX_RETRY_COUNT);
        }
    }

    /**
     * 检测目标服务器是否支持Range断点续传
     */
    private boolean checkRangeSupport(String downloadUrl) {
        // callTimeout caps the whole HEAD exchange at 5 seconds, so a silent server costs at most
        // that before range support is taken as absent.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(BASE_CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .callTimeout(5, TimeUnit.SECONDS) // 快速检测避免阻塞
                .build();

        try (Response response = client.newCall(
                new Request.Builder().url(downloadUrl).head().build()).execute()) {
            // 只要Accept-Ranges不是none，就认为支持Range
            String acceptRanges = response.header("Accept-Ranges");
            // Example: "bytes" gives true, while "none" in any letter case or a missing header
            // gives false.
            return acceptRanges != null && !"none".equalsIgnoreCase(acceptRanges);
        } catch (Exception e) {
            logger.warn("检测Range支持失败，默认不支持：{}", e.getMessage());
            return false;
        }
    }

    /**
     * 根据网络质量评估结果计算超时时间
     */
    private TimeoutConfig calculateTimeoutByNetworkQuality(NetworkEvaluationResult result) {
        if (result == null) {
            return new TimeoutConfig(BASE_CONNECT_TIMEOUT, BASE_READ_TIMEOUT);
        }

        // Filled by the switch below; every branch sets both fields.
        TimeoutConfig config = new TimeoutConfig();

        // 根据网络质量等级调整超时时间
        switch (result.getQualityLevel()) {
            // Across all levels the read timeout is six times the connect timeout, e.g. 15 and 90
            // seconds for GOOD.
            case EXCELLENT: // 优秀网络：基础超时
                config.connectTimeout = BASE_CONNECT_TIMEOUT;
                config.readTimeout = BASE_READ_TIMEOUT;
                break;
            case GOOD: // 良好网络：正常超时
                config.connectTimeout = 15;
                config.readTimeout = 90;
                break;
            case POOR: // 较差网络：延长超时
                config.connectTimeout = 20;
                config.readTimeout = 120;
                break;
            case BAD: // 极差网络：大幅延长超时
                config.connectTimeout = 30;
                config.readTimeout = 180;
                break;
            // Any other level gets the same values as POOR.
            default: // 其他质量：使用中等超时
                config.connectTimeout = 20;
                config.readTimeout = 120;
                break;
        }

        logger.info("网络质量{}，设置超时：连接{}秒，读取{}秒",
                result.getQualityLevel(), config.connectTimeout, config.readTimeout);
        return config;
    }

    /**
     * 根据网络质量计算重试延迟（质量越差，延迟越长）
     */
    private long calculateRetryDelay(NetworkEvaluationResult result) {
        // Delays are in milliseconds; a null result, as when the host could not be parsed, waits 3
        // seconds.
        if (result == null) return 3000; // 默认3秒

        switch (result.getQualityLevel()) {
            case EXCELLENT: return 1000; // 优秀：1秒
            case GOOD: return 2000;      // 良好：2秒
            case POOR: return 5000;      // 较差：5秒
            case BAD: return 10000;      // 极差：10秒
            default: return 3000;        // 其他：3秒
        }
    }

    /**
     * 从URL中提取主机名
     */
    private String extractHostFromUrl(String url) {
        try {
            URL urlObj = new URL(url);
            return urlObj.getHost();
        } catch (MalformedURLException e) {
            logger.error("解析URL主机名失败", e);
            return "";
        }
    }

    /**
     * 从URL中提取端口号
     */
    private int extractPortFromUrl(String url) {
        try {
            URL urlObj = new URL(url);
            // getPort returns -1 when the URL names no port, so the scheme's default port is used
            // instead.
            return urlObj.getPort() == -1 ? urlObj.getDefaultPort() : urlObj.getPort();
        } catch (MalformedURLException e) {
            logger.error("解析URL端口失败，默认使用443", e);
            // A URL that fails here also yields an empty host, so this fallback port is never
            // passed to the evaluation.
            return 443;
        }
    }

    /**
     * 验证本地文件是否完整（基于服务器Content-Length）
     * 返回true表示文件已完整，应跳过下载
     */
    private boolean isFileComplete(String downloadUrl, File localFile) {
        try {
            // Redirects are not followed, so a 3xx reply is not successful and the file counts as
            // incomplete.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .followRedirects(false)  // 禁止跟随重定向
                    .followSslRedirects(false)
                    .build();

            Request request = new Request.Builder()
                    .url(downloadUrl)
                    .head()  // HEAD请求只获取头信息，不下载文件内容
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    String contentLengthStr = response.header("Content-Length");
                    if (contentLengthStr != null && !contentLengthStr.isEmpty()) {
                        // A non-numeric header throws NumberFormatException, which the outer catch
                        // turns into false.
                        long serverFileSize = Long.parseLong(contentLengthStr);
                        long localFileSize = localFile.length();

                        // Only exact equality counts, so a local file larger than the server's
                        // size is also reported as incomplete.
                        boolean isComplete = (localFileSize == serverFileSize);
                        logger.debug("文件完整性检查: 本地={} bytes, 服务器={} bytes, 完整={}",
                                    localFileSize, serverFileSize, isComplete);
                        return isComplete;
                    } else {
                        // 服务器没有返回Content-Length，保守处理：假设文件不完整
                        logger.debug("服务器未返回 Content-Length，认为文件不完整");
                    }
                } else {
                    logger.debug("HEAD 请求失败: {}", response.code());
                }
            }
        } catch (Exception e) {
            // 检查失败时保守处理：假设文件不完整，需要重新下载
            logger.debug("HEAD 请求异常，保守认为需要重新下载: {}", e.getMessage());
        }

        // Every path that cannot confirm the size ends here, sending the caller on to resume or
        // re-download.
        return false;
    }

    /**
     * 超时配置类：封装连接超时和读取超时
     */
    private static class TimeoutConfig {
        /**
         * Both values are seconds, passed to OkHttp with TimeUnit.SECONDS.
         */
        int connectTimeout;
        int readTimeout;

        /**
         * Used by calculateTimeoutByNetworkQuality, which assigns the fields after construction.
         */
        public TimeoutConfig() {
        }

        public TimeoutConfig(int connectTimeout, int readTimeout) {
            this.connectTimeout = connectTimeout;
            this.readTimeout = readTimeout;
        }
    }
}

/*
 * Downloads a file from a presigned URL into a local path with OkHttp's asynchronous call,
 * resuming from the current local file length through a Range header and reporting network
 * evaluation, progress, retries, success and failure to a DownloadListener. On the first download
 * it probes the URL's host and port through NetWorkEvaluationUtil, and the quality level it
 * returns sets both the connect/read timeouts and the sleep between retries. Both results stay in
 * instance fields and are reused by every later download on this bean. A network error, a non-2xx
 * response or a short body re-enters the private overload with the same one-element counter, so
 * each retry re-reads the local file length and resumes from there.
 */
package com.evtazo.joyspace.home.service.impl;

import cn.hutool.core.util.ObjectUtil;

import com.evtazo.joyspace.home.listener.DownloadListener;
import com.evtazo.joyspace.home.model.network.NetworkEvaluationResult;
import com.evtazo.joyspace.home.service.OssPresignedUrlDownloaderService;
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
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * OSS 预签名 URL 带重试的下载服务实现（基于 OkHttp + 异步模式）
 */
@Service
public class OssPresignedUrlDownloaderServiceImpl implements OssPresignedUrlDownloaderService {

    private final Logger logger = LoggerFactory.getLogger(OssPresignedUrlDownloaderServiceImpl.class);

    // 最大重试次数
    private final int maxRetryCount = 5;

    // 动态计算的超时配置
    private TimeoutConfig timeoutConfig;
    // 保存网络评估结果
    private NetworkEvaluationResult netResult;

    // 常量配置
    private static final int BASE_CONNECT_TIMEOUT = 10;  // 基础连接超时（秒）
    /**
     * Timeouts scale from these base seconds by quality level: 10/60 for EXCELLENT, 15/90 for
     * GOOD, 20/120 for POOR and unknown levels, 30/180 for BAD.
     */
    private static final int BASE_READ_TIMEOUT = 60;     // 基础读取超时（秒）

    /**
     * The null check before reading offline mode lets a download proceed when this field is unset;
     * the offline check is then skipped.
     */
    @Resource
    private SettingService settingService;

    /**
     * 实现核心下载逻辑（附带重试功能）
     *
     * @param presignedUrl OSS预签名URL
     * @param saveFilePath 文件保存路径
     * @param listener     下载过程监听器
     */
    @Override
    public void downloadWithRetry(String presignedUrl, String saveFilePath, DownloadListener listener) {
        // Starts a new download with a one-element counter at zero; the array lets the callback
        // and each recursive retry read and increment the same count.
        downloadWithRetry(presignedUrl, saveFilePath, listener, new int[]{0});
    }

    /**
     * 带单次下载重试计数的下载逻辑
     */
    private void downloadWithRetry(String presignedUrl, String saveFilePath, DownloadListener listener, int[] retryCount) {
        // The first attempt runs this block on the caller's thread and retries run it on an OkHttp
        // callback thread; an exception thrown before the call is queued lands in the catch at the
        // end, which reports it without retrying.
        try {
            // 离线模式：跳过 OSS 下载
            if (settingService != null && settingService.getOfflineMode()) {
                logger.info("[离线模式] 跳过 OSS 文件下载");
                if (listener != null) {
                    // Reported as attempt 1 of 1 so the listener sees a final failure; no request
                    // is sent and no network probe runs.
                    listener.onFailure(new IOException("离线模式，跳过下载"), 1, 1);
                }
                return;
            }

            File saveFile = new File(saveFilePath);
            // 如果文件已经是文件夹应该删除重新创建文件
            if (saveFile.exists() && saveFile.isDirectory()) {
                // File.delete removes a directory only when it is empty, so only an empty folder
                // at the target path is cleared here.
                saveFile.delete();
            }
            // getParent returns null for a path with no parent, and new File with a null String
            // throws NullPointerException, which the outer catch reports; saveFilePath therefore
            // needs a parent directory.
            File parentDir = new File(saveFile.getParent());
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }

            long downloadedSize; // 已下载字节数
            // Slot 0 receives the x-oss-request-id header and slot 1 the x-oss-ec header of the
            // latest response; an array is used so the callback can assign them, and they are only
            // logged when writing the body throws.
            String[] ossRequestId = {"", ""};// 记录OSS响应ID
            // 若文件已存在，记录已下载字节数（实现断点续传）
            if (saveFile.exists() && saveFile.length() > 0) {
                // The local length is the resume offset: with 1,000 bytes on disk the request asks
                // for bytes=1000- and, on a 206, writing starts at position 1000.
                downloadedSize = saveFile.length();
                logger.info("检测到断点，从 {} 字节开始续传", downloadedSize);
            } else {
                downloadedSize = 0;
            }

            // 首次下载时评估网络并计算超时时间
            if (ObjectUtil.isEmpty(timeoutConfig)) {
                // ObjectUtil.isEmpty is true for null, so the probe runs only while timeoutConfig
                // is unset; afterwards every download and retry on this bean reuses the same
                // timeouts and retry delay.
                initOrReInitTimeConfig(presignedUrl, listener);
            }
            // 配置 OkHttpClient（动态超时）
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(timeoutConfig.connectTimeout, TimeUnit.SECONDS)
                    .readTimeout(timeoutConfig.readTimeout, TimeUnit.SECONDS)
                    .build();

            // 构建请求：添加 Range 头实现断点续传（从已下载字节开始）
            Request request = new Request.Builder()
                    .url(presignedUrl)
                    .addHeader("Range", "bytes=" + downloadedSize + "-")
                    .build();

            // 使用异步方式执行下载请求（非阻塞）
            Call currentCall = okHttpClient.newCall(request);
            // enqueue returns at once and the callback runs on an OkHttp dispatcher thread, so the
            // caller learns the outcome only through the listener.
            currentCall.enqueue(new Callback() {
                // 请求失败时回调
                @Override
                public void onFailure(Call call, @NotNull IOException e) {
                    // A cancelled call is reported as final without incrementing or checking the
                    // retry count.
                    if (call.isCanceled()) {
                        listener.onFailure(new IOException("下载已取消"), retryCount[0], maxRetryCount);
                        return;
                    }
                    // 判断是否继续重试
                    if (retryCount[0] < maxRetryCount) {
                        // The count is incremented before onRetry, so the first retry reports 1.
                        // It allows up to 5 retries after the first attempt, 6 requests in all.
                        // The count belongs to this download and is passed along to each retry.
                        retryCount[0]++;
                        // 回调重试事件（携带动态超时配置）
                        listener.onRetry(retryCount[0], maxRetryCount, timeoutConfig.connectTimeout, timeoutConfig.readTimeout);

                        //计算动态延迟时间
                        long delayMs = calculateRetryDelay(netResult);

                        // 等待后再重试
                        try {
                            // The sleep holds the callback thread: after a POOR evaluation it
                            // waits 5 seconds before the next attempt is built and queued.
                            Thread.sleep(delayMs);
                        } catch (InterruptedException ie) {
                            // The interrupt flag is restored and the download ends as a failure
                            // instead of retrying.
                            Thread.currentThread().interrupt();
                            listener.onFailure(ie, retryCount[0], maxRetryCount);
                            return;
                        }

                        // 发起重试（直接在请求失败的线程中执行）
                        downloadWithRetry(presignedUrl, saveFilePath, listener, retryCount);
                    } else {
                        // 重试次数耗尽 本次下载结束
                        listener.onFailure(new IOException("达到最大重试次数（" + maxRetryCount + "），最后错误：" + e.getMessage()), retryCount[0], maxRetryCount);
                    }
                }

                // 请求成功时回调（处理响应数据）
                @Override
                public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                    // 请求范围无效：本地文件与远端不符，删除后从头下载
                    if (response.code() == 416) {
                        // Deleting does not restart on its own: 416 is not 2xx, so the check below
                        // routes it to onFailure, and the retry finds no file and requests
                        // bytes=0-.
                        saveFile.delete();
                    }
                    // 校验响应：非 2xx 状态码视为失败
                    if (!response.isSuccessful()) {
                        // onFailure here is the callback's own method, so bad status codes share
                        // the retry counter and delay with network errors.
                        onFailure(call, new IOException("下载失败，响应码：" + response.code()));
                        return;
                    }

                    // 获取响应头，包含阿里云的OSS 公共响应头RequestID和EC
                    Headers headers = response.headers();
                    ossRequestId[0] = headers.get("x-oss-request-id");
                    ossRequestId[1] = headers.get("x-oss-ec");
                    // 获取响应体（文件流）
                    ResponseBody body = response.body();
                    // A missing body is retried like any other failed attempt.
                    if (body == null) {
                        onFailure(call, new IOException("响应体为空"));
                        return;
                    }

                    // 解析文件总大小（断点续传时 Content-Length 是剩余字节数，需累加已下载部分）
                    // 服务端未返回 206 时响应为完整文件，从头写入
                    long offset = response.code() == 206 ? downloadedSize : 0;
                    // Example: 1,000 bytes on disk and a 206 with Content-Length 500 give offset
                    // 1000 and totalSize 1500; a 200 carrying 1,500 bytes gives offset 0 and the
                    // same totalSize.
                    long totalSize = offset + body.contentLength();
                    InputStream inputStream = body.byteStream();
                    // 更新当前下载的大小
                    long currentSize = offset;
                    // 文件写入流，支持续传写入（seek 到已下载位置）
                    try (RandomAccessFile raf = new RandomAccessFile(saveFile, "rw")) { // 自动关闭文件流
                        // On a 200 this truncates the file to zero so the full body replaces it;
                        // on a 206 the length already equals offset and nothing changes.
                        raf.setLength(offset);
                        raf.seek(offset); // 续传：从已下载位置开始写入

                        // 分块读取并写入（避免一次性加载大文件到内存）
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        // Reads up to 8,192 bytes per pass and reports the running total after
                        // each chunk, so progress calls arrive on the callback thread.
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            raf.write(buffer, 0, bytesRead);
                            // 累加当前已下载的大小
                            currentSize = currentSize + bytesRead;
                            listener.onProgress(totalSize, currentSize);
                        }
                        // 校验已写入字节数是否与预期一致
                        if (currentSize == totalSize) {
                            // Success needs an exact byte match; a shorter stream goes through
                            // onFailure, and the next attempt resumes from the new file length.
                            listener.onSuccess(saveFile);
                        } else {
                            // 下载不完整
                            onFailure(call, new IOException("下载不完整，预期：" + totalSize + "，实际：" + currentSize));
                        }
                    } catch (IOException e) {
                        // 文件写入失败
                        onFailure(call, e);
                        // These IDs are logged after onFailure returns, which on a retry means
                        // after the delay has elapsed and the next call is queued.
                        if (ObjectUtil.isNotEmpty(ossRequestId[0])) {
                            logger.error("download oss err,requestId is {}", ossRequestId[0]);
                            logger.error("download oss err,ecId is {}", ossRequestId[1]);
                        }
                    } finally {
                        // 确保关闭响应体（释放连接）
                        body.close();
                    }
                }
            });
        } catch (Exception e) {
            // Failures before the request is queued are logged and reported to the listener.
            logger.error("download image is err:", e);
            // Reached from a retry, this ends the download: the exception is reported with the
            // current count and no further attempt is queued.
            if (listener != null) {
                listener.onFailure(e, retryCount[0], maxRetryCount);
            }
        }
    }

    /**
     * 初始化or重新初始化超时时间
     */
    private void initOrReInitTimeConfig(String presignedUrl, DownloadListener listener) {
        // 解析OSS URL获取主机地址和端口
        String targetHost = extractHostFromUrl(presignedUrl);
        // A malformed URL yields an empty host and port 443; otherwise the explicit port or the
        // protocol default is used.
        int targetPort = extractPortFromUrl(presignedUrl);

        // 执行网络品质评估
        this.netResult = evaluateNetwork(targetHost, targetPort);
        listener.onNetworkEvaluation(netResult.getConclusion());

        // 根据网络评估结果动态计算超时时间
        timeoutConfig = calculateTimeoutByNetworkQuality(netResult);
    }

    /**
     * 网络品质评估
     */
    private NetworkEvaluationResult evaluateNetwork(String targetHost, int targetPort) {
        return NetWorkEvaluationUtil.evaluate(targetHost, targetPort);
    }

    /**
     * 根据网络品质等级计算超时时间
     */
    private TimeoutConfig calculateTimeoutByNetworkQuality(NetworkEvaluationResult result) {
        TimeoutConfig config = new TimeoutConfig();

        // The int casts never drop a fraction here, since every base-times-factor product is a
        // whole number of seconds, e.g. 10 × 1.5 = 15.
        switch (result.getQualityLevel()) {
            case EXCELLENT: // 优秀网络：基础时间
                config.connectTimeout = (int) (BASE_CONNECT_TIMEOUT * 1.0);
                config.readTimeout = (int) (BASE_READ_TIMEOUT * 1.0);
                break;
            case GOOD: // 良好网络：基础时间的1.5倍
                config.connectTimeout = (int) (BASE_CONNECT_TIMEOUT * 1.5);
                config.readTimeout = (int) (BASE_READ_TIMEOUT * 1.5);
                break;
            case POOR: // 一般网络：基础时间的2倍
                config.connectTimeout = (int) (BASE_CONNECT_TIMEOUT * 2.0);
                config.readTimeout = (int) (BASE_READ_TIMEOUT * 2.0);
                break;
            case BAD: // 较差网络：基础时间的3倍
                config.connectTimeout = (int) (BASE_CONNECT_TIMEOUT * 3.0);
                config.readTimeout = (int) (BASE_READ_TIMEOUT * 3.0);
                break;
            default: // 未知状态：基础时间的2倍
                config.connectTimeout = (int) (BASE_CONNECT_TIMEOUT * 2.0);
                config.readTimeout = (int) (BASE_READ_TIMEOUT * 2.0);
        }

        return config;
    }

    /**
     * 根据网络品质等级计算重试延迟时间
     * 网络质量越好，重试间隔越短；网络质量越差，重试间隔越长
     */
    private long calculateRetryDelay(NetworkEvaluationResult result) {
        // Unknown levels wait 3 seconds, shorter than POOR's 5, although their timeouts match
        // POOR's.
        switch (result.getQualityLevel()) {
            case EXCELLENT:
                return 1000; // 1秒
            case GOOD:
                return 2000; // 2秒
            case POOR:
                return 5000; // 5秒
            case BAD:
                return 10000; // 10秒
            default:
                return 3000; // 未知状态默认3秒
        }
    }

    /**
     * 从预签名URL提取主机地址
     */
    private String extractHostFromUrl(String url) {
        try {
            return new URL(url).getHost();
        } catch (MalformedURLException e) {
            return "";
        }
    }

    /**
     * 从预签名URL提取端口
     */
    private int extractPortFromUrl(String url) {
        try {
            URL urlObj = new URL(url);
            // getPort is -1 when the URL names no port, so the protocol default applies: 443 for
            // https, 80 for http.
            return urlObj.getPort() == -1 ? urlObj.getDefaultPort() : urlObj.getPort();
        } catch (MalformedURLException e) {
            return 443; // 默认HTTPS端口
        }
    }

    /**
     * 内部类：存储超时配置信息
     */
    private static class TimeoutConfig {
        /**
         * Both values are whole seconds and are passed to OkHttp with TimeUnit.SECONDS.
         */
        int connectTimeout;    // 连接超时时间（秒）
        int readTimeout;       // 读取超时时间（秒）
    }

}

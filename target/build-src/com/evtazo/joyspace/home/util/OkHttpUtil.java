package com.evtazo.joyspace.home.util;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.evtazo.joyspace.home.config.ThreadPoolManager;
import com.evtazo.joyspace.home.security.EncryptedStrings;
import com.evtazo.joyspace.home.service.SettingService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import javax.annotation.Resource;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dns;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @describe okHttpUtil 及Call执行及解析工具类
 */
@Component
public class OkHttpUtil {
    /**
     * Static methods reach the injected services through `instance`. Before Spring has created
     * this bean, isOfflineMode reports false and the async retry methods fail at once.
     */
    private static final Logger log = LoggerFactory.getLogger(OkHttpUtil.class);

    /**
     * 静态实例，用于在静态方法中访问注入的依赖
     */
    private static OkHttpUtil instance;

    /**
     * 线程池管理器，通过 Spring 自动注入
     */
    @Resource
    private ThreadPoolManager threadPoolManager;
    
    /**
     * 设置服务，用于检查离线模式
     */
    @Resource
    private SettingService settingService;

    /**
     * 构造函数，用于初始化静态实例
     */
    public OkHttpUtil() {
        instance = this;
    }

    /**
     * 默认域名
     */
    private static final String DEFAULT_DOMAIN = EncryptedStrings.getMainServerUrl();

    /**
     * 备用 IP 地址（当域名访问失败时使用）
     */
    private static final String FALLBACK_IP = EncryptedStrings.getFallbackServerUrl();

    /**
     * 最大重试次数
     */
    private static final int MAX_RETRY_COUNT = 5;

    /**
     * 重试间隔时间（毫秒）
     */
    private static final long RETRY_DELAY_MS = 2000;

    /**
     * 检查是否为离线模式
     * @return true 如果是离线模式，false 否则
     */
    private static boolean isOfflineMode() {
        try {
            // A missing instance or service, or any exception while reading the setting, counts as
            // online, so the request is sent.
            return instance != null && 
                   instance.settingService != null && 
                   instance.settingService.getOfflineMode();
        } catch (Exception e) {
            // 出现异常时，默认不是离线模式
            return false;
        }
    }

    /**
     * 记录离线模式跳过的请求
     */
    private static void logOfflineSkip(String method, String url) {
        log.info("[离线模式] 跳过网络请求: {} {}", method, url);
    }

    // 全局客户端（超时配置根据业务调整）
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)  // 连接超时
            .readTimeout(30, TimeUnit.SECONDS)     // 读取超时
            .writeTimeout(30, TimeUnit.SECONDS)     // 写入超时
            .retryOnConnectionFailure(true)        // 启用 OkHttp 内置重试
            .dns(new Dns() {
                /**
                 * 自定义 DNS 缓存，优化 DNS 解析
                 * 避免重复解析，提高网络请求性能
                 */
                private final Map<String, List<InetAddress>> dnsCache = new ConcurrentHashMap<>();
                
                @Override
                public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                    // 先检查缓存
                    List<InetAddress> cached = dnsCache.get(hostname);
                    // Entries are never removed or refreshed, so a resolved address is reused for
                    // the life of the process. A failed lookup throws before the put, so failures
                    // are not cached. Two concurrent misses may both resolve, and the later put
                    // wins.
                    if (cached != null) {
                        log.debug("DNS 缓存命中：{} -> {} 个 IP", hostname, cached.size());
                        return cached;
                    }
                    
                    // 缓存未命中，进行 DNS 解析
                    List<InetAddress> addresses = new ArrayList<>(Arrays.asList(
                        InetAddress.getAllByName(hostname)));
                    
                    // 缓存结果
                    dnsCache.put(hostname, addresses);
                    log.info("DNS 解析成功：{} -> {} 个 IP 地址", hostname, addresses.size());
                    
                    return addresses;
                }
            })
            .build();
    
    public static final MediaType MEDIA_TYPE_JSON = MediaType.get("application/json; charset=utf-8");

    // ==================== GET 请求 ====================

    /**
     * 同步 GET 请求（返回 String）
     * @param url 请求地址
     * @param params 请求参数
     * @return 响应内容
     */
    public static String doGet(String url, Map<String, Object> params) {
        // In offline mode nothing is sent and null is returned. Callers of every sync method must
        // therefore handle null as well as RuntimeException.
        if (isOfflineMode()) {
            logOfflineSkip("GET", url);
            return null;
        }
        Call call = createGetCall(url, params);
        return execute(call);
    }

    /**
     * 同步 GET 请求（返回指定类型对象）
     * @param url 请求地址
     * @param params 请求参数
     * @param responseType 响应类型
     * @param <T> 泛型
     * @return 转换后的对象
     */
    public static <T> T doGet(String url, Map<String, Object> params, Class<T> responseType) {
        if (isOfflineMode()) {
            logOfflineSkip("GET", url);
            return null;
        }
        Call call = createGetCall(url, params);
        return execute(call, responseType);
    }

    /**
     * 同步 GET 请求（返回输入流，适用于文件下载）
     * @param url 请求地址
     * @param params 请求参数
     * @return 输入流（需要手动关闭）
     * @apiNote 调用方必须负责关闭返回的 InputStream，否则会造成连接泄漏
     */
    public static InputStream doGetFileStream(String url, Map<String, Object> params) {
        // Offline mode returns null here too, so callers must check before reading or closing the
        // stream.
        if (isOfflineMode()) {
            logOfflineSkip("GET(FILE)", url);
            return null;
        }
        Call call = createGetCall(url, params);
        return executeAndReturnStream(call);
    }

    // ==================== POST 请求 ====================

    /**
     * 同步 POST 请求（表单格式，返回 String）
     * @param url 请求地址
     * @param params 请求参数
     * @return 响应内容
     */
    public static String doPost(String url, Map<String, Object> params) {
        if (isOfflineMode()) {
            logOfflineSkip("POST", url);
            return null;
        }
        Call call = createPostCall(url, params);
        return execute(call);
    }

    /**
     * 同步 POST 请求（表单格式，支持文件上传）
     * @param url 请求地址
     * @param params 请求参数
     * @param fileParamName 文件参数名
     * @return 响应内容
     */
    public static String doPost(String url, Map<String, Object> params, String fileParamName) {
        if (isOfflineMode()) {
            logOfflineSkip("POST(FILE)", url);
            return null;
        }
        Call call = createPostCallWithFile(url, params, fileParamName);
        return execute(call);
    }

    /**
     * 同步 POST 请求（表单格式，支持文件上传，自定义内容类型）
     * @param url 请求地址
     * @param params 请求参数
     * @param fileParamName 文件参数名
     * @param mediaType 自定义内容类型（如 "image/png"）
     * @return 响应内容
     */
    public static String doPost(String url, Map<String, Object> params, String fileParamName, String mediaType) {
        if (isOfflineMode()) {
            logOfflineSkip("POST(FILE)", url);
            return null;
        }
        Call call = createPostCallWithFile(url, params, fileParamName, mediaType);
        return execute(call);
    }

    /**
     * 同步 POST 请求（JSON 格式）
     * @param url 请求地址
     * @param json JSON 字符串
     * @return 响应内容
     */
    public static String doPost(String url, String json) {
        if (isOfflineMode()) {
            logOfflineSkip("POST(JSON)", url);
            return null;
        }
        Call call = createPostJsonCall(url, json);
        return execute(call);
    }

    /**
     * 同步 POST 请求（文本格式）
     * @param url 请求地址
     * @param params 请求参数
     * @param text 文本内容
     * @return 响应内容
     */
    public static String doPostText(String url, Map<String, Object> params, String text) {
        if (isOfflineMode()) {
            logOfflineSkip("POST(TEXT)", url);
            return null;
        }
        Call call = createPostTextCall(url, params, text);
        return execute(call);
    }


    /**
     * 同步 POST 请求（文件格式）
     * @param url 请求地址
     * @param params 请求参数
     * @param file 文件
     * @return 响应内容
     */
    public static String doPostFile(String url, Map<String, Object> params, File file) {
        if (isOfflineMode()) {
            logOfflineSkip("POST(FILE)", url);
            return null;
        }
        Call call = createPostFileCall(url, params, file);
        return execute(call);
    }
    /**
     * 同步 POST 请求（JSON 格式，返回指定类型对象）
     * @param url 请求地址
     * @param json JSON 字符串
     * @param responseType 响应类型
     * @param <T> 泛型
     * @return 转换后的对象
     */
    public static <T> T doPost(String url, String json, Class<T> responseType) {
        if (isOfflineMode()) {
            logOfflineSkip("POST(JSON)", url);
            return null;
        }
        Call call = createPostJsonCall(url, json);
        return execute(call, responseType);
    }

    // ==================== 异步请求 ====================

    /**
     * 异步 GET 请求
     * @param url 请求地址
     * @param params 请求参数
     * @param callback 回调接口
     */
    public static void doGetAsync(String url, Map<String, Object> params, Callback callback) {
        if (isOfflineMode()) {
            logOfflineSkip("GET(ASYNC)", url);
            return;
        }
        Call call = createGetCall(url, params);
        // Unlike the WithRetry variants, the callback runs on an OkHttp dispatcher thread, not the
        // JavaFX thread. There is no retry and no IP fallback.
        call.enqueue(callback);
    }

    /**
     * 异步 POST 请求
     * @param url 请求地址
     * @param params 请求参数
     * @param callback 回调接口
     */
    public static void doPostAsync(String url, Map<String, Object> params, Callback callback) {
        if (isOfflineMode()) {
            logOfflineSkip("POST(ASYNC)", url);
            return;
        }
        Call call = createPostCall(url, params);
        call.enqueue(callback);
    }

    /**
     * 异步 POST JSON 请求
     * @param url 请求地址
     * @param json JSON 字符串
     * @param callback 回调接口
     */
    public static void doPostAsync(String url, String json, Callback callback) {
        if (isOfflineMode()) {
            logOfflineSkip("POST(ASYNC)", url);
            return;
        }
        Call call = createPostJsonCall(url, json);
        call.enqueue(callback);
    }

    // ==================== 重试和域名切换功能 ====================

    /**
     * GET 请求（带重试和域名切换功能）
     *
     * @param url    原始 URL（包含域名）
     * @param params 请求参数
     * @return 响应内容
     * @apiNote 功能：
     *          1. 第1次使用原始域名请求
     *          2. 失败后：自动将域名替换为 IP 后重试
     *          3. 最终所有5次尝试都失败后，抛出异常
     */
    public static String doGetWithRetryAndFallback(String url, Map<String, Object> params) {
        if (isOfflineMode()) {
            logOfflineSkip("GET(RETRY)", url);
            return null;
        }
        return executeWithRetryAndFallback(
                currentUrl -> createGetCall(currentUrl, params),
                "GET",
                url
        );
    }

    /**
     * POST 请求（表单格式，带重试和域名切换功能）
     *
     * @param url    原始 URL（包含域名）
     * @param params 请求参数
     * @return 响应内容
     * @apiNote 功能：
     *          1. 第1次使用原始域名请求
     *          2. 失败后：自动将域名替换为 IP 后重试
     *          3. 最终所有5次尝试都失败后，抛出异常
     */
    public static String doPostWithRetryAndFallback(String url, Map<String, Object> params) {
        if (isOfflineMode()) {
            logOfflineSkip("POST(RETRY)", url);
            return null;
        }
        return executeWithRetryAndFallback(
                currentUrl -> createPostCall(currentUrl, params),
                "POST",
                url
        );
    }

    /**
     * POST 请求（JSON 格式，带重试和域名切换功能）
     *
     * @param url  原始 URL（包含域名）
     * @param json JSON 字符串
     * @return 响应内容
     * @apiNote 功能：
     *          1. 第1次使用原始域名请求
     *          2. 失败后：自动将域名替换为 IP 后重试
     *          3. 最终所有5次尝试都失败后，抛出异常
     */
    public static String doPostJsonWithRetryAndFallback(String url, String json) {
        if (isOfflineMode()) {
            logOfflineSkip("POST-JSON(RETRY)", url);
            return null;
        }
        return executeWithRetryAndFallback(
                currentUrl -> createPostJsonCall(currentUrl, json),
                "POST-JSON",
                url
        );
    }

    /**
     * 异步 GET 请求（带重试和域名切换功能）
     * 注意：重试会在后台线程中进行，回调在 JavaFX 线程执行
     * 已经封装成统一线程池（自定义）
     *
     * @param url      原始 URL（包含域名）
     * @param params   请求参数
     * @param callback 回调接口
     */
    public static void doGetAsyncWithRetry(String url, Map<String, Object> params, Callback callback) {
        if (isOfflineMode()) {
            logOfflineSkip("GET(ASYNC-RETRY)", url);
            return;
        }
        executeAsyncWithRetryAndFallback(
                currentUrl -> createGetCall(currentUrl, params),
                "GET",
                url,
                callback
        );
    }

    /**
     * 异步 POST 请求（表单格式，带重试和域名切换功能）
     * 注意：重试会在后台线程中进行，回调在 JavaFX 线程执行
     * 已经封装成统一线程池（自定义）
     *
     * @param url      原始 URL（包含域名）
     * @param params   请求参数
     * @param callback 回调接口
     */
    public static void doPostAsyncWithRetry(String url, Map<String, Object> params, Callback callback) {
        if (isOfflineMode()) {
            logOfflineSkip("POST(ASYNC-RETRY)", url);
            return;
        }
        executeAsyncWithRetryAndFallback(
                currentUrl -> createPostCall(currentUrl, params),
                "POST",
                url,
                callback
        );
    }

    /**
     * 创建 GET 请求
     * @param url 请求地址
     * @param params 请求参数
     * @return Call 对象
     */
    private static Call createGetCall(String url, Map<String, Object> params) {
        Request.Builder builder = new Request.Builder();
        
        // The URL is parsed here only when there are parameters. Without them it goes to
        // Request.Builder unchanged. Parameters are appended to any query already in the URL,
        // duplicates included. Values go through String.valueOf, so a null value is sent as the
        // text "null".
        if (params != null && !params.isEmpty()) {
            // 安全地解析URL并构建查询参数
            HttpUrl httpUrl = HttpUrl.parse(url);
            if (httpUrl == null) {
                throw new IllegalArgumentException(I18nMessageUtils.getMessage("error.invalid.url") + url);
            }
            
            HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
            builder.url(urlBuilder.build());
        } else {
            builder.url(url);
        }
        
        return CLIENT.newCall(builder.build());
    }

    /**
     * 创建 POST 请求（表单格式）
     * @param url 请求地址
     * @param params 请求参数
     * @return Call 对象
     */
    private static Call createPostCall(String url, Map<String, Object> params) {
        // The form body is built before the URL is set. An invalid URL throws
        // IllegalArgumentException from Request.Builder, and the retry loop treats it as a failed
        // attempt.
        Request.Builder builder = new Request.Builder().post(createFormBody(params)).url(url);
        Call call = CLIENT.newCall(builder.build());
        return call;
    }

    /**
     * 创建 POST 请求（表单格式，支持文件）
     * @param url 请求地址
     * @param params 请求参数
     * @param fileParamName 文件参数名
     * @return Call 对象
     */
    private static Call createPostCallWithFile(String url, Map<String, Object> params, String fileParamName) {
        Request.Builder builder = new Request.Builder().post(createFormBody(params, fileParamName)).url(url);
        return CLIENT.newCall(builder.build());
    }

    /**
     * 创建 POST 请求（表单格式，支持文件，自定义内容类型）
     * @param url 请求地址
     * @param params 请求参数
     * @param fileParamName 文件参数名
     * @param mediaType 自定义内容类型（如 "image/png"）
     * @return Call 对象
     */
    private static Call createPostCallWithFile(String url, Map<String, Object> params, String fileParamName, String mediaType) {
        Request.Builder builder = new Request.Builder().post(createFormBody(params, fileParamName, mediaType)).url(url);
        return CLIENT.newCall(builder.build());
    }

    /**
     * 创建 POST 请求（JSON 格式）
     * @param url 请求地址
     * @param json JSON 字符串
     * @return Call 对象
     */
    private static Call createPostJsonCall(String url, String json) {
        // MEDIA_TYPE_JSON declares charset utf-8, so the string is encoded as UTF-8.
        Request request = new Request.Builder().post(RequestBody.create(MEDIA_TYPE_JSON, json)).url(url).build();

        return CLIENT.newCall(request);
    }

    /**
     * 创建 POST 请求（文本格式）
     * @param url 请求地址
     * @param params 请求参数
     * @param text 文本内容
     * @return Call 对象
     */
    private static Call createPostTextCall(String url, Map<String, Object> params, String text) {
        // 安全地解析URL并构建查询参数
        HttpUrl httpUrl = HttpUrl.parse(url);
        // The URL is parsed even with no parameters. An invalid one throws
        // IllegalArgumentException with the localized message followed by the URL. Parameters go
        // into the query string and the text into the body.
        if (httpUrl == null) {
            throw new IllegalArgumentException(I18nMessageUtils.getMessage("error.invalid.url") + url);
        }
        
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        // No charset is given for text/plain, so OkHttp encodes the text as UTF-8.
        MediaType MEDIA_TYPE = MediaType.get("text/plain");
        Request request = new Request.Builder().post(RequestBody.create(MEDIA_TYPE, text)).url(urlBuilder.build()).build();
        return CLIENT.newCall(request);
    }


    /**
     * 创建 POST 请求（文件格式）
     * @param url 请求地址
     * @param params 请求参数
     * @param file 文件
     * @return Call 对象
     */
    private static Call createPostFileCall(String url, Map<String, Object> params, File file) {
        // 安全地解析URL并构建查询参数
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            throw new IllegalArgumentException(I18nMessageUtils.getMessage("error.invalid.url") + url);
        }
        
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        MediaType MEDIA_TYPE = MediaType.get("text/plain");
        // The raw file content is the whole body, labelled text/plain and not sent as a multipart
        // form. params go into the query string.
        Request request = new Request.Builder().post(RequestBody.create(file, MEDIA_TYPE)).url(urlBuilder.build()).build();
        return CLIENT.newCall(request);
    }

    /**
     * 创建带参数的 HttpUrl
     * @param request 原始请求
     * @param params 额外参数
     * @return 构建后的 HttpUrl
     */
    private static HttpUrl createHttpUrl(Request request, Map<String, Object> params) {
        HttpUrl.Builder urlBuilder = request.url().newBuilder();
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return urlBuilder.build();
    }

    /**
     * 创建表单请求体
     * @param params 请求参数
     * @return FormBody
     */
    private static FormBody createFormBody(Map<String, Object> params) {
        FormBody.Builder builder = new FormBody.Builder();
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Entries are added in the map's iteration order, and null values become the text
                // "null".
                builder.add(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return builder.build();
    }

    /**
     * 创建表单请求体（支持文件上传）
     * @param params 请求参数
     * @param fileParamName 文件参数名
     * @return MultipartBody
     */
    private static MultipartBody createFormBody(Map<String, Object> params, String fileParamName) {
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Only the entry whose key equals fileParamName is treated as a file path. If that
                // file does not exist, the part is dropped and the request still goes out. A null
                // fileParamName makes every entry a text field. The file part is always labelled
                // image/jpg in this variant.
                if (!entry.getKey().equals(fileParamName)) {
                    multipartBuilder.addPart(MultipartBody.Part.createFormData(entry.getKey(), String.valueOf(entry.getValue())));
                } else {
                    File file = new File(String.valueOf(entry.getValue()));

                    if (file.exists()) {
                        multipartBuilder.addFormDataPart(entry.getKey(), file.getName(),
                            RequestBody.create(file, MediaType.parse("image/jpg")));
                    }
                }
            }
        }
        return multipartBuilder.build();
    }

    /**
     * 创建表单请求体（支持文件上传，自定义内容类型）
     * @param params 请求参数
     * @param fileParamName 文件参数名
     * @param mediaType 自定义内容类型（如 "image/png"）
     * @return MultipartBody
     */
    private static MultipartBody createFormBody(Map<String, Object> params, String fileParamName, String mediaType) {
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (!entry.getKey().equals(fileParamName)) {
                    multipartBuilder.addPart(MultipartBody.Part.createFormData(entry.getKey(), String.valueOf(entry.getValue())));
                } else {
                    File file = new File(String.valueOf(entry.getValue()));

                    if (file.exists()) {
                        // A null mediaType falls back to application/octet-stream.
                        MediaType type = mediaType != null ? MediaType.parse(mediaType) : MediaType.parse("application/octet-stream");
                        multipartBuilder.addFormDataPart(entry.getKey(), file.getName(),
                            RequestBody.create(file, type));
                    }
                }
            }
        }
        return multipartBuilder.build();
    }

    /**
     * 执行请求并返回 String
     * @param call Call 对象
     * @return 响应内容
     */
    public static String execute(Call call) {
        Response response = null;

        try {
            response = call.execute();
            ResponseBody body = response.body();

            // For a non-2xx status, the error body is read into the log and the exception message
            // and the response is closed. The thrown IOException is then caught below and wrapped
            // with the "error.network.failed" message.
            if (!response.isSuccessful()) {
                String errorBody = "";
                if (body != null) {
                    try {
                        errorBody = body.string();
                    } catch (IOException e) {
                        log.warn("读取错误响应体失败", e);
                    }
                }

                // 先关闭响应，再抛出异常
                if (response != null) {
                    response.close();
                }
                log.error("HTTP error: {}, body: {}",response.code(),errorBody);
                throw new IOException("HTTP error: " + response.code() + ", body: " + errorBody);
            }

            if (body == null) {
                if (response != null) {
                    response.close();
                }
                throw new IOException("Response body is null");
            }

            // body.string() reads the whole body into memory, so large downloads belong in
            // executeAndReturnStream.
            String result = body.string();
            response.close();
            return result;
        } catch (InterruptedIOException e) {
            // 确保响应已关闭
            if (response != null) {
                response.close();
            }
            // InterruptedIOException, which covers socket timeouts, is a subclass of IOException.
            // Its catch must stay first, or timeouts would get the generic failure message.
            log.error("请求超时", e);
            throw new RuntimeException(I18nMessageUtils.getMessage("error.network.timeout"), e);
        } catch (IOException e) {
            // 确保响应已关闭
            if (response != null) {
                response.close();
            }
            log.error("网络请求失败", e);
            throw new RuntimeException(I18nMessageUtils.getMessage("error.network.failed"), e);
        }
    }

    /**
     * 执行请求并返回指定类型对象
     * @param call Call 对象
     * @param responseType 响应类型
     * @param <T> 泛型
     * @return 转换后的对象
     */
    public static <T> T execute(Call call, Class<T> responseType) {
        Response response = null;

        try {
            response = call.execute();
            ResponseBody body = response.body();

            // Unlike the String variant, the error body is only read to drain it and is not
            // included in the exception message.
            if (!response.isSuccessful()) {
                // 在抛出异常前，先消费响应体
                if (body != null) {
                    try {
                        body.string(); // 消费掉 body
                    } catch (IOException e) {
                        log.warn("消费响应体失败", e);
                    }
                }

                // 先关闭响应，再抛出异常
                if (response != null) {
                    response.close();
                }
                throw new IOException("HTTP error: " + response.code());
            }

            if (body == null) {
                if (response != null) {
                    response.close();
                }
                throw new IOException("Response body is null");
            }

            String result = body.string();
            response.close();

            // The body must be a JSON object. fastjson2 parse errors are unchecked, so they pass
            // the IOException catches below unwrapped.
            JSONObject jsonObject = JSON.parseObject(result);
            return jsonObject.toJavaObject(responseType);
        } catch (InterruptedIOException e) {
            // 确保响应已关闭
            if (response != null) {
                response.close();
            }
            log.error("请求超时", e);
            throw new RuntimeException(I18nMessageUtils.getMessage("error.network.timeout"), e);
        } catch (IOException e) {
            // 确保响应已关闭
            if (response != null) {
                response.close();
            }
            log.error("网络请求失败", e);
            throw new RuntimeException(I18nMessageUtils.getMessage("error.network.failed"), e);
        }
    }

    /**
     * 执行请求并返回输入流，调用者使用完毕后必须关闭以释放资源（用于文件）
     * @param call Call对象
     * @return 输入流，调用者必须调用 inputStream.close() 释放资源
     * @throws RuntimeException 请求失败时抛出异常
     * @apiNote
     * 底层HTTP连接由OkHttp管理，关闭流时会自动处理连接池的归还
     * 异常情况下会自动清理资源，但正常情况下必须手动关闭流
     */
    public static InputStream executeAndReturnStream(Call call) {
        Response response = null;
        try {
            response = call.execute();
            // The try-with-resources closes the body before the IOException is thrown. The catch
            // below then closes the response as well.
            if (!response.isSuccessful()) {
                // 非成功响应，必须消费并关闭body以释放连接
                try (ResponseBody errorBody = response.body()) {
                    if (errorBody != null) {
                        errorBody.string();
                    }
                }
                throw new IOException("HTTP error: " + response.code());
            }

            // On success the response stays open. Ownership passes to the returned stream, and the
            // connection is held until the caller closes it.
            ResponseBody body = response.body();
            if (body == null) {
                if (response != null) {
                    response.close();
                }
                throw new IOException("Response body is null");
            }

            // 返回包装后的流，在close()时释放连接
            return new ResponseBodyInputStream(body, response);
        } catch (InterruptedIOException e) {
            // 确保响应已关闭
            if (response != null) {
                response.close();
            }
            log.error("请求超时", e);
            throw new RuntimeException(I18nMessageUtils.getMessage("error.network.timeout"), e);
        } catch (IOException e) {
            // 确保响应已关闭
            if (response != null) {
                response.close();
            }
            log.error("网络请求失败", e);
            throw new RuntimeException(I18nMessageUtils.getMessage("error.network.failed"), e);
        }
    }

    /**
     * 包装ResponseBody的InputStream，在close()时自动释放连接
     * 调用者必须显式调用close()来释放资源
     */
    private static class ResponseBodyInputStream extends InputStream {
        /**
         * Reads, skip, available and mark/reset are forwarded to body.byteStream(). The only added
         * behaviour is closing body and response together.
         */
        private final ResponseBody body;
        private final Response response;
        private final InputStream delegate;

        ResponseBodyInputStream(ResponseBody body, Response response) {
            this.body = body;
            this.response = response;
            this.delegate = body.byteStream();
        }

        @Override
        public int read() throws IOException {
            return delegate.read();
        }

        @Override
        public int read(byte[] b) throws IOException {
            return delegate.read(b);
        }

        @Override
        public int read(@NotNull byte[] b, int off, int len) throws IOException {
            return delegate.read(b, off, len);
        }

        @Override
        public long skip(long n) throws IOException {
            return delegate.skip(n);
        }

        @Override
        public int available() throws IOException {
            return delegate.available();
        }

        @Override
        public void close() throws IOException {
            // The finally block makes sure body and response are closed even when closing the
            // delegate throws.
            try {
                delegate.close();
            } finally {
                // 确保body和response都被关闭，释放连接
                body.close();
                response.close();
            }
        }

        @Override
        public synchronized void mark(int readlimit) {
            delegate.mark(readlimit);
        }

        @Override
        public synchronized void reset() throws IOException {
            delegate.reset();
        }

        @Override
        public boolean markSupported() {
            return delegate.markSupported();
        }
    }

    // ==================== 私有辅助方法 ====================

    /**
     * 带重试和域名切换功能的同步请求执行方法
     * 策略：第1次使用原域名，失败后（URL 包含默认域名时）改用IP地址重试
     *
     * @param callFactory Call 工厂函数，用于创建 Call 对象
     * @param method      请求方法（用于日志）
     * @param originalUrl 原始 URL（包含域名）
     * @return 响应内容
     */
    private static String executeWithRetryAndFallback(
            CallUrlFactory callFactory,
            String method,
            String originalUrl
    ) {
        int attempt = 0;
        boolean useFallback = false; // 标记是否使用备用 IP
        Exception lastException = null;

        // Five attempts in all. The first uses the URL as given. After any failure, if the URL
        // contains DEFAULT_DOMAIN, every later attempt uses FALLBACK_IP instead and never switches
        // back. URLs without that domain are retried unchanged. If all attempts fail there are 4
        // pauses of 2000 ms, so at least 8 s of sleeping on top of each attempt's own timeouts.
        while (attempt < MAX_RETRY_COUNT) {
            attempt++;
            try {
                String currentUrl = originalUrl;

                // 已切换到备用 IP 时，将域名替换为 IP
                if (useFallback) {
                    // String.replace swaps every occurrence of the domain, including any inside
                    // the path or query.
                    currentUrl = originalUrl.replace(DEFAULT_DOMAIN, FALLBACK_IP);
                }

                // This logs the URL actually used, so the log shows when the IP fallback took
                // effect.
                log.info("第{}次尝试 [{}] {} (useFallback={})", attempt, method, currentUrl, useFallback);

                Call call = callFactory.create(currentUrl);
                String result = execute(call);

                // 成功则立即返回
                log.info("第{}次尝试成功！", attempt);
                return result;
            } catch (Exception e) {
                lastException = e;
                log.warn("第{}次尝试失败：{} - {}", attempt, method, e.getMessage());

                // 检查是否应该切换到 IP
                if (!useFallback && originalUrl.contains(DEFAULT_DOMAIN)) {
                    log.warn("域名访问失败，下次尝试使用 IP: {}", FALLBACK_IP);
                    useFallback = true;
                }

                // 最后一次尝试失败，不再等待
                if (attempt < MAX_RETRY_COUNT) {
                    try {
                        Thread.sleep(RETRY_DELAY_MS);
                    } catch (InterruptedException ie) {
                        // This restores the interrupt flag and abandons the remaining attempts
                        // instead of sleeping through them.
                        Thread.currentThread().interrupt();
                        throw new RuntimeException(I18nMessageUtils.getMessage("error.retry.interrupted"), ie);
                    }
                }
            }
        }

        // 所有重试都失败
        log.error("所有{}次尝试都失败，最后错误：{}", MAX_RETRY_COUNT, lastException.getMessage());
        // lastException cannot be null here. The loop runs at least once and only leaves without
        // returning after a caught exception.
        throw new RuntimeException(
                String.format(I18nMessageUtils.getMessage("error.network.retry.failed"), MAX_RETRY_COUNT),
                lastException
        );
    }

    /**
     * 带重试和域名切换功能的异步请求执行方法
     * 使用统一线程池管理后台任务
     *
     * @param callFactory Call 工厂函数
     * @param method      请求方法（用于日志）
     * @param originalUrl 原始 URL
     * @param callback    回调接口
     */
    private static void executeAsyncWithRetryAndFallback(
            CallUrlFactory callFactory,
            String method,
            String originalUrl,
            Callback callback
    ) {
        // 检查线程池管理器是否已初始化
        if (instance != null && instance.threadPoolManager != null) {
            // 使用统一线程池管理后台任务
            instance.threadPoolManager.submitNetworkTask(() -> {
                // This runs the blocking retry loop on the pool thread, so the 8 s of pauses plus
                // timeouts never block the JavaFX thread.
                try {
                    // 在后台线程中执行同步重试逻辑
                    String result = executeWithRetryAndFallback(callFactory, method, originalUrl);

                    // 创建成功的 Response 对象
                    Response mockResponse = new Response.Builder()
                            .request(new Request.Builder().url(originalUrl).build())
                            .protocol(Protocol.HTTP_1_1)
                            .code(200)
                            .message("OK")
                            .body(ResponseBody.create(result, MEDIA_TYPE_JSON))
                            .build();

                    // 在 JavaFX 线程中回调
                    Platform.runLater(() -> {
                        try {
                            // The Call argument is null here and in onFailure below, so callbacks
                            // must not use it. Exceptions other than IOException thrown by the
                            // callback reach the JavaFX thread.
                            callback.onResponse(null, mockResponse);
                        } catch (IOException e) {
                            log.error("回调处理失败", e);
                        }
                    });
                } catch (Exception e) {
                    // 在 JavaFX 线程中回调失败
                    Platform.runLater(() -> {
                        callback.onFailure(null,
                                new IOException(I18nMessageUtils.getMessage("error.request.failed") + e.getMessage(), e));
                    });
                }
            });
        } else {
            // 兜底：如果线程池未初始化，直接回调失败
            log.warn("OkHttpUtil 未初始化，无法使用异步重试功能");
            // Without a pool the failure is reported synchronously on the caller's thread, with a
            // Call that is never executed. An invalid originalUrl throws from Request.Builder here
            // instead of reaching the callback.
            Call dummyCall = CLIENT.newCall(new Request.Builder().url(originalUrl).build());
            callback.onFailure(dummyCall, new IOException(I18nMessageUtils.getMessage("error.okhttp.not.initialized")));
        }
    }

    /**
     * Call 工厂函数接口，用于创建 Call 对象
     */
    @FunctionalInterface
    private interface CallUrlFactory {
        /**
         * This receives the URL for each attempt, so each retry builds a new Call against the
         * domain or the fallback IP.
         */
        Call create(String url);
    }
}

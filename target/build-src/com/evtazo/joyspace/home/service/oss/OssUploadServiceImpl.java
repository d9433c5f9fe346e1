package com.evtazo.joyspace.home.service.oss;

import cn.hutool.core.util.StrUtil;

import com.aliyun.oss.ClientBuilderConfiguration;
import com.aliyun.oss.ClientException;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.common.auth.DefaultCredentialProvider;
import com.aliyun.oss.common.comm.SignVersion;
import com.aliyun.oss.event.ProgressEvent;
import com.aliyun.oss.event.ProgressListener;
import com.aliyun.oss.model.DownloadFileRequest;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.UploadFileRequest;
import com.aliyun.oss.model.UploadFileResult;
import com.evtazo.joyspace.home.config.oss.properties.OSSProperties;
import com.evtazo.joyspace.home.service.SettingService;
import com.evtazo.joyspace.home.util.GzipUtils;
import com.evtazo.joyspace.home.util.I18nMessageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * OSS文件上传核心实现类
 */
@Service
public class OssUploadServiceImpl implements IOssUploadService {
    /**
     * Uploads and downloads through one shared OSS client, built from OSSProperties and rebuilt by
     * updateAccessKey. Upload outcomes are also published as Spring events.
     */
    private static final Logger log = LoggerFactory.getLogger(OssUploadServiceImpl.class);


    @Resource
    private SettingService settingService;

    private final OSSProperties ossProperties;
    private final ApplicationEventPublisher eventPublisher;
    private OSS ossClient;
    /**
     * Guards building, replacing and shutting down ossClient.
     */
    private final ReentrantLock ossClientLock = new ReentrantLock();

    // 构造函数注入配置类和事件发布器
    public OssUploadServiceImpl(OSSProperties ossProperties, ApplicationEventPublisher eventPublisher) {
        this.ossProperties = ossProperties;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void updateAccessKey(String accessKeyId, String accessKeySecret) {
        ossClientLock.lock();
        try {
            // 更新配置
            ossProperties.setAccessKeyId(accessKeyId);
            ossProperties.setAccessKeySecret(accessKeySecret);
            log.info("已更新OSS AccessKey，准备重建OSSClient");

            // 关闭旧Client
            if (ossClient != null) {
                ossClient.shutdown();
                log.info("旧OSSClient已销毁");
            }

            // 重建Client
            initOSSClientInternal();
            log.info("新OSSClient重建成功");
        } finally {
            ossClientLock.unlock();
        }
    }

    /**
     * Up to 3 attempts, waiting 1000 ms and then 2000 ms between them (delay 1000, multiplier 2).
     * Only an exception that leaves the method starts a retry. Every "return false" path ends the
     * call at once. Each failed attempt publishes its own failure event.
     */
    @Override
    @Retryable(
            value = {SocketTimeoutException.class, ConnectException.class, OSSException.class},
            exclude = {IllegalArgumentException.class, IOException.class},
            backoff = @Backoff(delay = 1000, multiplier = 2),
            maxAttempts = 3
    )
    public boolean uploadLocalFile(String localFilePath, String ossKey, boolean enableGzip) throws Exception {
        // ossClient is null in offline mode or while no AccessKey is set. This returns a plain
        // false, not an exception, so there is no retry.
        if (ossClient == null) {
            log.error("上传失败：OSSClient未初始化，请先调用updateAccessKey()设置Key");
            return false;
        }

        // validateFile publishes its own failure event, so none is published here.
        File originalFile = validateFile(localFilePath);
        if (originalFile == null) {
            return false;
        }

        File uploadFile = originalFile;
        boolean isCompressed = false;
        UploadFileRequest uploadRequest = null;

        try {
            // 检查文件是否已存在
            if (checkFileExists(ossKey, null)) {
                log.info("文件已存在，跳过上传：ossKey={}", ossKey);
                publishUploadSuccessEvent(ossKey, originalFile.length());
                return true;
            }

            // Gzip压缩（仅文本文件）
            if (enableGzip && GzipUtils.isTextFile(originalFile.getName())) {
                uploadFile = GzipUtils.compressFile(localFilePath);
                if (uploadFile == null) {
                    log.error("Gzip压缩失败，终止上传：path={}", localFilePath);
                    return false;
                }
                isCompressed = true;
            }

            // 构建上传请求
            uploadRequest = buildUploadRequest(uploadFile, ossKey, null, isCompressed);
            addUploadProgressCallback(uploadRequest, ossKey, uploadFile.length());

            // 执行上传
            UploadFileResult result = ossClient.uploadFile(uploadRequest);
            log.debug("上传结果：{}", result.toString());
            log.info("文件上传成功：ossKey={}，原始大小={}KB，上传大小={}KB",
                    ossKey, originalFile.length() / 1024, uploadFile.length() / 1024);

            publishUploadSuccessEvent(ossKey, originalFile.length());
            return true;

        } catch (Exception e) {
            log.error("文件上传失败：ossKey={}", ossKey, e);
            publishUploadFailedEvent(ossKey, e.getMessage());
            throw e;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        } finally {
            // 清理Gzip临时压缩文件
            if (isCompressed && uploadFile != null && !uploadFile.equals(originalFile) && uploadFile.exists()) {
                boolean deleteSuccess = uploadFile.delete();
                if (deleteSuccess) {
                    log.debug("Gzip临时文件已清理：path={}", uploadFile.getAbsolutePath());
                } else {
                    log.warn("Gzip临时文件清理失败：path={}", uploadFile.getAbsolutePath());
                }
            }
            // 清理断点续传检查点文件
            if (uploadRequest != null) {
                // Runs after a failure as well as after success, so the ".ucp" checkpoint never
                // outlives a call. Every attempt, including a retry, uploads from the first part.
                cleanCheckpointFile(uploadRequest.getCheckpointFile());
            }
        }
    }

    /**
     * Same flow as uploadLocalFile. A blank bucketName falls back to the configured bucket for
     * both the existence check and the upload request.
     */
    @Override
    @Retryable(
            value = {SocketTimeoutException.class, ConnectException.class, OSSException.class},
            exclude = {IllegalArgumentException.class, IOException.class},
            backoff = @Backoff(delay = 1000, multiplier = 2),
            maxAttempts = 3
    )
    public boolean uploadLocalFileByBucketname(String localFilePath, String ossKey,String bucketName, boolean enableGzip) throws Exception {
        if (ossClient == null) {
            log.error("上传失败：OSSClient未初始化，请先调用updateAccessKey()设置Key");
            return false;
        }

        File originalFile = validateFile(localFilePath);
        if (originalFile == null) {
            return false;
        }

        File uploadFile = originalFile;
        boolean isCompressed = false;
        UploadFileRequest uploadRequest = null;

        try {
            // 检查文件是否已存在
            if (checkFileExists(ossKey, bucketName)) {
                log.info("文件已存在，跳过上传：ossKey={}", ossKey);
                publishUploadSuccessEvent(ossKey, originalFile.length());
                return true;
            }

            // Gzip压缩（仅文本文件）
            if (enableGzip && GzipUtils.isTextFile(originalFile.getName())) {
                uploadFile = GzipUtils.compressFile(localFilePath);
                if (uploadFile == null) {
                    log.error("Gzip压缩失败，终止上传：path={}", localFilePath);
                    return false;
                }
                isCompressed = true;
            }

            // 构建上传请求
            uploadRequest = buildUploadRequest(uploadFile, ossKey,bucketName, isCompressed);
            addUploadProgressCallback(uploadRequest, ossKey, uploadFile.length());

            // 执行上传
            UploadFileResult result = ossClient.uploadFile(uploadRequest);
            log.debug("上传结果：{}", result.toString());
            log.info("文件上传成功：ossKey={}，原始大小={}KB，上传大小={}KB",
                    ossKey, originalFile.length() / 1024, uploadFile.length() / 1024);

            publishUploadSuccessEvent(ossKey, originalFile.length());
            return true;

        } catch (Exception e) {
            log.error("文件上传失败：ossKey={}", ossKey, e);
            publishUploadFailedEvent(ossKey, e.getMessage());
            throw e;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        } finally {
            // 清理Gzip临时压缩文件
            if (isCompressed && uploadFile != null && !uploadFile.equals(originalFile) && uploadFile.exists()) {
                boolean deleteSuccess = uploadFile.delete();
                if (deleteSuccess) {
                    log.debug("Gzip临时文件已清理：path={}", uploadFile.getAbsolutePath());
                } else {
                    log.warn("Gzip临时文件清理失败：path={}", uploadFile.getAbsolutePath());
                }
            }
            // 清理断点续传检查点文件
            if (uploadRequest != null) {
                cleanCheckpointFile(uploadRequest.getCheckpointFile());
            }
        }
    }

    @Override
    @Retryable(
            value = {SocketTimeoutException.class, ConnectException.class, OSSException.class},
            exclude = {IllegalArgumentException.class, IOException.class},
            backoff = @Backoff(delay = 1000, multiplier = 2),
            maxAttempts = 3
    )
    public boolean downloadFile(String ossKey, String localFilePath) throws Exception {
        // 默认使用OSSProperties中配置的bucketName
        return downloadFile(ossKey, localFilePath, null);
    }

    @Override
    @Retryable(
            value = {SocketTimeoutException.class, ConnectException.class, OSSException.class},
            exclude = {IllegalArgumentException.class, IOException.class},
            backoff = @Backoff(delay = 1000, multiplier = 2),
            maxAttempts = 3
    )
    public boolean downloadFile(String ossKey, String localFilePath, String bucketName) throws Exception {
        // 1. 校验OSS客户端初始化状态
        if (ossClient == null) {
            log.error("下载失败：OSSClient未初始化，请先调用updateAccessKey()设置Key");
            return false;
        }

        // 2. 校验参数合法性
        if (!StringUtils.hasText(ossKey)) {
            log.error("下载失败：OSS Key为空");
            return false;
        }
        File localFile = new File(localFilePath);

        // 自动创建本地文件的父目录（避免目录不存在导致下载失败）
        File parentDir = localFile.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            boolean mkdirs = parentDir.mkdirs();
            if (!mkdirs) {
                log.error("下载失败：无法创建父目录：{}", parentDir.getAbsolutePath());
                return false;
            }
        }

        // 3. 确定要使用的Bucket名称（参数传入的优先，否则用配置的默认值）
        String targetBucket = StrUtil.isNotBlank(bucketName) ? bucketName : ossProperties.getBucketName();

        try {
            // 4. 校验OSS文件是否存在
            if (!ossClient.doesObjectExist(targetBucket, ossKey)) {
                log.error("下载失败：OSS文件不存在：ossKey={}", ossKey);
                return false;
            }

            // 5. 获取文件元数据（用于进度显示）
            ObjectMetadata metadata = ossClient.getObjectMetadata(targetBucket, ossKey);
            long totalSize = metadata.getContentLength();

            // 6. 构建下载请求并添加进度回调
            GetObjectRequest getObjectRequest = new GetObjectRequest(targetBucket, ossKey);
            addDownloadProgressCallback(getObjectRequest, ossKey, totalSize);

            // 7. 执行下载
            ossClient.getObject(getObjectRequest, localFile);
            log.info("文件下载成功：ossKey={}，保存到={}，大小={}KB",
                    ossKey, localFilePath, totalSize / 1024);
            return true;

        } catch (Exception e) {
            // 8. 异常处理：打印日志 + 清理不完整文件
            log.error("文件下载失败：ossKey={}，localPath={}", ossKey, localFilePath, e);
            // Any file at localFilePath is removed on failure, including one that was there before
            // the call. A failed attempt therefore leaves no partial file for the next one.
            if (localFile.exists()) {
                boolean deleted = localFile.delete();
                if (!deleted) {
                    log.warn("删除不完整文件失败：{}", localFilePath);
                }
            }
            throw e; // 保留异常，便于@Retry重试和上层感知
        }
    }

    @Override
    @Retryable(
            value = {SocketTimeoutException.class, ConnectException.class, OSSException.class},
            exclude = {IllegalArgumentException.class, IOException.class},
            backoff = @Backoff(delay = 1000, multiplier = 2),
            maxAttempts = 3
    )
    public boolean downloadFileWithCheckpoint(String ossKey, String localFilePath) throws Exception {
        // Same as above: a call on this object, so only this method's @Retryable takes effect.
        return downloadFileWithCheckpoint(ossKey, localFilePath, null);
    }

    @Override
    @Retryable(
            value = {SocketTimeoutException.class, ConnectException.class, OSSException.class},
            exclude = {IllegalArgumentException.class, IOException.class},
            backoff = @Backoff(delay = 1000, multiplier = 2),
            maxAttempts = 3
    )
    public boolean downloadFileWithCheckpoint(String ossKey, String localFilePath, String bucketName) throws Exception {
        // 1. 基础校验（与普通下载一致）
        if (ossClient == null) {
            log.error("下载失败：OSSClient未初始化，请先调用updateAccessKey()设置Key");
            return false;
        }

        if (!StringUtils.hasText(ossKey)) {
            log.error("下载失败：OSS Key为空");
            return false;
        }


        File localFile = new File(localFilePath);

        // 自动创建本地文件的父目录
        File parentDir = localFile.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            boolean mkdirs = parentDir.mkdirs();
            if (!mkdirs) {
                log.error("下载失败：无法创建父目录：{}", parentDir.getAbsolutePath());
                return false;
            }
        }

        // 2. 确定要使用的Bucket名称
        String targetBucket = StrUtil.isNotBlank(bucketName) ? bucketName : ossProperties.getBucketName();

        try {
            // 3. 检查OSS文件是否存在
            if (!ossClient.doesObjectExist(targetBucket, ossKey)) {
                log.error("下载失败：OSS文件不存在：ossKey={}", ossKey);
                return false;
            }

            // 4. 获取文件元数据（用于进度显示）
            ObjectMetadata metadata = ossClient.getObjectMetadata(targetBucket, ossKey);
            long totalSize = metadata.getContentLength();


            // 5. 构建断点续传下载请求（核心：使用DownloadFileRequest）
            DownloadFileRequest downloadFileRequest = new DownloadFileRequest(targetBucket, ossKey);
            downloadFileRequest.setDownloadFile(localFilePath); // 本地保存路径
            downloadFileRequest.setEnableCheckpoint(true); // 开启断点检查

            // 6. 仿照上传逻辑配置检查点文件（与checkpointDir联动，统一管理）
            // 检查点文件名格式：ossKey(下划线替换) + 本地文件名 + .dcp
            String checkpointFileName = ossKey.replace("/", "_") + "_" + localFile.getName() + ".dcp";
            String checkpointFile = ossProperties.getCheckpointDir() + File.separator + checkpointFileName;
            downloadFileRequest.setCheckpointFile(checkpointFile);

            // 7. 按文件大小设置线程数和分片大小
            long partSize;
            int taskNum;
            // A size equal to a threshold falls into the next tier. With thresholds of 10 MB and
            // 100 MB, a 10 MB object gets the large-file settings and a 100 MB one gets the
            // extra-large settings.
            if (totalSize < ossProperties.getSmallFileThreshold()) {
                partSize = ossProperties.getSmallFilePartSize();
                taskNum = ossProperties.getSmallFileTaskNum();
            } else if (totalSize < ossProperties.getLargeFileThreshold()) {
                partSize = ossProperties.getLargeFilePartSize();
                taskNum = ossProperties.getLargeFileTaskNum();
            } else {
                partSize = ossProperties.getExtraLargeFilePartSize();
                taskNum = ossProperties.getExtraLargeFileTaskNum();
            }
            downloadFileRequest.setPartSize(partSize);
            downloadFileRequest.setTaskNum(taskNum);

            // 8. 添加下载进度回调
            addDownloadProgressCallback(downloadFileRequest, ossKey, totalSize);

            // 9. 执行下载
            ossClient.downloadFile(downloadFileRequest);

            // 10. 下载完成后清理检查点文件
            log.info("文件断点续传下载成功：ossKey={}，保存到={}，大小={}KB",
                    ossKey, localFilePath, totalSize / 1024);
            // The ".dcp" checkpoint is removed only after a successful download. After a failure
            // it stays in checkpointDir, so the next call with the same key and local file name
            // resumes from it.
            cleanCheckpointFile(checkpointFile);

            return true;

        } catch (Throwable e) {
            // 11. 异常处理：打印日志 + 保留检查点文件（用于续传）
            log.error("文件断点续传下载失败：ossKey={}，localPath={}", ossKey, localFilePath, e);
            // 断点续传模式下，不主动删除本地不完整文件
            if (e instanceof Exception) {
                throw (Exception) e;
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs on the "ossUploadExecutor" executor when called through the Spring proxy. Failures are
     * never thrown to the caller; they come back as an exceptionally completed future. Success
     * completes the future with the generated ossKey.
     */
    @Override
    @Async("ossUploadExecutor")
    public CompletableFuture<String> uploadMultipartFileAsync(MultipartFile multipartFile, String ossKeyPrefix) {
        if (ossClient == null) {
            log.error("异步上传失败：OSSClient未初始化");
            CompletableFuture<String> future = new CompletableFuture<>();
            future.completeExceptionally(new RuntimeException(I18nMessageUtils.getMessage("error.oss.client.not.initialized")));
            return future;
        }

        try {
            // 将MultipartFile转存为本地临时文件
            String originalFilename = multipartFile.getOriginalFilename();
            // getName() drops any directory part of the client-supplied name, so the temp file
            // lands directly in java.io.tmpdir. A null name yields "<uuid>_null", which has no
            // extension and is then rejected by validateFile.
            String baseFileName = originalFilename != null ? new File(originalFilename).getName() : null;
            String tempFileName = UUID.randomUUID() + "_" + baseFileName;
            File tempFile = new File(System.getProperty("java.io.tmpdir"), tempFileName);
            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                fos.write(multipartFile.getBytes());
            }

            // 生成OSS Key（前缀+唯一标识+原文件后缀）
            String fileExt = StringUtils.getFilenameExtension(multipartFile.getOriginalFilename());
            // The prefix is joined with no separator. Prefix "avatar/" gives "avatar/<uuid>.png",
            // while prefix "avatar" gives "avatar<uuid>.png". A name without an extension falls
            // back to ".tmp".
            String ossKey = ossKeyPrefix + UUID.randomUUID() + "." + (fileExt != null ? fileExt : "tmp");

            // 调用同步上传方法（复用核心逻辑）
            boolean success = uploadLocalFile(tempFile.getAbsolutePath(), ossKey, false);

            // 清理临时文件（无论成功失败）
            Files.deleteIfExists(tempFile.toPath());

            if (success) {
                return CompletableFuture.completedFuture(ossKey);
            } else {
                CompletableFuture<String> future = new CompletableFuture<>();
                future.completeExceptionally(new RuntimeException(I18nMessageUtils.getMessage("error.multipart.upload.failed")));
                return future;
            }

        } catch (Exception e) {
            log.error("异步上传MultipartFile失败", e);
            CompletableFuture<String> future = new CompletableFuture<>();
            future.completeExceptionally(e);
            return future;
        }
    }

    @PostConstruct
    public void initOSSClient() {

        // In offline mode ossClient stays null. Every upload and download then returns false, and
        // async uploads fail their future.
        if(!settingService.getOfflineMode()) {
            // 加锁初始化，避免重复创建
            ossClientLock.lock();
            try {
                // A failure here leaves @PostConstruct as a RuntimeException, which fails creation
                // of this bean. Missing keys only log a warning and leave the client null.
                initOSSClientInternal();
            } finally {
                ossClientLock.unlock();
            }
        }else{
            log.info("离线模式，不初始化OSSClient");
        }
    }

    @PreDestroy
    public void destroyOSSClient() {
        // Taken so shutdown cannot interleave with a rebuild in updateAccessKey.
        ossClientLock.lock();
        try {
            if (ossClient != null) {
                ossClient.shutdown();
                log.info("OSSClient已销毁");
            }
        } finally {
            ossClientLock.unlock();
        }
    }

    // ===================== 内部辅助方法 =====================
    private void initOSSClientInternal() {
        if (!StringUtils.hasText(ossProperties.getAccessKeyId()) ||
                !StringUtils.hasText(ossProperties.getAccessKeySecret())) {
            log.warn("OSS AccessKey未配置，跳过Client初始化（请先调用updateAccessKey()）");
            return;
        }

        try {
            // 1. 客户端配置
            ClientBuilderConfiguration clientConfig = new ClientBuilderConfiguration();
            // V4 signing needs the region, which is why region is also passed to the builder
            // below.
            clientConfig.setSignatureVersion(SignVersion.V4);
            clientConfig.setConnectionTimeout(ossProperties.getConnectionTimeout());
            clientConfig.setSocketTimeout(ossProperties.getSocketTimeout());
            // These are the SDK's own retries inside one call, and @Retryable's 3 attempts wrap
            // them. With retryTimes 3, one request can be sent up to 3 × (1 + 3) = 12 times.
            clientConfig.setMaxErrorRetry(ossProperties.getRetryTimes());

            // 2. 凭证配置
            DefaultCredentialProvider credentialProvider = new DefaultCredentialProvider(
                    ossProperties.getAccessKeyId(),
                    ossProperties.getAccessKeySecret()
            );

            // 3. 创建OSSClient（建造者模式）
            ossClient = OSSClientBuilder.create()
                    .endpoint(ossProperties.getEndpoint())
                    .credentialsProvider(credentialProvider)
                    .clientConfiguration(clientConfig)
                    .region(ossProperties.getRegion())
                    .build();

            // 4. 初始化断点续传目录（不存在则创建）
            File checkpointDir = new File(ossProperties.getCheckpointDir());
            // A mkdirs failure is only logged; initialization still succeeds.
            if (!checkpointDir.exists()) {
                boolean mkdir = checkpointDir.mkdirs();
                log.info("初始化断点续传目录：{}，结果：{}", ossProperties.getCheckpointDir(), mkdir);
            }

            log.info("OSSClient初始化成功，Bucket={}，Endpoint={}",
                    ossProperties.getBucketName(), ossProperties.getEndpoint());
        }  catch (Exception e) {
            log.error("OSSClient初始化失败", e);
            throw new RuntimeException(I18nMessageUtils.getMessage("error.oss.client.init.failed"), e);
        }
    }

    /**
     * Returns the File only if the path is non-blank, names an existing regular file, is at most
     * maxFileSize bytes and has an extension in allowedFileTypes. Every rejection publishes a
     * failure event with a null ossKey and returns null.
     */
    private File validateFile(String localFilePath) {
        // 1. 校验文件路径非空
        if (!StringUtils.hasText(localFilePath)) {
            log.error("文件路径为空，校验失败");
            publishUploadFailedEvent(null, I18nMessageUtils.getMessage("error.file.path.empty"));
            return null;
        }

        // 2. 校验本地文件存在性
        File file = new File(localFilePath);
        if (!file.exists() || !file.isFile()) {
            log.error("文件不存在或不是合法文件：{}", localFilePath);
            publishUploadFailedEvent(null, I18nMessageUtils.getMessage("error.file.not.exist") + localFilePath);
            return null;
        }

        // 3. 校验文件大小
        if (file.length() > ossProperties.getMaxFileSize()) {
            log.error("文件大小超出限制：当前{}MB，最大允许{}MB",
                    file.length() / 1024 / 1024, ossProperties.getMaxFileSize() / 1024 / 1024);
            publishUploadFailedEvent(null, I18nMessageUtils.getMessage("error.file.size.exceeded"));
            return null;
        }

        // 4. 校验文件类型
        String fileExt = StringUtils.getFilenameExtension(file.getName());
        if (fileExt == null) {
            log.error("文件无后缀名，不允许上传");
            publishUploadFailedEvent(null, I18nMessageUtils.getMessage("error.file.no.extension"));
            return null;
        }
        // Matching ignores case, so "Photo.JPG" passes when the list holds "jpg". Only the last
        // suffix counts, so "a.tar.gz" is checked as "gz". An empty list rejects every file.
        fileExt = fileExt.toLowerCase();

        boolean isAllowed = false;
        for (String allowedType : ossProperties.getAllowedFileTypes()) {
            if (allowedType.equalsIgnoreCase(fileExt)) {
                isAllowed = true;
                break;
            }
        }
        if (!isAllowed) {
            log.error("文件类型不允许：{}，支持类型：{}", fileExt, String.join(",", ossProperties.getAllowedFileTypes()));
            publishUploadFailedEvent(null, I18nMessageUtils.getMessage("error.file.type.not.allowed") + fileExt);
            return null;
        }

        return file;
    }

    private UploadFileRequest buildUploadRequest(File file, String ossKey, String bucketName, boolean isCompressed) {
        // 1. 基础请求配置
        UploadFileRequest request = new UploadFileRequest(
                StrUtil.isNotBlank(bucketName) ? bucketName:ossProperties.getBucketName(),
                ossKey
        );
        request.setUploadFile(file.getAbsolutePath());

        // 2. 开启断点续传
        request.setEnableCheckpoint(true);
        // 检查点文件命名：{ossKey}_{文件名}.ucp
        String checkpointFileName = ossKey.replace("/", "_") + "_" + file.getName() + ".ucp";
        String checkpointFile = ossProperties.getCheckpointDir() + File.separator + checkpointFileName;
        request.setCheckpointFile(checkpointFile);

        // 3. 按文件大小设置线程数和分片大小
        long fileSize = file.length();
        long partSize;
        int taskNum;

        // Same tiering as the checkpoint download. It is keyed on the size of the file actually
        // uploaded, which is the compressed file when gzip ran.
        if (fileSize < ossProperties.getSmallFileThreshold()) {
            partSize = ossProperties.getSmallFilePartSize();
            taskNum = ossProperties.getSmallFileTaskNum();
        } else if (fileSize < ossProperties.getLargeFileThreshold()) {
            partSize = ossProperties.getLargeFilePartSize();
            taskNum = ossProperties.getLargeFileTaskNum();
        } else {
            partSize = ossProperties.getExtraLargeFilePartSize();
            taskNum = ossProperties.getExtraLargeFileTaskNum();
        }
        request.setPartSize(partSize);
        request.setTaskNum(taskNum);

        // 4. 设置Content-Type和压缩信息
        ObjectMetadata meta = new ObjectMetadata();
        // The type comes from the name of the file actually uploaded. With gzip it follows the
        // temporary file's name, not the original's.
        String contentType = getContentType(file.getName());
        meta.setContentType(contentType);

        // 压缩元数据（便于下载时解压）
        if (isCompressed) {
            // Content-Encoding gzip lets HTTP clients that honour the header decompress on
            // download.
            meta.setContentEncoding("gzip");
        }
        request.setObjectMetadata(meta);

        return request;
    }

    private void addUploadProgressCallback(UploadFileRequest request, String ossKey, long totalFileSize) {
        request.setProgressListener(progressEvent -> {
            long uploadedBytes = progressEvent.getBytes();
            // Guarded against a totalFileSize of 0. Example: 512 KB of 2048 KB reports 25%.
            int progress = totalFileSize > 0 ? (int) (uploadedBytes * 100 / totalFileSize) : 0;

            String progressInfo;
            if (totalFileSize > 0) {
                progressInfo = String.format("%d%%（%dKB/%dKB）", progress, uploadedBytes / 1024, totalFileSize / 1024);
            } else {
                // The "progress.uploaded" message is used as a format string and must take one
                // integer conversion for the KB count.
                progressInfo = String.format(I18nMessageUtils.getMessage("progress.uploaded"), uploadedBytes / 1024);
            }
            log.debug("上传进度 [{}]：{}", ossKey, progressInfo);
        });
    }

    // 为普通下载添加进度回调（GetObjectRequest）
    private void addDownloadProgressCallback(GetObjectRequest request, String ossKey, long totalFileSize) {
        request.setProgressListener(new ProgressListener() {
            @Override
            public void progressChanged(ProgressEvent progressEvent) {
                long downloadedBytes = progressEvent.getBytes();
                int progress = totalFileSize > 0 ? (int) (downloadedBytes * 100 / totalFileSize) : 0;

                String progressInfo;
                if (totalFileSize > 0) {
                    progressInfo = String.format("%d%%（%dKB/%dKB）", progress, downloadedBytes / 1024, totalFileSize / 1024);
                } else {
                    // As with uploads, "progress.downloaded" must take one integer conversion.
                    progressInfo = String.format(I18nMessageUtils.getMessage("progress.downloaded"), downloadedBytes / 1024);
                }
                log.debug("下载进度 [{}]：{}", ossKey, progressInfo);
            }
        });
    }

    // 为断点续传下载添加进度回调（DownloadFileRequest）
    private void addDownloadProgressCallback(DownloadFileRequest request, String ossKey, long totalFileSize) {
        request.setProgressListener(new ProgressListener() {
            @Override
            public void progressChanged(ProgressEvent progressEvent) {
                long downloadedBytes = progressEvent.getBytes();
                int progress = totalFileSize > 0 ? (int) (downloadedBytes * 100 / totalFileSize) : 0;

                String progressInfo;
                if (totalFileSize > 0) {
                    progressInfo = String.format("%d%%（%dKB/%dKB）", progress, downloadedBytes / 1024, totalFileSize / 1024);
                } else {
                    progressInfo = String.format(I18nMessageUtils.getMessage("progress.downloaded"), downloadedBytes / 1024);
                }
                log.debug("断点续传下载进度 [{}]：{}", ossKey, progressInfo);
            }
        });
    }

    /**
     * Up to 3 tries, 500 ms apart. After the third failure it returns false, so callers treat an
     * unreachable OSS as an absent object.
     */
    private boolean checkFileExists(String ossKey, String bucketName) {
        String targetBucket = StrUtil.isNotBlank(bucketName) ? bucketName : ossProperties.getBucketName();
        int retry = 0;
        while (retry < 3) { // 最多重试3次
            try {
                return ossClient.doesObjectExist(targetBucket, ossKey);
            } catch (Exception e) {
                log.warn("检查文件存在性失败，重试第{}次：ossKey={}", retry + 1, ossKey, e);
                retry++;
                try {
                    Thread.sleep(500); // 重试间隔500ms
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return false;
    }

    private void cleanCheckpointFile(String checkpointFile) {
        // A blank path does nothing, and a failed delete is only logged.
        if (!StringUtils.hasText(checkpointFile)) {
            return;
        }

        File file = new File(checkpointFile);
        if (file.exists()) {
            boolean deleteSuccess = file.delete();
            if (!deleteSuccess) {
                log.warn("清理检查点文件失败：{}", checkpointFile);
            }
        }
    }

    private String getContentType(String fileName) {
        String ext = StringUtils.getFilenameExtension(fileName);
        if (ext == null) {
            return "application/octet-stream";
        }

        // Lower-cased so "PNG" and "png" map the same. Unknown or missing extensions fall back to
        // application/octet-stream.
        ext = ext.toLowerCase();
        switch (ext) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";
            case "bmp":
                return "image/bmp";
            case "txt":
                return "text/plain";
            case "pdf":
                return "application/pdf";
            case "json":
                return "application/json";
            case "xml":
                return "application/xml";
            case "yml":
            case "yaml":
                return "application/x-yaml";
            default:
                return "application/octet-stream";
        }
    }

    private boolean isNetworkRelatedException(Throwable e) {
        // 判断是否为网络相关异常
        return e instanceof SocketTimeoutException ||
                e instanceof ConnectException ||
                e instanceof UnknownHostException ||
                (e instanceof ClientException && e.getMessage().contains("network error"));
    }

    private void publishUploadSuccessEvent(String ossKey, long fileSize) {
        eventPublisher.publishEvent(new OssUploadSuccessEvent(ossKey, fileSize));
    }

    private void publishUploadFailedEvent(String ossKey, String errorMsg) {
        eventPublisher.publishEvent(new OssUploadFailedEvent(ossKey, errorMsg));
    }
}

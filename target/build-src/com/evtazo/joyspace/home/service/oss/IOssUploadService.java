package com.evtazo.joyspace.home.service.oss;

import java.util.concurrent.CompletableFuture;

import org.springframework.web.multipart.MultipartFile;

/**
 * OSS 上传服务接口
 * 定义文件上传到阿里云 OSS 的标准方法，支持本地文件、MultipartFile 上传
 */
public interface IOssUploadService {

    /**
     * 上传本地文件到 OSS
     *
     * @param localFilePath 本地文件路径（如："D:/file/test.jpg"）
     * @param ossKey        OSS 中的文件路径（如："users/avatar/xxx.jpg"）
     * @param setPublic     是否设置为公开访问
     * @return 上传是否成功
     */
    boolean uploadLocalFile(String localFilePath, String ossKey, boolean setPublic) throws Exception;

    /**
     * 上传本地文件到指定的 OSS Bucket
     *
     * @param bucketName    指定的 Bucket 名称
     * @param localFilePath 本地文件路径（如："D:/file/test.jpg"）
     * @param ossKey        OSS 中的文件路径（如："users/avatar/xxx.jpg"）
     * @param setPublic     是否设置为公开访问
     * @return 上传是否成功
     */
    boolean uploadLocalFileByBucketname(String bucketName, String localFilePath, String ossKey, boolean setPublic) throws Exception;

    /**
     * 上传 MultipartFile（前端表单文件）到 OSS（异步任务，不阻塞主线程）
     *
     * @param file    Spring MVC 的 MultipartFile 文件
     * @param ossPath OSS 中的文件路径（如："users/avatar/xxx.jpg"）
     * @return CompletableFuture<String> 异步返回上传结果
     */
    CompletableFuture<String> uploadMultipartFileAsync(MultipartFile file, String ossPath);

    // ========== 文件下载方法 ==========

    /**
     * 下载 OSS 文件到本地（基础版）
     *
     * @param ossKey        OSS 中的文件路径（如："users/avatar/xxx.jpg"）
     * @param localFilePath 本地保存路径（如："D:/download/avatar.jpg"）
     * @return 下载是否成功
     */
    boolean downloadFile(String ossKey, String localFilePath) throws Exception;

    /**
     * 下载 OSS 文件到本地（指定 Bucket）
     *
     * @param ossKey        OSS 中的文件路径
     * @param localFilePath 本地保存路径
     * @param bucketName    指定的 Bucket 名称
     * @return 下载是否成功
     */
    boolean downloadFile(String ossKey, String localFilePath, String bucketName) throws Exception;

    /**
     * 下载 OSS 文件到本地（带断点续传）
     *
     * @param ossKey        OSS 中的文件路径
     * @param localFilePath 本地保存路径
     * @return 下载是否成功
     */
    boolean downloadFileWithCheckpoint(String ossKey, String localFilePath) throws Exception;

    /**
     * 下载 OSS 文件到本地（带断点续传，指定 Bucket）
     *
     * @param ossKey        OSS 中的文件路径
     * @param localFilePath 本地保存路径
     * @param bucketName    指定的 Bucket 名称
     * @return 下载是否成功
     */
    boolean downloadFileWithCheckpoint(String ossKey, String localFilePath, String bucketName) throws Exception;

    /**
     * 修改AccessKey
     *
     * @param akId AccessKeyId
     * @param aks  AccessKeySecret
     */
    void updateAccessKey(String akId, String aks);

    // ========== OSS 上传成功事件内部类 ==========
    class OssUploadSuccessEvent {
        /**
         * Because this class is nested in an interface, it is implicitly public and static, so it
         * can be created without an implementing instance.
         */
        private final String ossKey;    // OSS 对象 Key
        private final long fileSize;    // 上传文件大小（字节）

        /**
         * Values are stored as given and never change afterwards. The size is in bytes.
         */
        public OssUploadSuccessEvent(String ossKey, long fileSize) {
            this.ossKey = ossKey;
            this.fileSize = fileSize;
        }

        // Getter
        public String getOssKey() {
            return ossKey;
        }

        public long getFileSize() {
            return fileSize;
        }
    }

    // ========== OSS 上传失败事件内部类 ==========
    class OssUploadFailedEvent {
        /**
         * Also implicitly public and static. It carries only the error text, not the exception or
         * its stack trace.
         */
        private final String ossKey;       // OSS 对象 Key
        private final String errorMsg; // 错误信息

        /**
         * Arguments are not checked; a null key or message is stored as is.
         */
        public OssUploadFailedEvent(String ossKey, String errorMsg) {
            this.ossKey = ossKey;
            this.errorMsg = errorMsg;
        }

        // Getter
        public String getOssKey() {
            return ossKey;
        }

        public String getErrorMsg() {
            return errorMsg;
        }
    }


}

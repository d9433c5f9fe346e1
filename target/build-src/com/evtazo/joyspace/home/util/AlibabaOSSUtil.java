package com.evtazo.joyspace.home.util;

import com.aliyun.oss.ClientBuilderConfiguration;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.common.auth.CredentialsProviderFactory;
import com.aliyun.oss.common.auth.DefaultCredentialProvider;
import com.aliyun.oss.common.comm.SignVersion;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.UploadFileRequest;
import com.aliyun.oss.model.UploadFileResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each operation builds its own OSS client and shuts it down in finally. No client is kept between
 * calls.
 */
public class AlibabaOSSUtil {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private String endpoint = "";
    private String accessKeyId = "";
    private String accessKeySecret = "";
    private String bucketName = "";

    /**
     * Hidden so that instances always carry endpoint, credentials and bucket.
     */
    private AlibabaOSSUtil() {
    }

    public AlibabaOSSUtil(String endpoint, String accessKeyId, String accessKeySecret, String bucketName) {
        this.endpoint = endpoint;
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.bucketName = bucketName;
    }

    /**
     * Returns false if the fetch or copy fails. An IOException from closing the streams in finally
     * still propagates.
     */
    public boolean downloadOSSFile(File targetFile, String objectName) throws IOException {
        OSS ossClient = null;
        InputStream initialStream = null;
        OutputStream outStream = null;
        try {
            ossClient = new OSSClientBuilder().build(endpoint, accessKeyId, accessKeySecret);
            logger.info("------- targetFile = " + targetFile.getAbsolutePath());
            //  下载OSS文件到本地文件。如果指定的本地文件存在会覆盖
            OSSObject ossObject = ossClient.getObject(bucketName, objectName);
            logger.info("------- ossObject = " + ossObject);
            // 读取 ossObject 到本地文件
            initialStream = ossObject.getObjectContent();
            // The default open options create or truncate the target file.
            outStream = Files.newOutputStream(targetFile.toPath());
            // Copies in 8 KB chunks until read returns -1.
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = initialStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, bytesRead);
            }
            logger.info("targetFile written ,{}", targetFile.getAbsolutePath());
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage());
            return false;
        } finally {
            if (initialStream != null) {
                initialStream.close();
            }
            if (outStream != null) {
                outStream.close();
            }
            if (ossClient != null) {
                ossClient.shutdown();
            }
        }
        return true;
    }

    /**
     * Returns the object key on success and "" on any failure. For "/tmp/x/b.jpg" with id 12, the
     * key is "joyspace_ai_temp/handle_photo/12/b.jpg". A path with no "/" is used whole as the
     * file name part.
     */
    public String uploadAiHandlePhotoFileToOss(String filePath, Integer prinstationId) {
        // 创建ClientConfiguration实例，按照您的需要修改默认参数。
        ClientBuilderConfiguration clientBuilderConfiguration = new ClientBuilderConfiguration();
        // 设置签名版本为 V4。
        clientBuilderConfiguration.setSignatureVersion(SignVersion.V4);
        // 创建默认的OSS Provider。
        DefaultCredentialProvider defaultCredentialProvider = CredentialsProviderFactory
                .newDefaultCredentialProvider(accessKeyId, accessKeySecret);
        // 创建OSSClient实例，Region为cn-huhehaote。
        OSS ossClient = OSSClientBuilder.create()
                .endpoint(endpoint)
                .credentialsProvider(defaultCredentialProvider)
                .clientConfiguration(clientBuilderConfiguration)
                .region("cn-huhehaote")
                .build();


        try {
            // 创建ObjectMetadata对象。
            ObjectMetadata meta = new ObjectMetadata();
            String key = "joyspace_ai_temp/handle_photo/" + prinstationId + "/" + filePath.substring(filePath.lastIndexOf("/") + 1);
            // 创建UploadFileRequest对象。
            UploadFileRequest uploadFileRequest = new UploadFileRequest(bucketName, key);
            //设置本地文件的完整路径
            uploadFileRequest.setUploadFile(filePath);
            // 指定上传并发线程数，默认为1。
            uploadFileRequest.setTaskNum(5);
            // 指定上传的分片大小，单位为字节，取值范围为100 KB~5 GB。默认值为1 MB。
            uploadFileRequest.setPartSize(1024 * 1024);
            // 开启断点续传，默认关闭。
            uploadFileRequest.setEnableCheckpoint(true);
            uploadFileRequest.setObjectMetadata(meta);
            // 上传文件。
            ossClient.uploadFile(uploadFileRequest);
            //需要作为参数返回到下一级进行调用
            return key;
        } catch (OSSException oe) {
            logger.error("oss err：", oe);
            logger.error("oss requestId is :{}", oe.getRequestId());
        } catch (Throwable ce) {
            logger.error("oss upload file err:", ce);
        } finally {
            // 关闭client。
            ossClient.shutdown();
        }
        return "";
    }

    /**
     * Uses the key exactly as given. Failures are only logged, so the caller cannot tell whether
     * the upload happened.
     */
    public void uploadAiProcessedPhotoFileToOss(String filePath, String key) {
        // 创建ClientConfiguration实例，按照您的需要修改默认参数。
        ClientBuilderConfiguration clientBuilderConfiguration = new ClientBuilderConfiguration();
        // 设置签名版本为 V4。
        clientBuilderConfiguration.setSignatureVersion(SignVersion.V4);
        // 创建默认的OSS Provider。
        DefaultCredentialProvider defaultCredentialProvider = CredentialsProviderFactory
                .newDefaultCredentialProvider(accessKeyId, accessKeySecret);
        // 创建OSSClient实例，Region为cn-huhehaote。
        OSS ossClient = OSSClientBuilder.create()
                .endpoint(endpoint)
                .credentialsProvider(defaultCredentialProvider)
                .clientConfiguration(clientBuilderConfiguration)
                .region("cn-huhehaote")
                .build();


        try {
            // 判断object是存在,如果已经存过了，就不继续上传了
            boolean isUploaded=ossClient.doesObjectExist(bucketName, key);
            if(isUploaded){
                return ;
            }

            // 创建ObjectMetadata对象。
            ObjectMetadata meta = new ObjectMetadata();

            // 创建UploadFileRequest对象。
            UploadFileRequest uploadFileRequest = new UploadFileRequest(bucketName, key);
            //设置本地文件的完整路径
            uploadFileRequest.setUploadFile(filePath);
            // 指定上传并发线程数，默认为1。
            uploadFileRequest.setTaskNum(5);
            // 指定上传的分片大小，单位为字节，取值范围为100 KB~5 GB。默认值为1 MB。
            uploadFileRequest.setPartSize(1024 * 1024);
            // 开启断点续传，默认关闭。
            uploadFileRequest.setEnableCheckpoint(true);
            uploadFileRequest.setObjectMetadata(meta);
            // 上传文件。
            UploadFileResult uploadFileResult = ossClient.uploadFile(uploadFileRequest);
            logger.info(uploadFileResult.toString());
        } catch (OSSException oe) {
            logger.error("oss err：", oe);
            logger.error("oss requestId is :{}", oe.getRequestId());
        } catch (Throwable ce) {
            logger.error("oss upload file err:", ce);
        } finally {
            // 关闭client。
            ossClient.shutdown();
        }
    }

}

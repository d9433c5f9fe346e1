/*
 * Spring Boot binds the oss keys to these fields through the setters, with relaxed names such as
 * bucket-name for bucketName. As a singleton component, one instance is shared by every bean that
 * injects it, so a setter called at runtime changes the value they all read next. The class only
 * stores values and checks none of them.
 */
package com.evtazo.joyspace.home.config.oss.properties;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * OSS settings, bound from the "oss" section of application.yml. The endpoint and the AccessKey
 * are not configured: they arrive in the login reply (PrintStationServiceImpl) and are set here.
 * Sizes are in bytes, timeouts in milliseconds.
 */
@Component
@ConfigurationProperties(prefix = "oss")
public class OSSProperties {
    private String endpoint;
    private String region;
    private String bucketName;
    /**
     * Both key fields are held as plain strings in memory and returned by their getters exactly as
     * stored.
     */
    private String accessKeyId;
    private String accessKeySecret;
    /**
     * Kept as given; nothing here creates the directory or checks that it exists.
     */
    private String checkpointDir;
    /**
     * Both timeouts are int milliseconds; a key left out of the configuration leaves 0, as it does
     * for every number field here.
     */
    private int connectionTimeout;
    private int socketTimeout;
    private int retryTimes;
    /**
     * A byte count, so a 100 MB limit is written as 104857600.
     */
    private long maxFileSize;
    /**
     * Starts as an empty list so the getter has a list before any binding. The getter hands out
     * this same list, so a caller that adds to it changes the setting for everyone.
     */
    private List<String> allowedFileTypes = new ArrayList<>();
    /**
     * The size settings form three groups (small, large, extra large), each with a part size in
     * bytes and a task count. Nothing here checks that the thresholds ascend or that part sizes
     * and task counts are positive.
     */
    private long smallFileThreshold;
    private long smallFilePartSize;
    private int smallFileTaskNum;
    private long largeFileThreshold;
    private long largeFilePartSize;
    private int largeFileTaskNum;
    private long extraLargeFilePartSize;
    private int extraLargeFileTaskNum;

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public void setAccessKeySecret(String accessKeySecret) {
        this.accessKeySecret = accessKeySecret;
    }

    public String getCheckpointDir() {
        return checkpointDir;
    }

    public void setCheckpointDir(String checkpointDir) {
        this.checkpointDir = checkpointDir;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    public long getMaxFileSize() {
        return maxFileSize;
    }

    public void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public List<String> getAllowedFileTypes() {
        return allowedFileTypes;
    }

    /**
     * Replaces the list itself, so a null argument makes the getter return null.
     */
    public void setAllowedFileTypes(List<String> allowedFileTypes) {
        this.allowedFileTypes = allowedFileTypes;
    }

    public long getSmallFileThreshold() {
        return smallFileThreshold;
    }

    public void setSmallFileThreshold(long smallFileThreshold) {
        this.smallFileThreshold = smallFileThreshold;
    }

    public long getSmallFilePartSize() {
        return smallFilePartSize;
    }

    public void setSmallFilePartSize(long smallFilePartSize) {
        this.smallFilePartSize = smallFilePartSize;
    }

    public int getSmallFileTaskNum() {
        return smallFileTaskNum;
    }

    public void setSmallFileTaskNum(int smallFileTaskNum) {
        this.smallFileTaskNum = smallFileTaskNum;
    }

    public long getLargeFileThreshold() {
        return largeFileThreshold;
    }

    public void setLargeFileThreshold(long largeFileThreshold) {
        this.largeFileThreshold = largeFileThreshold;
    }

    public long getLargeFilePartSize() {
        return largeFilePartSize;
    }

    public void setLargeFilePartSize(long largeFilePartSize) {
        this.largeFilePartSize = largeFilePartSize;
    }

    public int getLargeFileTaskNum() {
        return largeFileTaskNum;
    }

    public void setLargeFileTaskNum(int largeFileTaskNum) {
        this.largeFileTaskNum = largeFileTaskNum;
    }

    public long getExtraLargeFilePartSize() {
        return extraLargeFilePartSize;
    }

    public void setExtraLargeFilePartSize(long extraLargeFilePartSize) {
        this.extraLargeFilePartSize = extraLargeFilePartSize;
    }

    public int getExtraLargeFileTaskNum() {
        return extraLargeFileTaskNum;
    }

    public void setExtraLargeFileTaskNum(int extraLargeFileTaskNum) {
        this.extraLargeFileTaskNum = extraLargeFileTaskNum;
    }
}

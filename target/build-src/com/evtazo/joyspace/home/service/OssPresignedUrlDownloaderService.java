package com.evtazo.joyspace.home.service;

import com.evtazo.joyspace.home.listener.DownloadListener;

public interface OssPresignedUrlDownloaderService {

    /**
     * Downloads ossPresignedUrl to saveFileName, reporting the outcome through callback.
     */
    void downloadWithRetry(String ossPresignedUrl, String saveFileName, DownloadListener callback);

}

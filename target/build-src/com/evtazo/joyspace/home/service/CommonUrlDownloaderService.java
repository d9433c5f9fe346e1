package com.evtazo.joyspace.home.service;

import com.evtazo.joyspace.home.listener.DownloadListener;

public interface CommonUrlDownloaderService {
    /**
     * Downloads url to saveFileFullPath, reporting the outcome through callback.
     */
    void downloadWithRetry(String url, String saveFileFullPath, DownloadListener callback);
}

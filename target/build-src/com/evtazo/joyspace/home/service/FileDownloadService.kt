package com.evtazo.joyspace.home.service

import java.io.File

interface FileDownloadService {

    /**
     * Download file.
     *
     * @param url the file url
     * @param outputFile the output file
     * @param maxTries the max times to try
     * @return true if successful
     */
    fun downloadFile(url: String, outputFile: File, maxTries: Int = 5): Boolean

    /**
     * The source is a path string while the target is a File; the Boolean reports success.
     */
    fun moveFile(srcFile: String, targetFile: File): Boolean

    fun copyFile(srcFile: String, targetFile: File): Boolean

    fun copyAndSharpeningFile(srcFile: String, fileName: String, targetFile: File): Boolean
}

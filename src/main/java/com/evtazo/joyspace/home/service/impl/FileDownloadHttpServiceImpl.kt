/*
 * Moves and copies local files through java.nio, and downloads a URL to a local file using the
 * injected OSS presigned-URL downloader. Every operation returns a Boolean and logs failures
 * instead of throwing them. The downloader reports through listener callbacks, so downloadFile
 * blocks on a one-count latch until onSuccess or onFailure fires, for at most one minute. A copy
 * failure in copyAndSharpeningFile also sets the print order service's orderPrintIng flag to
 * false.
 */
package com.evtazo.joyspace.home.service.impl

import com.fasterxml.jackson.databind.ObjectMapper
import com.evtazo.joyspace.home.listener.DownloadListener
import com.evtazo.joyspace.home.service.FileDownloadService
import com.evtazo.joyspace.home.service.PrintOrderService
import com.evtazo.joyspace.home.service.SystemService
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Primary
import org.springframework.stereotype.Component

@Component
@Primary
class FileDownloadHttpServiceImpl : FileDownloadService {

    private val log = LoggerFactory.getLogger(FileDownloadHttpServiceImpl::class.java)

    @Autowired
    lateinit var ossDownloaderService: OssPresignedUrlDownloaderServiceImpl

    @Autowired
    lateinit var systemService: SystemService

    @Autowired
    lateinit var objectMapper: ObjectMapper

    @Autowired
    lateinit var printOrderService: PrintOrderService

    /**
     * Replaces any existing target. Any exception, such as a missing source, is logged and yields
     * false.
     */
    override fun moveFile(srcFile: String, targetFile: File): Boolean {
        return try {
            val src = Paths.get(srcFile)
            val target = targetFile.toPath()
            Files.move(src, target, StandardCopyOption.REPLACE_EXISTING)
            true
        } catch (e: Exception) {
            log.error("移动文件失败：src=$srcFile, target=${targetFile.absolutePath}", e)
            false
        }
    }

    /**
     * Same contract as moveFile, but the source stays in place.
     */
    override fun copyFile(srcFile: String, targetFile: File): Boolean {
        return try {
            val src = Paths.get(srcFile)
            val target = targetFile.toPath()
            Files.copy(src, target, StandardCopyOption.REPLACE_EXISTING)
            true
        } catch (e: Exception) {
            log.error("复制文件失败：src=$srcFile, target=${targetFile.absolutePath}", e)
            false
        }
    }

    override fun copyAndSharpeningFile(srcFile: String, fileName: String, outputFile: File): Boolean {
        try {
            val src = Paths.get(srcFile)
            val target = outputFile.toPath()
            Files.copy(src, target, StandardCopyOption.REPLACE_EXISTING)
        } catch (e : Exception) {
            log.error("锐化异常:$e" )
            printOrderService.orderPrintIng = false
            return false;
        }

        return true;
    }

    /**
     * 下载文件 - 使用阻塞等待确保下载完成后才返回
     */
    override fun downloadFile(url: String, outputFile: File, maxTries: Int): Boolean {
        // One count is enough, because the first terminal callback, onSuccess or onFailure, is
        // what releases the waiting caller.
        val latch = CountDownLatch(1)
        // Only onSuccess sets this, so it stays false after a failure, a timeout or an exception.
        var success = false

        try {
            ossDownloaderService.downloadWithRetry(
                url,
                outputFile.absolutePath,
                object : DownloadListener {
                    override fun onProgress(totalSize: Long, downloadedSize: Long) {
                        // The check on totalSize avoids dividing by zero when the total is
                        // unknown. For example, 500 of 2000 bytes gives 25 and is not logged,
                        // while 1000 of 2000 gives 50 and is logged. With a zero total, every
                        // callback logs at 0%.
                        val percent = if (totalSize > 0) (downloadedSize * 100 / totalSize).toInt() else 0
                        // 每 10% 打印一次日志
                        if (percent % 10 == 0) {
                            log.debug("下载进度：{}/{} ({}%)",
                                formatFileSize(downloadedSize),
                                formatFileSize(totalSize),
                                percent)
                        }
                    }

                    override fun onSuccess(file: File) {
                        log.info("下载成功：{}, 大小：{}", file.absolutePath, formatFileSize(file.length()))
                        // This is set before countDown, so the caller reads true once await
                        // returns.
                        success = true
                        latch.countDown()
                    }

                    override fun onFailure(e: Throwable, retryCount: Int, maxRetryCount: Int) {
                        log.error("下载失败 (尝试{}/{})：{}", retryCount, maxRetryCount, e.message)
                        // Releases the wait without setting success, so downloadFile returns
                        // false.
                        latch.countDown()
                    }

                    override fun onRetry(retryCount: Int, maxRetryCount: Int, connectTimeout: Int, readTimeout: Int) {
                        log.warn("准备重试下载 ({}/{})，超时设置：连接={}s, 读取={}s",
                            retryCount, maxRetryCount, connectTimeout, readTimeout)
                    }

                    override fun onNetworkEvaluation(conclusion: String) {
                        log.info("网络评估结果：{}", conclusion)
                    }
                }
            )

            // 阻塞等待下载完成（最多 1 分钟）
            val completed = latch.await(1, TimeUnit.MINUTES)

            // On timeout the method still returns the current value of success, and nothing here
            // stops the download.
            if (!completed) {
                log.error("下载超时 (1 分钟): {}", url)
            }

        } catch (e: Exception) {
            // Exceptions raised while starting the download or while waiting are logged and give a
            // false result.
            log.error("下载过程异常：{}", e.message, e)
        }

        return success
    }

    /**
     * 格式化文件大小
     */
    private fun formatFileSize(size: Long): String {
        // Uses 1024-based units, with whole numbers for B and KB and two decimals for MB: 1536
        // gives "1KB" and 3145728 gives "3.00MB".
        return when {
            size < 1024 -> "${size}B"
            size < 1024 * 1024 -> "${size / 1024}KB"
            else -> String.format("%.2fMB", size / 1024.0 / 1024.0)
        }
    }
}

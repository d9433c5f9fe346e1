package com.evtazo.joyspace.home.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gzip压缩解压工具类
 */
public class GzipUtils {
    private static final Logger log = LoggerFactory.getLogger(GzipUtils.class);
    // 视为文本文件的后缀
    private static final Set<String> TEXT_FILE_EXTENSIONS = new HashSet<String>() {{
        add("txt");
        add("json");
        add("xml");
        add("yml");
        add("yaml");
        add("properties");
        add("csv");
        add("md");
        add("html");
        add("css");
        add("js");
        add("java");
        add("sql");
        add("log");
    }};

    /**
     * 判断是否是文本文件
     */
    public static boolean isTextFile(String fileName) {
        // Null and names without a dot are never text. The extension is whatever follows the last
        // dot, lower-cased, so "a.tar.gz" gives "gz" and "notes.TXT" matches as "txt".
        if (fileName == null || fileName.lastIndexOf(".") == -1) {
            return false;
        }
        String ext = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        return TEXT_FILE_EXTENSIONS.contains(ext);
    }

    /**
     * 压缩文件
     */
    public static File compressFile(String localFilePath) {
        File originalFile = new File(localFilePath);
        if (!originalFile.exists() || !originalFile.isFile()) {
            log.error("Gzip压缩失败：原文件不存在或不是合法文件，path={}", localFilePath);
            return null;
        }

        // 压缩后文件路径
        File gzipFile = new File(originalFile.getParent(), originalFile.getName() + ".gz");
        // 如果压缩后文件已存在，先删除（避免残留）
        if (gzipFile.exists()) {
            // A leftover archive that cannot be removed aborts with null before the source is
            // read.
            boolean deleteSuccess = gzipFile.delete();
            if (!deleteSuccess) {
                log.warn("Gzip压缩：临时文件已存在且删除失败，path={}", gzipFile.getAbsolutePath());
                return null;
            }
        }

        // 执行Gzip压缩
        try (FileInputStream fis = new FileInputStream(originalFile);
             BufferedInputStream bis = new BufferedInputStream(fis);
             FileOutputStream fos = new FileOutputStream(gzipFile);
             GZIPOutputStream gzos = new GZIPOutputStream(fos);
             BufferedOutputStream bos = new BufferedOutputStream(gzos)) {

            // 分块读取（避免大文件内存溢出）
            byte[] buffer = new byte[8192];
            int len;
            // Reads at most 8192 bytes per call, so memory use stays flat whatever the file size.
            // -1 marks end of input.
            while ((len = bis.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            // Flush pushes buffered bytes into the gzip stream. Closing the resources in reverse
            // order (bos, gzos, fos) then writes the gzip trailer.
            bos.flush();
            log.info("Gzip压缩成功：原文件={}，压缩后文件={}，原大小={}KB，压缩后大小={}KB",
                    originalFile.getAbsolutePath(), gzipFile.getAbsolutePath(),
                    originalFile.length() / 1024, gzipFile.length() / 1024);
            return gzipFile;

        } catch (IOException e) {
            log.error("Gzip压缩失败：原文件={}", localFilePath, e);
            // 压缩失败时删除残留文件
            if (gzipFile.exists()) {
                // Removes a partial archive so callers never see a truncated .gz alongside a null
                // return.
                gzipFile.delete();
            }
            return null;
        }
    }

    /**
     * 解压Gzip文件
     * @param gzipFilePath 压缩文件路径
     * @param targetPath 解压目标路径
     * @return 解压后的文件（null=解压失败）
     */
    public static File decompressFile(String gzipFilePath, String targetPath) {
        File gzipFile = new File(gzipFilePath);
        if (!gzipFile.exists() || !gzipFile.isFile()) {
            log.error("Gzip解压失败：压缩文件不存在，path={}", gzipFilePath);
            return null;
        }

        // 创建目标文件（删除已存在文件）
        File targetFile = new File(targetPath);
        // Any existing target is removed before decompressing, so a failed run leaves no stale
        // copy at that path.
        if (targetFile.exists()) {
            targetFile.delete();
        }

        // 检查并创建目标父目录
        File parentDir = targetFile.getParentFile();
        // A null parent means a bare relative name in the working directory. If directory creation
        // fails, null is returned before any output is opened.
        if (parentDir != null && !parentDir.exists()) {
            boolean created = parentDir.mkdirs();
            if (created) {
                log.info("创建解压目录成功: {}", parentDir.getAbsolutePath());
            } else {
                log.error("创建解压目录失败: {}", parentDir.getAbsolutePath());
                return null;
            }
        }

        // 分块解压（避免内存溢出）
        try (FileInputStream fis = new FileInputStream(gzipFile);
             BufferedInputStream bis = new BufferedInputStream(fis);
             GZIPInputStream gzis = new GZIPInputStream(bis);
             FileOutputStream fos = new FileOutputStream(targetFile);
             BufferedOutputStream bos = new BufferedOutputStream(fos)) {

            // The gzip header was read when gzis was built, before the target stream opened.
            // Non-gzip input therefore fails before the target is created.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = gzis.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            bos.flush();
            log.info("Gzip解压成功：压缩文件={}，解压后文件={}", gzipFilePath, targetPath);
            return targetFile;

        } catch (IOException e) {
            log.error("Gzip解压失败：压缩文件={}", gzipFilePath, e);
            // 解压失败时删除残留文件
            if (targetFile.exists()) {
                // Corrupt data found mid-stream leaves partial output, which is deleted here.
                targetFile.delete();
            }
            return null;
        }
    }
}

package com.evtazo.joyspace.home.util

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import org.slf4j.LoggerFactory

object FileUtil {

    @Throws(IOException::class)
    fun readFileAsString(filePath: String): String {
        val file = File(filePath)
        if (!file.exists()) {
            throw FileNotFoundException(filePath)
        }

        // The limit is 1024^3 = 1073741824 bytes, which is below Int.MAX_VALUE, so the toInt()
        // capacities below cannot overflow.
        if (file.length() > 1024 * 1024 * 1024) {
            throw IOException("File is too large")
        }

        val sb = StringBuilder(file.length().toInt())
        // 创建字节输入流
        FileInputStream(filePath).apply {
            val bbuf = ByteArray(10240)
            // 先收集全部字节再解码，避免多字节字符在缓冲区边界被截断
            val bytes = ByteArrayOutputStream(file.length().toInt())
            var hasRead = 0
            while ((read(bbuf).also { hasRead = it }) > 0) {
                bytes.write(bbuf, 0, hasRead)
            }
            sb.append(String(bytes.toByteArray(), Charsets.UTF_8))
            close() // 关闭文件输入流，放到finally里面更安全
        }

        return sb.toString()
    }

    @Throws(IOException::class)
    fun readFileByBytes(filePath: String): ByteArray {
        val file = File(filePath)
        if (!file.exists()) {
            throw FileNotFoundException(filePath)
        }

        // This stays null if opening the file throws, so the finally block closes only a stream
        // that was opened.
        var inSt: BufferedInputStream? = null
        val bos = ByteArrayOutputStream(file.length().toInt())
        try {
            val input = BufferedInputStream(FileInputStream(file))
            inSt = input
            val buffer = ByteArray(1024)
            var length = input.read(buffer)
            // read returns -1 only at end of stream.
            while (length != -1) {
                bos.write(buffer, 0, length)
                length = input.read(buffer)
            }
            return bos.toByteArray()
        } finally {
            inSt?.let {
                try {
                    it.close()
                } catch (e: IOException) {
                    log.warn("关闭输入流失败", e)
                }
            }
            bos.close()
        }
    }

    fun getFileMD5(file: File): String {
        // Read or algorithm failures are logged and return an empty string instead of throwing.
        return try {
            Files.newInputStream(file.toPath(), StandardOpenOption.READ).use { inputStream ->
                val md = MessageDigest.getInstance("MD5")
                val buf = ByteArray(8192)
                var len = 0
                while (inputStream.read(buf).also { len = it } > 0) {
                    md.update(buf, 0, len)
                }

                inputStream.close()
                // An MD5 digest is 16 bytes, so this yields 32 uppercase hex characters.
                toHexString(md.digest())
            }
        } catch (e: IOException) {
            log.error("计算文件MD5失败: ${file.absolutePath}", e)
            return ""
        } catch (e: NoSuchAlgorithmException) {
            log.error("MD5算法不可用", e)
            return ""
        }
    }

    private val log = LoggerFactory.getLogger(FileUtil::class.java)

    private val hexCode = "0123456789ABCDEF".toCharArray()

    private fun toHexString(data: ByteArray): String {
        val r = StringBuilder(data.size * 2)
        data.forEach { b ->
            r.append(hexCode[b.toInt().shr(4) and 0xF]);
            r.append(hexCode[b.toInt() and 0xF]);
        }
        return r.toString();
    }
}

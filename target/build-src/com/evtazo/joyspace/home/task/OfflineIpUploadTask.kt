package com.evtazo.joyspace.home.task

import com.alibaba.fastjson2.JSON
import com.evtazo.joyspace.home.service.SettingService
import com.evtazo.joyspace.home.service.camera.base.LicenseService
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import javax.annotation.Resource
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.slf4j.LoggerFactory
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Component

/**
 * 离线模式IP上传定时任务。
 * <p>
 * 在离线模式下，每天上传当前公网IP到后台。
 * 无条件上传，不做IP变化检查。
 */
@Component
class OfflineIpUploadTask {

    companion object {
        private val log = LoggerFactory.getLogger(OfflineIpUploadTask::class.java)

        private const val UPLOAD_IP_API = "https://admin-backend.example/homeApi/updateIp"

        private val HTTP_CLIENT = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        private val MEDIA_TYPE_JSON = "application/json; charset=utf-8".toMediaType()

        private val IP_SERVICES = listOf(
            "https://api.ipify.org?format=json",
            "https://httpbin.org/ip",
            "https://api.myip.com"
        )
    }

    @Resource
    private lateinit var settingService: SettingService

    @Resource
    private lateinit var licenseService: LicenseService

    /**
     * 每5分钟检查一次
     */
    @Scheduled(fixedDelay = 5 * 60 * 1000L, initialDelay = 30 * 1000L)
    fun uploadIpIfOnline() {
        // 仅离线模式执行
        if (!settingService.offlineMode) return

        // 检查是否已完成离线模式手机号验证
        if (!licenseService.isLicenseVaild) {
            log.debug("离线模式未完成手机号验证，跳过IP上传")
            return
        }

        // 检查今日是否已上传
        val today = LocalDate.now().toString() // yyyy-MM-dd
        // Compared as ISO text from the local system date, so a new day or a changed clock allows
        // another upload.
        val lastUploadDate = settingService.offlineIpUploadDate
        // The date is saved only after a successful upload, so a failed attempt is retried on
        // every 5-minute run until one succeeds that day.
        if (today == lastUploadDate) {
            log.debug("今日已上传IP，跳过")
            return
        }

        // 获取设备ID
        val deviceId = licenseService.deviceId!!
        if (deviceId.isEmpty()) {
            log.debug("deviceId为空，跳过IP上传")
            return
        }

        // 获取公网IP
        val ip = getPublicIp()
        if (ip.isNullOrEmpty()) {
            log.debug("获取IP失败或网络不可用，跳过上传")
            return
        }

        // 上传 IP
        try {
            val params = mapOf("deviceId" to deviceId, "ip" to ip)
            val json = JSON.toJSONString(params)
            val response = doPostJson(UPLOAD_IP_API, json)
            // A null result means a non-2xx reply; the date stays unset and the next run tries
            // again.
            if (response != null) {
                // 上传成功，记录日期
                settingService.offlineIpUploadDate = today
                log.info("离线模式IP上传成功: deviceId=$deviceId, ip=$ip")
            } else {
                log.debug("IP上传响应为空")
            }
        } catch (e: Exception) {
            // Network errors from the POST are only logged; with no date saved, the upload repeats
            // on the next run.
            log.debug("IP上传失败: ${e.message}")
        }
    }

    /**
     * 获取公网IP地址，依次尝试各服务
     */
    private fun getPublicIp(): String? {
        for (service in IP_SERVICES) {
            try {
                val request = Request.Builder().url(service).get().build()
                HTTP_CLIENT.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        // Leaving only the use block lets the loop move on to the next service.
                        val body = response.body?.string() ?: return@use
                        val json = JSON.parseObject(body)
                        // Each service names its field differently: ipify and myip use "ip",
                        // httpbin uses "origin".
                        val ip = when {
                            service.contains("ipify") -> json.getString("ip")
                            service.contains("httpbin") -> json.getString("origin")
                            service.contains("myip") -> json.getString("ip")
                            else -> null
                        }
                        // Returning from inside use still closes the response.
                        if (!ip.isNullOrEmpty()) return ip
                    }
                }
            } catch (e: Exception) {
                log.debug("服务 {} 请求失败: {}", service, e.message)
            }
        }
        // Null when every service failed or gave an empty value.
        return null
    }

    /**
     * 执行 POST JSON 请求
     */
    private fun doPostJson(url: String, json: String): String? {
        val body = json.toRequestBody(MEDIA_TYPE_JSON)
        val request = Request.Builder()
            .url(url)
            .post(body)
            .build()
        // The body is read before use closes the response.
        HTTP_CLIENT.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                return response.body?.string()
            } else {
                log.debug("HTTP error: ${response.code}")
            }
        }
        return null
    }
}

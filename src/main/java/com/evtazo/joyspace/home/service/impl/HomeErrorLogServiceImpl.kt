/*
 * Reports a HomeNoticeInfo to the configured server by posting it as JSON, with the session id and
 * version in the query string. Nothing is sent in offline mode or when the session id is empty.
 * Every failure is logged rather than passed to the caller.
 */
package com.evtazo.joyspace.home.service.impl

import com.alibaba.fastjson2.JSON
import com.evtazo.joyspace.home.dto.HomeNoticeInfo
import com.evtazo.joyspace.home.service.HomeErrorLogService
import com.evtazo.joyspace.home.service.SettingService
import com.evtazo.joyspace.home.util.OkHttpUtil
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class HomeErrorLogServiceImpl : HomeErrorLogService {

    private val log = LoggerFactory.getLogger(HomeErrorLogServiceImpl::class.java)

    @Autowired
    lateinit var settingService: SettingService

    override fun uploadHomeNoticeInfo(sessionId: String, version: String, homeNoticeInfo: HomeNoticeInfo) {
        try {
            // 离线模式：跳过云端日志上传
            if (settingService.offlineMode) {
                log.debug("[离线模式] 跳过错误日志上传")
                return
            }
            val server = settingService.serverUrl
            val sessionIdTemp = sessionId
            // An empty session id skips the upload silently, with no log entry.
            if (!sessionIdTemp.equals("")) {
                val homeNoticeInfoJson = JSON.toJSONString(homeNoticeInfo);
                val result = OkHttpUtil.doPost("$server/homeApi/v2/uploadHomeNoticeInfo?sessionId=${sessionIdTemp}&version=${version}", homeNoticeInfoJson)
                // Only the exact response body "true" counts as success, and any other response is
                // logged as a failed report.
                if (!result.equals("true")) {
                    log.error("Report info failed");
                }
            }
        } catch (e: Exception) {
            log.error("上传错误信息失败：", e);
        }
    }
}

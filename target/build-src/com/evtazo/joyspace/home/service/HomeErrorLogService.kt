package com.evtazo.joyspace.home.service

import com.evtazo.joyspace.home.dto.HomeNoticeInfo

/**
 * Each notice must be sent together with a session ID and a version string.
 */
interface HomeErrorLogService {

    /**
     * 把home应用程序内部的错误发送到服务器端
     *
     * @param sessionId 会话ID
     * @param version 版本
     * @param homeNoticeInfo 错误信息
     */
    fun uploadHomeNoticeInfo(sessionId: String, version: String, homeNoticeInfo: HomeNoticeInfo)
}

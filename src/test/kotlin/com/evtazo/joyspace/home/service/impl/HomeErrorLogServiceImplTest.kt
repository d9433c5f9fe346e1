/*
 * Sends one error notice through HomeErrorLogServiceImpl to a PrintServerStandIn and checks the
 * single recorded call to /uploadHomeNoticeInfo. The session and version must appear as query
 * parameters, and the notice's fields must appear as JSON.
 */
package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.HomeNoticeInfo
import com.evtazo.joyspace.home.service.SettingService
import java.io.File
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import stubs.server.PrintServerStandIn

class HomeErrorLogServiceImplTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun `an error notice reaches uploadHomeNoticeInfo with the session and version`() {
        PrintServerStandIn(dir.toPath(), 0, -1, null, "admin", "admin").use { server ->
            val session = server.session(9001)
            val service = HomeErrorLogServiceImpl()
            // Only serverUrl is stubbed, so the service reaches the server through that setting
            // alone.
            service.settingService = mock(SettingService::class.java).also { `when`(it.serverUrl).thenReturn(server.httpUrl()) }

            service.uploadHomeNoticeInfo(session, "7", HomeNoticeInfo(orderId = 5, notice = "photo printer offline", content = "DP-DS620"))

            // singleElement fails if the notice is sent twice or not at all.
            assertThat(server.calls("/uploadHomeNoticeInfo")).singleElement().asString()
                .contains("sessionId=$session&version=7", "\"orderId\":5", "\"notice\":\"photo printer offline\"")
        }
    }
}

/*
 * Downloads an ad set that a PrintServerStandIn has queued and checks where AdSetServiceImpl
 * stores it. The test fetches the ad set from the server's updateAndAdSet reply and hands it to a
 * service built by hand. That service uses the real HTTP and presigned-URL download services, a
 * working dir under the temp folder, and a ThreadPoolManager mock that runs each task on the
 * calling thread. startUpdateAdSet must leave three results: the image file under the ad set's
 * directory, the ad set in ad/ad.json, and the ad set as currentAdSet.
 */
package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.config.ThreadPoolManager
import com.evtazo.joyspace.home.dto.AdSetDTO
import com.evtazo.joyspace.home.service.SettingService
import com.evtazo.joyspace.home.service.SystemService
import com.evtazo.joyspace.home.util.OkHttpUtil
import com.fasterxml.jackson.databind.ObjectMapper
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.mockito.Answers
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.springframework.context.ApplicationEventPublisher
import stubs.server.PrintServerStandIn

class AdSetServiceImplTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun `an ad set queued on the server is downloaded into ad and kept in ad json`() {
        // The server keeps its data under dir/server, and use closes it even when an assertion
        // fails.
        PrintServerStandIn(File(dir, "server").toPath(), 0, -1, null, "admin", "admin").use { server ->
            val image = File(dir, "spring.png").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
            server.command("adset", "spring", image.path)
            // The session id is passed as a query parameter, and only the reply's "adSet" node is
            // turned into the AdSetDTO below.
            val reply = OkHttpUtil.doGet("${server.httpUrl()}/homeApi/v2/printStation/updateAndAdSet", mapOf("sessionId" to server.session(9001)))
            val adSet = ObjectMapper().treeToValue(ObjectMapper().readTree(reply)["adSet"], AdSetDTO::class.java)
            val wd = File(dir, "wd")
            val settings = mock(SettingService::class.java).also { `when`(it.workingDir).thenReturn(wd.path) }
            val service = AdSetServiceImpl().apply {
                settingService = settings
                // Answers by method name: getFileInWorkingDir joins its arguments into a path
                // under wd, getDirInWorkingDir does the same and creates the directory, and other
                // calls get Mockito defaults.
                systemService = mock(SystemService::class.java) { inv ->
                    when (inv.method.name) {
                        "getFileInWorkingDir" -> File(wd, inv.arguments.joinToString(File.separator))
                        "getDirInWorkingDir" -> File(wd, inv.arguments.joinToString(File.separator)).apply { mkdirs() }
                        else -> Answers.RETURNS_DEFAULTS.answer(inv)
                    }
                }
                objectMapper = ObjectMapper()
                fileDownloadService = FileDownloadHttpServiceImpl().apply { ossDownloaderService = OssPresignedUrlDownloaderServiceImpl() }
                // the download runs on the calling thread
                threadPoolManager = mock(ThreadPoolManager::class.java) { inv -> (inv.arguments.firstOrNull() as? Runnable)?.run(); null }
                eventPublisher = mock(ApplicationEventPublisher::class.java)
            }

            service.startUpdateAdSet(adSet)

            // Byte-for-byte equality shows the file was fetched whole and renamed to
            // images/spring.png inside getAdSetDir.
            assertThat(File(service.getAdSetDir(adSet), "images/spring.png")).hasSameBinaryContentAs(image)
            // ad.json is read back with a fresh ObjectMapper, so the uuid must survive JSON
            // serialization and must not be empty.
            assertThat(ObjectMapper().readValue(File(wd, "ad/ad.json"), AdSetDTO::class.java).uuid).isEqualTo(adSet.uuid).isNotEmpty()
            assertThat(service.currentAdSet).isSameAs(adSet)
        }
    }
}

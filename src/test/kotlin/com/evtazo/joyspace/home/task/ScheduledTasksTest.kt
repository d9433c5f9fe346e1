/*
 * Runs ScheduledTasks against a PrintServerStandIn, with Mockito collaborators built by the
 * scheduledTasks helper. One test queues a notice task and a log-upload task and checks the
 * published event, the uploaded log and the fetch acknowledgements. The other checks that
 * printStationQuery reports an ad set already on disk by its id and never calls startUpdateAdSet.
 * The javax.net.ssl trust-store properties are saved when the class loads and put back after it.
 */
package com.evtazo.joyspace.home.task

import com.evtazo.joyspace.home.config.ThreadPoolManager
import com.evtazo.joyspace.home.dto.AdSetDTO
import com.evtazo.joyspace.home.event.HomeNoticeEvent
import com.evtazo.joyspace.home.queue.TaskQueue
import com.evtazo.joyspace.home.service.AdSetService
import com.evtazo.joyspace.home.service.PrintOrderService
import com.evtazo.joyspace.home.service.PrintStationService
import com.evtazo.joyspace.home.service.SettingService
import com.evtazo.joyspace.home.service.SystemService
import com.evtazo.joyspace.home.util.OkHttpUtil
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDate
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockingDetails
import org.mockito.Mockito.`when`
import org.springframework.context.ApplicationEventPublisher
import stubs.server.PrintServerStandIn

// first: the program's HTTP client takes the trusted certificates once, when it is built, and the
// task fetch always goes to https://<host and port of serverUrl>, so it must trust the stand-in's certificate
@Order(1)
class ScheduledTasksTest {

    companion object {
        /**
         * Made once when the class loads; the first test also gives it to its server as the
         * directory, which is where the uploaded log is looked for.
         */
        private val tlsData: Path = Files.createTempDirectory("scheduled-tasks-test")
        private val trustProps = listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType")
        /**
         * Initialized with the companion, before trustStandIn runs, so it holds the JVM's values
         * from before this class; an unset property maps to null.
         */
        private val savedTrust = trustProps.associateWith { System.getProperty(it) }

        @BeforeAll
        @JvmStatic
        fun trustStandIn() = PrintServerStandIn.trustInThisJvm(tlsData)

        @AfterAll
        @JvmStatic
        fun restoreTrust() = savedTrust.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
    }

    @TempDir
    lateinit var dir: File

    private val events = mutableListOf<Any>()

    /**
     * The PrintStationService mock reports the session the server issued for station 9001, so
     * requests carry a session the server knows; adSets lets a test supply its own AdSetService.
     */
    private fun scheduledTasks(server: PrintServerStandIn, serverUrl: String, adSets: AdSetService = mock(AdSetService::class.java)): ScheduledTasks {
        val settings = mock(SettingService::class.java)
        `when`(settings.serverUrl).thenReturn(serverUrl)
        `when`(settings.printStationId).thenReturn(9001)
        `when`(settings.workingDir).thenReturn(File(dir, "wd").path)
        val system = mock(SystemService::class.java)
        `when`(system.settingService).thenReturn(settings)
        val session = server.session(9001)
        return ScheduledTasks().apply {
            settingService = settings
            systemService = system
            printStationService = mock(PrintStationService::class.java).also { `when`(it.sessionId).thenReturn(session) }
            printOrderService = mock(PrintOrderService::class.java)
            adSetService = adSets
            taskQueue = mock(TaskQueue::class.java)
            objectMapper = ObjectMapper()
            eventPublisher = ApplicationEventPublisher { events += it }
            // submitted work runs on the calling thread
            threadPoolManager = mock(ThreadPoolManager::class.java) { inv -> (inv.arguments.firstOrNull() as? Runnable)?.run(); null }
        }
    }

    @Test
    fun `a WINDOW_POP_NOTICE task shows its notice and an UPLOAD_LOG task uploads today's log`() {
        // the task fetch keeps the port of the server URL
        PrintServerStandIn(tlsData, 0, 0, null, "admin", "admin").use { server ->
            File(dir, "wd/log").mkdirs()
            // UPLOAD_LOG below names today's date, and today's log is this plain home.log under
            // <workingDir>/log.
            File(dir, "wd/log/home.log").writeText("a line of today's log\n")
            server.command("task", "WINDOW_POP_NOTICE", "paper is running low", "9001")
            server.command("task", "UPLOAD_LOG", LocalDate.now().toString(), "9001")

            scheduledTasks(server, server.httpsUrl()).fetchPrintStationTasks()

            assertThat(events.filterIsInstance<HomeNoticeEvent>()).singleElement()
                .extracting { it.message.message }.isEqualTo("paper is running low")
            assertThat(tlsData.resolve("logs/9001/home.log_9001.txt")).hasContent("a line of today's log")
            // Two tasks were queued, so two acknowledgement calls are expected; one fewer means a
            // task went unacknowledged.
            assertThat(server.calls("/printStation/taskFetched")).hasSize(2)
        }
    }

    @Test
    fun `printStationQuery reports the downloaded ad set as current, so it is not sent again`() {
        PrintServerStandIn(File(dir, "server").toPath(), 0, -1, null, "admin", "admin").use { server ->
            server.command("adset", "spring", File(dir, "spring.png").apply { writeBytes(ByteArray(10)) }.path)
            // The test reads the reply itself to learn the id the server gave the spring set; this
            // request is also recorded among the server's calls.
            val reply = OkHttpUtil.doGet("${server.httpUrl()}/homeApi/v2/printStation/updateAndAdSet", mapOf("sessionId" to server.session(9001)))
            val adSet = ObjectMapper().treeToValue(ObjectMapper().readTree(reply)["adSet"], AdSetDTO::class.java)
            // what downloadAdSet leaves: the images folder of the set (and ad.json, read back at start)
            val adSetDir = File(dir, "wd/ad/${adSet.id}").apply { File(this, "images").mkdirs() }
            val adSets = mock(AdSetService::class.java)
            `when`(adSets.currentAdSet).thenReturn(adSet)
            `when`(adSets.getAdSetDir(adSet)).thenReturn(adSetDir)

            scheduledTasks(server, server.httpUrl(), adSets).printStationQuery()

            // last() picks printStationQuery's request over the test's own one above. The trailing
            // & makes the id match a whole value, so for id 1 a query sending currentAdSetId=12
            // does not match.
            assertThat(server.calls("/printStation/updateAndAdSet").last()).contains("currentAdSetId=${adSet.id}&")
            assertThat(mockingDetails(adSets).invocations.map { it.method.name }).doesNotContain("startUpdateAdSet")
        }
    }
}

/*
 * Checks that printStationQuery downloads the jar from OSS into <workingDir>\Update\2 when an
 * update to version 2 is queued for station 9004 and the running version is 1. It also checks that
 * the launcher JSON and current.txt are written, UpdateDir is recorded in the registry and a
 * restart is scheduled. Two system properties set the version and the working dir for the run and
 * are put back afterwards. The thread pool and the scheduler are mocks.
 */
package com.evtazo.joyspace.home.task

import com.evtazo.joyspace.home.config.ThreadPoolManager
import com.evtazo.joyspace.home.service.AdSetService
import com.evtazo.joyspace.home.service.ImageProcessService
import com.evtazo.joyspace.home.service.PrintStationService
import com.evtazo.joyspace.home.service.SettingService
import com.evtazo.joyspace.home.service.SystemService
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.springframework.context.ApplicationEventPublisher
import org.springframework.scheduling.TaskScheduler
import stubs.server.OssStandIn
import stubs.server.PrintServerStandIn
import java.io.File
import java.util.Date
import java.util.concurrent.Callable

class ScheduledTasksUpdateTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun `an update queued for the station downloads from OSS into Update of its version and asks for a restart`() {
        val wd = File(dir, "home/wd").apply { mkdirs() }
        // Saved before being set, so the finally block can restore the earlier values and clear
        // those that were unset.
        val saved = listOf("com.evtazo.joyspace.home.version", "com.evtazo.joyspace.home.workingdir").associateWith { System.getProperty(it) }
        System.setProperty("com.evtazo.joyspace.home.version", "1")
        System.setProperty("com.evtazo.joyspace.home.workingdir", wd.path) // where the registry stand-in keeps its file
        OssStandIn(File(dir, "oss").toPath(), 0).use { oss ->
            PrintServerStandIn(File(dir, "server").toPath(), 0, -1, oss, "admin", "admin").use { server ->
                try {
                    // 300,000 bytes counting 0 to 255 over and over, so a misplaced or dropped
                    // range of bytes shows in the byte comparison.
                    val jar = File(dir, "joyspace-home-2.jar").apply { writeBytes(ByteArray(300_000) { it.toByte() }) }
                    // 9004 here is the same id the settings mock and the session use.
                    server.command("update", "2", jar.path, "--station", "9004")
                    val session = server.session(9004)

                    val settings = mock(SettingService::class.java)
                    `when`(settings.printStationId).thenReturn(9004)
                    `when`(settings.workingDir).thenReturn(wd.path)
                    `when`(settings.serverUrl).thenReturn(server.httpUrl())
                    val system = mock(SystemService::class.java)
                    `when`(system.settingService).thenReturn(settings)
                    // as the login reply gives them
                    `when`(system.ossEndpoint).thenReturn(oss.endpoint())
                    `when`(system.ossAccessKeyId).thenReturn("standin-key-id")
                    `when`(system.ossAccessKeySecret).thenReturn("standin-key-secret")
                    `when`(system.ossBucketName).thenReturn("standin-home-bucket")
                    val stationService = mock(PrintStationService::class.java)
                    `when`(stationService.sessionId).thenReturn(session)
                    val tasks = ScheduledTasks().apply {
                        settingService = settings
                        systemService = system
                        printStationService = stationService
                        adSetService = mock(AdSetService::class.java)
                        imageProcessService = mock(ImageProcessService::class.java)
                        eventPublisher = mock(ApplicationEventPublisher::class.java)
                        objectMapper = ObjectMapper()
                        taskScheduler = mock(TaskScheduler::class.java)
                        // the update runs on the calling thread
                        threadPoolManager = mock(ThreadPoolManager::class.java) { inv ->
                            when (val task = inv.arguments.firstOrNull()) {
                                is Runnable -> task.run()
                                is Callable<*> -> task.call()
                            }
                            // Every call on the pool mock returns null whatever it ran, so no
                            // Future comes back to wait on.
                            null
                        }
                    }

                    // The query, the download and the install steps all happen within this one
                    // call, since the pool mock runs work at once.
                    tasks.printStationQuery()

                    // the paths as the code writes them, "\\" and all
                    val updateDir = File(wd.path + "\\Update\\2")
                    assertThat(File(updateDir, "lib\\joyspace-home-2.jar")).hasSameBinaryContentAs(jar)
                    assertThat(File(updateDir, "JoySpaceHome.exe.json")).content().contains("joyspace-home-2.jar")
                    // Where the backslash is not a path separator, each such path names a single
                    // entry in home beside wd, such as wd\Update\current.txt and wd\Update\2,
                    // which is why the listing of home further down names them.
                    assertThat(File(wd.path + "\\Update\\current.txt")).hasContent("2")
                    assertThat(Advapi32Util.registryGetStringValue(WinReg.HKEY_CURRENT_USER, "Software\\Uni-Colour\\JoySpaceHome", "UpdateDir"))
                            .isEqualTo(updateDir.absolutePath)
                    // the old-update clean-up leaves the working dir and the folders beside it alone
                    assertThat(File(dir, "home").list()).containsExactlyInAnyOrder("wd", updateDir.name, "wd\\Update\\current.txt")
                    // The restart is only scheduled; the TaskScheduler mock never runs it, so the
                    // JVM keeps going.
                    verify(tasks.taskScheduler).schedule(any(Runnable::class.java), any(Date::class.java))
                } finally {
                    // Runs before the servers close, since the finally sits inside both use
                    // blocks.
                    saved.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
                }
            }
        }
    }
}

/*
 * Round-trips hot-folder settings through HotFolders.json in the working dir. One service instance
 * saves them through init, updateHotFolders and destroy, and a second instance loads them in its
 * own init. A second test starts from a truncated file and expects an empty list, with a later
 * save still writing a readable file.
 */
package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.model.HotFolder
import com.evtazo.joyspace.home.service.PrintOrderService
import com.evtazo.joyspace.home.service.SettingService
import com.evtazo.joyspace.home.service.SystemService
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.mockito.Mockito
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder
import java.io.File

class HotFolderServiceImplTest {

    @TempDir
    lateinit var workingDir: File

    /**
     * Each call builds a new service whose working dir, reached through
     * SystemService.settingService, is the shared temp dir, so separate instances read and write
     * the same file.
     */
    private fun newService(): HotFolderServiceImpl {
        val settingService = Mockito.mock(SettingService::class.java)
        Mockito.`when`(settingService.workingDir).thenReturn(workingDir.absolutePath)
        val systemService = Mockito.mock(SystemService::class.java)
        Mockito.`when`(systemService.settingService).thenReturn(settingService)
        return HotFolderServiceImpl(systemService, Jackson2ObjectMapperBuilder.json().build(),
            Mockito.mock(PrintOrderService::class.java))
    }

    @Test
    fun `hot folders survive a round trip through HotFolders json`() {
        val folder = HotFolder().apply {
            // an active folder whose path does not exist is saved but not watched
            path = File(workingDir, "missing").absolutePath
            active = true
            delay = 5
            deleteDirDelay = 30
            paperSizeName = "6x4"
            paperWidth = 152.4
            paperHeight = 101.6
            dealPicType = "leftSpace"
            copies = 2
        }
        val writer = newService()
        writer.init()
        // Calls go in the order init, update, destroy, and the file is checked only after destroy.
        writer.updateHotFolders(listOf(folder, HotFolder().apply { path = workingDir.absolutePath }))
        writer.destroy()
        assertThat(File(workingDir, "HotFolders.json")).exists()

        // A separate instance reads the file, so the values checked below come from the JSON and
        // not from the writer's memory.
        val reader = newService()
        reader.init()
        val loaded = reader.getHotFolders()
        reader.destroy()

        assertThat(loaded).hasSize(2)
        // The recursive comparison covers every field set above, doubles included.
        assertThat(loaded[0]).usingRecursiveComparison().isEqualTo(folder)
        assertThat(loaded[1].active).isFalse()
        assertThat(loaded[1].path).isEqualTo(workingDir.absolutePath)
    }

    @Test
    fun `a HotFolders json that cannot be read gives no hot folders, and new ones can be saved`() {
        // Truncated JSON, cut off after the first key.
        File(workingDir, "HotFolders.json").writeText("[{\"path\": ")
        val service = newService()
        service.init()

        assertThat(service.getHotFolders()).isEmpty()
        service.updateHotFolders(listOf(HotFolder().apply { path = workingDir.absolutePath }))
        service.destroy()
        assertThat(File(workingDir, "HotFolders.json").readText()).contains("path")
    }
}

/*
 * Runs the program's main with the resetPassword command on a settings.xml written in
 * java.util.Properties XML form, and checks that the password becomes 123456 while
 * print_station_id keeps its 7.
 */
package com.evtazo.joyspace.home.service.impl

import java.io.File
import java.util.Properties
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SystemServiceImplKtTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun `resetPassword sets the password in the given settings xml`() {
        val settingsXml = File(dir, "settings.xml")
        Properties().apply {
            setProperty("print_station_password", "secret")
            setProperty("print_station_id", "7")
        }.also { p -> settingsXml.outputStream().use { p.storeToXML(it, null) } }

        main(arrayOf("resetPassword", settingsXml.path))

        val saved = Properties().also { p -> settingsXml.inputStream().use { p.loadFromXML(it) } }
        assertThat(saved.getProperty("print_station_password")).isEqualTo("123456")
        // The untouched key shows the file is rewritten with its other entries kept.
        assertThat(saved.getProperty("print_station_id")).isEqualTo("7")
    }
}

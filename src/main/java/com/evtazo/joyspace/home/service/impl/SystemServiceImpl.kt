package com.evtazo.joyspace.home.service.impl

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import com.evtazo.joyspace.home.service.SettingService
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.Paths
import java.util.Date
import java.util.Properties
import java.util.concurrent.TimeUnit
import java.util.prefs.Preferences

/**
 * Helper entry point where args[0] selects restart, resetPassword or reInit; no args or an unknown
 * word does nothing.
 */
fun main(args: Array<String>) {
    if (args.isNotEmpty()) {
        if (args[0] == "restart") {
            // restart needs args[1] as a delay in milliseconds and args[2] as the executable path;
            // a missing or non-numeric value throws.
            val delay = args[1].toLong()
            val exeFile = args[2]

            Thread.sleep(delay)

            writeLogLine("Restarting, delay: $delay ms, exeFile: $exeFile")

            val pb = ProcessBuilder(exeFile)
                .directory(File(exeFile).parentFile.absoluteFile)
            pb.redirectError(ProcessBuilder.Redirect.INHERIT)
            pb.redirectOutput(ProcessBuilder.Redirect.INHERIT)

            val process = pb.start()

            // Waits at most 5 seconds, then exits whether or not the child has ended.
            process.waitFor(5, TimeUnit.SECONDS)
            System.exit(0)
        } else if (args[0] == "resetPassword") {
            val settingFile = File(args[1])
            if (settingFile.exists()) {
                val settings = Properties().also {
                    FileInputStream(settingFile).use { input -> it.loadFromXML(input) }
                }

                // The password is reset in the XML file, if it exists, and always in user
                // Preferences.
                settings["print_station_password"] = "123456"

                FileOutputStream(settingFile).use { settings.storeToXML(it, null) }
            }

            val pref = Preferences.userNodeForPackage(SettingService::class.java)
            pref.put("print_station_password", "123456")

            writeLogLine("Reset password batch file executed.")
        } else if (args[0] == "reInit") {
            val workingDir = args[1]
            if (!Advapi32Util.registryKeyExists(WinReg.HKEY_CURRENT_USER, "Software\\Uni-Colour\\JoySpaceHome")) {
                Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, "Software\\Uni-Colour\\JoySpaceHome")
            }
            Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, "Software\\Uni-Colour\\JoySpaceHome", "Initialized", "false")
            // Throws if priv.key is absent, after the registry flag is already written.
            Files.delete(Paths.get(workingDir, "security", "priv.key"))

            writeLogLine("ReInit Home batch file executed.")
        }
    }
}

private fun writeLogLine(line: String) {
    val workingDirSysProp = System.getProperty("com.evtazo.joyspace.home.workingdir", "")
    val workingDir = when {
        workingDirSysProp != "" -> workingDirSysProp
        else -> {
            val pref = Preferences.userNodeForPackage(SettingService::class.java)
            pref.get("working_dir", null)
        }
    }.let {
        // An empty property falls through to Preferences; blank or missing values there use
        // JoySpaceHome under the temp directory.
        if (it.isNullOrBlank()) {
            System.getProperty("java.io.tmpdir") + File.separator + "JoySpaceHome"
        } else {
            it
        }
    }

    val logDir = File(workingDir, "log").also {
        if (!it.exists()) {
            it.mkdirs()
        }
    }

    // One log file per day, named out_YYYY-MM-DD.txt.
    val startDate = "%1\$tY-%1\$tm-%1\$td".format(Date())
    val outLogFile = File(logDir, "out_$startDate.txt")
    val time = "%1\$tY-%1\$tm-%1\$td %1\$tH:%1\$tM:%1\$tS".format(Date())
    outLogFile.appendText("$time: ${line}\n")
}

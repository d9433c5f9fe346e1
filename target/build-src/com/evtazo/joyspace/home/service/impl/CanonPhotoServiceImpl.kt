package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.CanonPhotoService
import com.evtazo.joyspace.home.util.Utils
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PrintStream
import java.io.Reader
import java.io.Writer
import kotlin.concurrent.thread
import org.slf4j.LoggerFactory

/**
 * Not a Spring bean; settings come from its own SettingServicePreferenceImpl instance.
 */
class CanonPhotoServiceImpl : CanonPhotoService {
    companion object {
        private val log = LoggerFactory.getLogger(CanonPhotoServiceImpl::class.java)
    }

    var settingServicePreferenceImpl =
        SettingServicePreferenceImpl()

    var _input: Reader? = null
    var _output: Writer? = null

    private fun runCameraCommand(
        printStatExeFile: File
    ) {
        val pb = ProcessBuilder(
            printStatExeFile.absolutePath,
            "-t",
            "1"
        )
        val process = pb.start()
        _output = OutputStreamWriter(process.outputStream, Charsets.UTF_8)
        _input = InputStreamReader(process.inputStream, Charsets.UTF_8)
        thread {
            // This replaces System.err for the whole JVM on every call, so the child's stderr ends
            // up on stdout.
            System.setErr(PrintStream(System.out, true, "UTF-8"))
            process.errorStream.copyTo(System.err)
        }
        // Collect output up to the '!' terminator
        val buf = StringBuilder()
        // The '!' terminator is not kept; '\r' is dropped but '\n' is kept.
        while (true) {
            val r = _input!!.read()
            val ch = r.toChar()
            if (r == -1 || ch == '!') break
            if (ch != '\r') {
                buf.append(ch)
            }
        }
        log.info("ret is : " + buf)

    }

    override fun takePhoto() {
        val binDir = File(settingServicePreferenceImpl.workingDir + "\\bin")
        val canonSdkExeFile = File(binDir, "MultiCamCui.exe")
        // Failures are only logged, so the caller cannot tell whether a photo was taken.
        try {
            runCameraCommand(canonSdkExeFile)
        } catch (ex: Exception) {
            Utils.printStackTrace(ex)
            log.error(ex.localizedMessage)
        }
    }
}

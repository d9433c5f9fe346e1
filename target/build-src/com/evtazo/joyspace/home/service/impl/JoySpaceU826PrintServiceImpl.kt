package com.evtazo.joyspace.home.service.impl

import com.fasterxml.jackson.databind.ObjectMapper
import com.evtazo.joyspace.home.service.JoySpaceU826PrintService
import com.evtazo.joyspace.home.service.SettingService
import com.evtazo.joyspace.home.service.SystemService
import com.evtazo.joyspace.home.util.RotatePicture
import com.evtazo.joyspace.home.util.Utils
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component
import java.io.File
import java.io.OutputStreamWriter
import java.io.Reader
import java.io.Writer
import javax.imageio.ImageIO
import kotlin.concurrent.thread

/**
 * Prototype scope gives each injection point its own instance, and so its own _input and _output.
 */
@Component
@Scope("prototype")
class JoySpaceU826PrintServiceImpl : JoySpaceU826PrintService {
    companion object {
        private val log = LoggerFactory.getLogger(Canon4180PrinterStatusServiceImpl::class.java)
    }

    @Autowired
    lateinit var objectMapper: ObjectMapper

    @Autowired
    lateinit var systemService: SystemService

    @Autowired
    lateinit var settingService: SettingService

    private var _input: Reader? = null
    private var _output: Writer? = null

    private fun runPrinterCommand(printStatExeFile: File, printerDriverName: String, printerName: String, fileName: String) {
        // The picture is read and rotated by 90 degrees before the print tool starts.
        RotatePicture.Rotate(ImageIO.read(File(fileName)), 90)
        val pb = ProcessBuilder(printStatExeFile.absolutePath, printerDriverName, printerName, fileName, "5")
        val process = pb.start()
        _output = OutputStreamWriter(process.outputStream, Charsets.UTF_8)
        _input = process.inputStream.reader(Charsets.UTF_8)
        // stderr is drained on its own thread so the tool cannot stall on a full error pipe while
        // stdout is being read here.
        thread {
            process.errorStream.copyTo(System.err)
        }

        // Read the first line of the tool's output
        var buf = StringBuilder()
        // Only the first line is read, ending at '\n' or end of stream. Dropping '\r' makes CRLF
        // and LF output give the same text.
        while (true) {
            val r = _input!!.read()
            val ch = r.toChar()
            if (r == -1 || ch == '\n') {
                break
            } else if (ch != '\r') {
                buf.append(ch)
            }
        }
        log.info("ret is : " + buf)
    }

    override fun printU826SixRideTwo(printerDriverName: String, printerName: String, fileName: String) {
        val binDir = File(settingService.workingDir+"\\bin")
        val printStatExeFile = File(binDir, "PrintStat.exe")

        // Failures are logged and not rethrown, so the caller gets no signal that printing failed.
        try {
            runPrinterCommand(printStatExeFile,printerDriverName, printerName, fileName)
        } catch (e: Exception) {
            Utils.printStackTrace(e)
            log.error(e.localizedMessage)
        }
    }
}

package com.evtazo.joyspace.home.service.impl

import com.fasterxml.jackson.databind.ObjectMapper
import com.evtazo.joyspace.home.dto.Canon418PrinterStatInfo
import com.evtazo.joyspace.home.service.Canon4180PrinterStatusService
import com.evtazo.joyspace.home.service.SettingService
import com.evtazo.joyspace.home.service.SystemService
import com.evtazo.joyspace.home.util.Utils
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.Reader
import java.io.Writer
import java.util.Locale
import kotlin.concurrent.thread
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

/**
 * Prototype scope gives each injection point its own instance, so the _input and _output fields
 * are not shared between users.
 */
@Component
@Scope("prototype")
class Canon4180PrinterStatusServiceImpl : Canon4180PrinterStatusService {
    companion object {
        private val log = LoggerFactory.getLogger(Canon4180PrinterStatusServiceImpl::class.java)
    }

    @Autowired
    lateinit var objectMapper: ObjectMapper

    @Autowired
    lateinit var systemService: SystemService

    @Autowired
    lateinit var settingService: SettingService

    var _input: Reader? = null
    var _output: Writer? = null

    private fun runPrinterCommand(
        printStatExeFile: File,
        printerDriverName: String,
        printerName: String
    ): Canon418PrinterStatInfo {
        val pb = ProcessBuilder(
            printStatExeFile.absolutePath,
            printerDriverName,
            printerName,
        )
        val process = pb.start()
        _output = OutputStreamWriter(process.outputStream, Charsets.UTF_8)
        _input = InputStreamReader(process.inputStream, Charsets.UTF_8)
        // stderr is drained on its own thread so the child cannot stall on a full error pipe while
        // stdout is being read.
        thread {
            process.errorStream.copyTo(System.err)
        }
        // Read the first output line, which holds the status as JSON
        val buf = StringBuilder()
        // Reads one char at a time up to '\n' or end of stream; '\r' is dropped so CRLF output
        // parses the same as LF.
        while (true) {
            val r = _input!!.read()
            val ch = r.toChar()
            if (r == -1 || ch == '\n') break
            if (ch != '\r') {
                buf.append(ch)
            }
        }
        // The whole line is lowercased before parsing, so both keys and string values reach
        // Jackson in lower case.
        val s = buf.toString().lowercase(Locale.getDefault())
        return objectMapper.readValue(s, Canon418PrinterStatInfo::class.java)
    }

    override fun getPrinterStatInfo(
        printerDriverName: String,
        printerName: String
    ): Canon418PrinterStatInfo {
        val binDir = File(settingService.workingDir + "\\bin")
        val printStatExeFile = File(binDir, "PrintStat.exe")
        // Any failure, such as a missing exe or empty or invalid JSON, is logged and yields a
        // default Canon418PrinterStatInfo instead of throwing.
        try {
            return runPrinterCommand(printStatExeFile, printerDriverName, printerName)
        } catch (ex: Exception) {
            Utils.printStackTrace(ex)
            log.error(ex.localizedMessage)
            return Canon418PrinterStatInfo()
        }
    }

}

package com.evtazo.joyspace.home.service.impl

import com.fasterxml.jackson.databind.ObjectMapper
import com.evtazo.joyspace.home.dto.EPSON_WF_C5290PrinterStatInfo
import com.evtazo.joyspace.home.service.EPSON_WF_C5290PrinterStatusService
import com.evtazo.joyspace.home.service.SettingService
import com.evtazo.joyspace.home.service.SystemService
import com.evtazo.joyspace.home.util.Utils
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.Reader
import java.io.Writer
import kotlin.concurrent.thread
import kotlin.text.Charsets
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

@Component
@Scope(value = "prototype")
class EPSON_WF_C5290PrinterStatusServiceImpl : EPSON_WF_C5290PrinterStatusService {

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
    ): EPSON_WF_C5290PrinterStatInfo {
        val pb = ProcessBuilder(arrayOf(printStatExeFile.absolutePath, printerDriverName, printerName).toList())
        val process = pb.start()
        _output = OutputStreamWriter(process.outputStream, Charsets.UTF_8)
        _input = InputStreamReader(process.inputStream, Charsets.UTF_8)

        // Draining stderr on its own thread keeps the child from blocking on a full error pipe.
        thread {
            process.errorStream.copyTo(System.err)
        }

        val buf = StringBuilder()

        // Unlike the single-line reader, this collects all of stdout until end of stream, dropping
        // '\r'.
        while (true) {
            val r = _input!!.read()
            val ch = r.toChar()

            if (r == -1) {
                break;
            } else if (ch == '\r') {
            } else {
                buf.append(ch);
            }
        }

        var s = buf.toString()
        // The tool can print this text into stdout, so it is stripped before parsing the rest as
        // JSON.
        s = s.replace("in CRequester::DelAllReq = 0", "")
        return objectMapper.readValue(s, EPSON_WF_C5290PrinterStatInfo::class.java)
    }

    override fun getPrinterStatInfo(printerDriverName: String, printerName: String): EPSON_WF_C5290PrinterStatInfo {
        val binDir = File("${settingService.workingDir}\\bin")
        val printStatExeFile = File(binDir, "PrintStat.exe")
        try {
            return runPrinterCommand(printStatExeFile, printerDriverName, printerName)
        } catch (e: Exception) {
            Utils.printStackTrace(e)
            log.error(e.localizedMessage)
        }

        // Any failure, whether at start, while reading or in parsing, yields a default-constructed
        // info object instead of an exception.
        return EPSON_WF_C5290PrinterStatInfo()
    }

    companion object {
        private val log = LoggerFactory.getLogger(EPSON_WF_C5290PrinterStatusServiceImpl::class.java)
    }
}

package com.evtazo.joyspace.home.service.impl

import com.fasterxml.jackson.databind.ObjectMapper
import com.evtazo.joyspace.home.dto.CyStatInfo
import com.evtazo.joyspace.home.service.CyPrinterStatusWithParamService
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
class CyPrinterStatusWithParamServiceImpl: CyPrinterStatusWithParamService {

    @Autowired
    lateinit var objectMapper: ObjectMapper

    @Autowired
    lateinit var systemService: SystemService

    @Autowired
    lateinit var settingService: SettingService

    var _input: Reader? = null

    var _output: Writer? = null

    override fun getCyPrinterStatInfo(printerName: String): CyStatInfo {

        // The backslash separator assumes a Windows path layout under workingDir.
        val binDir = File("${settingService.workingDir}\\bin")

        val cyStat64ExeFile = File(binDir, "CyStat64.exe")

        // Once CyStat64.exe throws, this flag stays set for the life of the instance, so later
        // calls go straight to CyStat.exe.
        if (!runCyStat64ExeFailed) {
            try {
                return runCyPrinterCommand(cyStat64ExeFile, printerName)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                runCyStat64ExeFailed = true
            }
        }

        return try {
            val cyStatExeFile = File(binDir, "CyStat.exe")
            runCyPrinterCommand(cyStatExeFile, printerName)
        } catch (e: Exception) {
            Utils.printStackTrace(e)
            // If both executables fail, callers still get a value: status -2 with a placeholder
            // serial and a zero counter, never an exception.
            objectMapper.readValue(
                    "{\"portNum\":1,\"serialNo\":\"0000\",\"mediaCounter\":0,\"status\":-2}",
                    CyStatInfo::class.java
            )
        }
    }

    private var runCyStat64ExeFailed = false

    private fun runCyPrinterCommand(cyStatExeFile: File, printerName: String): CyStatInfo {
        systemService.settingService.workingDir
        val pb = ProcessBuilder(arrayOf(cyStatExeFile.absolutePath, printerName).toList())
        val process = pb.start()
        _output = OutputStreamWriter(process.outputStream, Charsets.UTF_8)
        _input = InputStreamReader(process.inputStream, Charsets.UTF_8)

        // Draining stderr on its own thread keeps the child from blocking on a full error pipe
        // while stdout is read here.
        thread {
            process.errorStream.copyTo(System.err)
        }

        val buf = StringBuilder()

        // Only the first line is parsed: reading stops at '\n' or end of stream, and '\r' is
        // dropped so CRLF output yields clean JSON.
        while (true) {
            val r = _input!!.read()
            val ch = r.toChar()

            if (r == -1 || ch == '\n') {
                break;
            } else if (ch == '\r') {
            } else {
                buf.append(ch);
            }
        }

        return objectMapper.readValue(buf.toString(), CyStatInfo::class.java)
    }

    companion object {
        private val log = LoggerFactory.getLogger(CyPrinterStatusWithParamService::class.java)
    }
}

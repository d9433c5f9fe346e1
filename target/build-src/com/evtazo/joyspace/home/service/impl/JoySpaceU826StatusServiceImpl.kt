package com.evtazo.joyspace.home.service.impl

import com.fasterxml.jackson.databind.ObjectMapper
import com.evtazo.joyspace.home.dto.U826StatInfo
import com.evtazo.joyspace.home.service.JoySpaceU826StatusService
import com.evtazo.joyspace.home.service.SettingService
import com.evtazo.joyspace.home.service.SystemService
import com.evtazo.joyspace.home.util.Utils
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component
import java.io.File
import java.io.Reader
import java.io.Writer
import java.util.concurrent.TimeUnit

@Component
@Scope("prototype")
class JoySpaceU826StatusServiceImpl : JoySpaceU826StatusService {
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

    private fun runU826Status(printStatExeFile: File, printerName: String): U826StatInfo? {
        // The tool is called with "U826_S" and the printer name as its arguments.
        val pb = ProcessBuilder(printStatExeFile.absolutePath, "U826_S", printerName)
        val process = pb.start()
        var info: U826StatInfo? = null
        // Any parse or wait failure yields null here, so only errors from starting the process
        // reach the catch in getU826Status.
        try {
            info = process.inputStream.use {
                objectMapper.readValue(it, U826StatInfo::class.java)
            }
            process.waitFor(5, TimeUnit.SECONDS)
        } catch (e: Exception) {
            return null
        }
        return info
    }

    /**
     * Returns null when the tool cannot be started or its output does not parse as U826StatInfo.
     */
    override fun getU826Status(printerName: String): U826StatInfo? {
        var info: U826StatInfo? = null
        val binDir = File(settingService.workingDir + "\\bin")
        val printStatExeFile = File(binDir, "PrintStat.exe")

        try {
            info = runU826Status(printStatExeFile, printerName)
        } catch (e: Exception) {
            Utils.printStackTrace(e)
            log.error(e.localizedMessage)
        }
        return info
    }
}

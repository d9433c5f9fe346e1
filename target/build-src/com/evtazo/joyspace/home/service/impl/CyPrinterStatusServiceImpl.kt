package com.evtazo.joyspace.home.service.impl

import com.fasterxml.jackson.databind.ObjectMapper
import com.evtazo.joyspace.home.dto.CyStatInfo
import com.evtazo.joyspace.home.service.CyPrinterErrorCode
import com.evtazo.joyspace.home.service.CyPrinterStatusService
import com.evtazo.joyspace.home.service.SettingService
import com.evtazo.joyspace.home.service.SystemService
import com.evtazo.joyspace.home.util.Utils
import java.io.File
import java.util.concurrent.TimeUnit
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class CyPrinterStatusServiceImpl : CyPrinterStatusService {
    companion object {
        private val log = LoggerFactory.getLogger(CyPrinterStatusServiceImpl::class.java)
    }

    @Autowired
    lateinit var systemService: SystemService

    @Autowired
    lateinit var objectMapper: ObjectMapper

    @Autowired
    lateinit var settingService: SettingService

    // Once the 64-bit tool fails, only the 32-bit one is used
    private var runCyStat64ExeFailed = false

    /**
     * Returns null when the tool reports port 0 or an empty serial number; bad JSON throws.
     */
    private fun runCyStat(cyStatExeFile: File): CyStatInfo? {
        // The working directory is the exe's own folder, so the tool runs from bin.
        val pb = ProcessBuilder(cyStatExeFile.absolutePath).directory(cyStatExeFile.parentFile)
        val process = pb.start()
        val info = process.inputStream.use {
            objectMapper.readValue(it, CyStatInfo::class.java)
        }
        var ret: CyStatInfo? = info
        // Waits at most 5 s; a process still running is not killed, and the parsed result is
        // returned anyway.
        process.waitFor(5, TimeUnit.SECONDS)
        if (info.portNum == 0 || info.serialNo == "") {
            ret = null
        }
        return ret
    }

    /**
     * Serializes tool runs and guards runCyStat64ExeFailed.
     */
    @Synchronized
    override fun getCyPrinterStatInfo(): CyStatInfo? {
        val binDir = File(settingService.workingDir + "\\bin")
        val cyStat64ExeFile = File(binDir, "CyStat64.exe")

        // Only an exception sets the flag; a null result from the 64-bit tool is returned without
        // trying CyStat.exe.
        if (!runCyStat64ExeFailed) {
            try {
                return runCyStat(cyStat64ExeFile)
            } catch (ex: Exception) {
                Utils.printStackTrace(ex)
                runCyStat64ExeFailed = true
            }
        }
        try {
            val cyStatExeFile = File(binDir, "CyStat.exe")
            return runCyStat(cyStatExeFile)
        } catch (ex: Exception) {
            Utils.printStackTrace(ex)
            return null
        }
    }

    /**
     * The first code in declaration order whose bits are all set in status wins. A code with value
     * 0 always matches. Returns null when none match.
     */
    override fun getStatusErrorCode(status: Int): CyPrinterErrorCode? {
        for (code in CyPrinterErrorCode.values()) {
            if ((status and code.value) == code.value) {
                return code
            }
        }
        return null
    }
}

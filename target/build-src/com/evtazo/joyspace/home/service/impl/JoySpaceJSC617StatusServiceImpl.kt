package com.evtazo.joyspace.home.service.impl

import com.fasterxml.jackson.databind.ObjectMapper
import com.evtazo.joyspace.home.dto.JSC617StatInfo
import com.evtazo.joyspace.home.service.CyPrinterErrorCode
import com.evtazo.joyspace.home.service.JoySpaceJSC617StatusService
import com.evtazo.joyspace.home.service.SettingService
import com.evtazo.joyspace.home.service.SystemService
import com.evtazo.joyspace.home.util.Utils
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component
import java.io.File
import java.util.concurrent.TimeUnit

@Component
class JoySpaceJSC617StatusServiceImpl : JoySpaceJSC617StatusService {
    companion object {
        private val log = LoggerFactory.getLogger(JoySpaceJSC617StatusServiceImpl::class.java)
    }

    @Autowired
    lateinit var systemService: SystemService

    @Autowired
    lateinit var objectMapper: ObjectMapper

    @Autowired
    lateinit var settingService: SettingService

    private var runC617StatExeFailed = false

    private fun runC617Stat(c617StatExeFile: File): JSC617StatInfo? {
        val pb = ProcessBuilder(c617StatExeFile.absolutePath)
                .directory(c617StatExeFile.parentFile)
        val process = pb.start()
        // The JSON is parsed from stdout until the stream closes, and only then does the wait
        // below give the process up to 5 seconds to exit.
        val info = process.inputStream.use {
            objectMapper.readValue(it, JSC617StatInfo::class.java)
        }
        process.waitFor(5, TimeUnit.SECONDS)

        // A port number of 0 or an empty serial number is treated as no device, so the caller gets
        // null rather than a half-filled result.
        return if (info.portNum == 0
                || info.serialNo == "") null else info
    }

    /**
     * Synchronized so only one stat process runs at a time and the failure flag is read and
     * written under the same lock.
     */
    @Synchronized
    override fun getJSC617Status(): JSC617StatInfo? {
        var info: JSC617StatInfo? = null
        val binDir = File(settingService.workingDir + "\\bin")
        val c617StatExeFile = File(binDir, "C617Stat64.exe")
        if (!runC617StatExeFailed) {
            try {
                return runC617Stat(c617StatExeFile)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                // Once set, the flag is never cleared, so later calls skip straight to the block
                // below.
                runC617StatExeFailed = true
            }
        }

        // After a failure, errors are no longer propagated as a flag change; null is returned instead
        try {
            val c617StatExeFile = File(binDir, "C617Stat64.exe")
            info = runC617Stat(c617StatExeFile)
        } catch (e: Exception) {
            Utils.printStackTrace(e)
        }
        return info
    }

    override fun getStatusErrorCode(status: Int): CyPrinterErrorCode? {
        for (errorCode in CyPrinterErrorCode.values()) {
            // Returns the first code, in enum declaration order, whose bits are all set in status.
            // For example, status 0x6 matches a code of 0x2 or 0x4, whichever is declared first.
            if ((status and errorCode.value) == errorCode.value) {
                return errorCode
            }
        }
        return null
    }
}

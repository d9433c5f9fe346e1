package com.evtazo.joyspace.home.service.impl

import com.fasterxml.jackson.databind.ObjectMapper
import com.evtazo.joyspace.home.service.Canon4180PrintCtrlService
import com.evtazo.joyspace.home.service.SettingService
import com.evtazo.joyspace.home.service.SystemService
import com.evtazo.joyspace.home.util.Utils
import java.io.File
import java.io.Reader
import java.io.Writer
import kotlin.concurrent.thread
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

/**
 * Prototype scope gives each injection its own instance, so _input and _output are not shared
 * between instances.
 */
@Component
@Scope("prototype")
class Canon4180PrintCtrlServiceImpl : Canon4180PrintCtrlService {
    @Autowired
    lateinit var objectMapper: ObjectMapper

    @Autowired
    lateinit var systemService: SystemService

    @Autowired
    lateinit var settingService: SettingService

    var _input: Reader? = null
    var _output: Writer? = null

    private fun runCommand(printCtrlFile: File, characteristic: String, printerName: String): Boolean
    {
        // Both arguments are quoted; callers strip quotes from printerName so it cannot end its
        // argument early.
        val cmdStr = "printctrld \"/${characteristic}\" \"${printerName}\""
        // Joins with a backslash, so this runs the tool from printCtrlFile's directory on Windows
        // paths.
        val p = Runtime.getRuntime().exec(printCtrlFile.parent + "\\" +cmdStr)

        _output = p.outputStream.writer()
        _input = p.inputStream.reader()

        // Drains stderr separately so a full error pipe cannot stall the child process.
        thread {
            p.errorStream.copyTo(System.err)
        }

        // read the first line of the tool's output
        val buf = StringBuilder()
        // Stops at newline or end of stream; '\r' is dropped, so "ON\r\n" gives "ON".
        while (true) {
            val r = _input!!.read()
            val ch = r.toChar()
            if (r == -1 || ch == '\n')
                break
            if (ch != '\r')
                buf.append(ch)
        }

        log.info("printCtrl is : " + buf)

        // The line is only logged; any completed read returns true.
        return true
    }

    override fun setPrintCtrlOff(printerName: String): Boolean {
        val binDir = File(settingService.workingDir + "\\bin")
        val printStatExeFile = File(binDir, "printctrld.exe")

        try {
            return runCommand(printStatExeFile, "OFF", printerName.replace("\"", ""))
        } catch (e: Exception) {
            Utils.printStackTrace(e)
            log.error(e.localizedMessage)
        }

        // Reached only when starting or reading the tool threw.
        return false

    }

    override fun setPrintCtrlOn(printerName: String): Boolean {
        val binDir = File(settingService.workingDir + "\\bin")
        val printStatExeFile = File(binDir, "printctrld.exe")

        try {
            return runCommand(printStatExeFile, "ON", printerName.replace("\"", ""))
        } catch (e: Exception) {
            Utils.printStackTrace(e)
            log.error(e.localizedMessage)
        }

        return false

    }



    companion object {
        private val log: Logger = LoggerFactory.getLogger(Canon4180PrintCtrlServiceImpl::class.java)
    }
}

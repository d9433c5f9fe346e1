/*
 * Gets Brother printer status and supply levels by running BrotherSDK.exe from the working
 * directory's bin folder and parsing its text output. runBrotherSdk starts the process with a
 * printer name and two mode arguments and collects stdout into a buffer. The two public methods
 * each pick lines from that buffer into a fastjson JSONObject and map it to a DTO through Jackson.
 * Any exception is logged and turned into null or an empty buffer, so callers see a failure as a
 * null result.
 */
package com.evtazo.joyspace.home.service.impl

import com.alibaba.fastjson2.JSONObject
import com.fasterxml.jackson.databind.ObjectMapper
import com.evtazo.joyspace.home.dto.BrotherColorInfo
import com.evtazo.joyspace.home.dto.BrotherStatInfo
import com.evtazo.joyspace.home.service.BrotherSdkService
import com.evtazo.joyspace.home.service.SettingService
import com.evtazo.joyspace.home.service.SystemService
import com.evtazo.joyspace.home.util.Utils

import java.io.File
import java.io.InputStreamReader
import java.io.Reader
import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread
import kotlin.text.Charsets

import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

/**
 * Prototype scope gives each injection point its own instance, so the _input reader set by
 * runBrotherSdk is not shared between users.
 */
@Component
@Scope("prototype")
class BrotherSdkServiceImpl : BrotherSdkService {
    companion object {
        private val log = LoggerFactory.getLogger(BrotherSdkServiceImpl::class.java)
    }

    @Autowired
    lateinit var systemService: SystemService

    @Autowired
    lateinit var objectMapper: ObjectMapper

    @Autowired
    lateinit var settingService: SettingService

    /**
     * Replaced on every runBrotherSdk call with the reader over that run's stdout.
     */
    var _input: Reader? = null

    /**
     * Returns the child's stdout with carriage returns removed, or an empty buffer if starting or
     * reading fails.
     */
    private fun runBrotherSdk(printerName: String, firstParams: String, secondParams: String): StringBuffer {
        try {
            // Builds the path with a backslash, so it assumes Windows path separators.
            val binDir = File(settingService.workingDir + "\\bin")
            val printStatExeFile = File(binDir, "BrotherSDK.exe")
            val pb = ProcessBuilder(
                printStatExeFile.absolutePath, printerName, firstParams, secondParams
            )
            val process = pb.start()
            // Drains stderr on a separate thread so the child cannot stall on a full error pipe
            // while stdout is being read here.
            thread {
                process.errorStream.copyTo(System.err)
            }

            val stream = process.inputStream
            _input = InputStreamReader(stream, Charsets.UTF_8)
            val buf = StringBuffer()
            val timeStart = System.currentTimeMillis()
            var r: Int
            var ch: Char
            while (true) {
                r = _input!!.read()
                if (r == -1) break
                ch = r.toChar()
                // Stops collecting once 5 seconds have passed since start; the check runs after
                // each character is read, and the character that crosses the limit is dropped.
                if (System.currentTimeMillis() - timeStart >= (5 * 1000).toLong()) break
                // Dropping '\r' turns CRLF output into lines that split cleanly on '\n' in the
                // callers.
                if (ch != '\r') {
                    buf.append(ch)
                }
            }
            // Waits at most one second for the process to exit and returns the buffer whether or
            // not it exited.
            process.waitFor(1, TimeUnit.SECONDS)
            return buf
        } catch (e: Exception) {
            Utils.printStackTrace(e)
            log.error("get Brother SDK status err:", e)
            return StringBuffer()
        }
    }


    /**
     * Runs the SDK with arguments "3" and "1" and maps the CODE, DISPLAY and ONLINE lines to code,
     * display and online fields. If several lines contain the same word, the last one wins.
     */
    override fun getBrotherPrinterStatus(printerName: String): BrotherStatInfo? {
        try {
            val buf = runBrotherSdk(printerName, "3", "1")
            val jsonObject = JSONObject()
            buf.split("\n").forEach {
                if (it.contains("CODE")) {
                    jsonObject["code"] = this.formatStr(it)
                }
                if (it.contains("DISPLAY")) {
                    jsonObject["display"] = this.formatStr(it)
                }
                if (it.contains("ONLINE")) {
                    jsonObject["online"] = this.formatStr(it)
                }
            }
            // Lowercases the whole JSON text, values included, before Jackson maps it to
            // BrotherStatInfo.
            return objectMapper.readValue(
                jsonObject.toJSONString().lowercase(),
                BrotherStatInfo::class.java
            )
        } catch (e: Exception) {
            Utils.printStackTrace(e)
            log.error(e.localizedMessage)
            return null
        }
    }

    /**
     * Runs the SDK twice, first with "0","1" for toner and then with "1","0" for drum, and takes
     * each value from the line after its label.
     */
    override fun getBrotherColorStatus(printerName: String): BrotherColorInfo? {
        try {
            var buf = runBrotherSdk(printerName, "0", "1")
            val jsonObject = JSONObject()
            val colourList = buf.split("\n")
            // Toner values are read only when the output splits into exactly 13 pieces; any other
            // count leaves the four colours unset.
            if (colourList.size == 13) {
                // Stopping one short of the end keeps i + 1 in range for the value line.
                for (i in 0 until colourList.size - 1) {
                    val str = colourList[i]
                    if (str.contains("REMAINKTONER")) {
                        // The value line is stored as-is, without trimming or lowercasing.
                        jsonObject["black"] = colourList[i + 1]
                    }
                    if (str.contains("REMAINCTONER")) {
                        jsonObject["cyan"] = colourList[i + 1]
                    }
                    if (str.contains("REMAINMTONER")) {
                        jsonObject["magenta"] = colourList[i + 1]
                    }
                    if (str.contains("REMAINYTONER")) {
                        jsonObject["yellow"] = colourList[i + 1]
                    }
                }
            }
            buf = runBrotherSdk(printerName, "1", "0")
            val drumList = buf.split("\n")
            // The drum value is read only when the second output splits into exactly 5 pieces.
            if (drumList.size == 5) {
                for (i in 0 until drumList.size - 1) {
                    val str = drumList[i]
                    if (str.contains("NEXTCAREDRM")) {
                        jsonObject["expectedDrumLife"] = drumList[i + 1]
                    }
                }
            }
            // Returns null when neither output had the expected shape, so no fields were found.
            return if (jsonObject.isEmpty()) {
                null
            } else objectMapper.readValue(
                jsonObject.toJSONString(),
                BrotherColorInfo::class.java
            )
        } catch (e: Exception) {
            Utils.printStackTrace(e)
            log.error(e.localizedMessage)
            return null
        }
    }

    /**
     * Keeps the text after the first '=', removes double quotes, trims and lowercases; for
     * example, CODE = "Ready" becomes ready. A line without '=' keeps its full text, because
     * indexOf returns -1 and the substring starts at 0.
     */
    private fun formatStr(str: String): String {
        return str.substring(str.indexOf("=") + 1).replace("\"", "").trim().lowercase()
    }
}

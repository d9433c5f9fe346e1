/*
 * Starts a Windows helper executable from the working directory's bin folder and talks to it in
 * line-delimited JSON over stdin and stdout: one serialized command goes out per line, and one
 * reply line comes back and is parsed into the command's result class. The first runCommand call
 * launches the child, and later calls reuse its streams. An empty or unparseable reply becomes a
 * result of -1 after a user notice event and, under the conditions checked below, an uploaded
 * error record.
 */
package com.evtazo.joyspace.home.service.impl

import com.fasterxml.jackson.databind.ObjectMapper
import com.evtazo.joyspace.home.dto.HomeNoticeInfo
import com.evtazo.joyspace.home.event.HomeNoticeEvent
import com.evtazo.joyspace.home.event.HomeNoticeMessage
import com.evtazo.joyspace.home.event.HomeNoticeType
import com.evtazo.joyspace.home.service.Command
import com.evtazo.joyspace.home.service.HomeErrorLogService
import com.evtazo.joyspace.home.service.PrintProcess
import com.evtazo.joyspace.home.service.PrintStationService
import com.evtazo.joyspace.home.service.RetBase
import com.evtazo.joyspace.home.service.SystemService
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.Reader
import java.io.Writer
import kotlin.concurrent.thread
import kotlin.text.Charsets.UTF_8
import org.codehaus.jettison.json.JSONObject
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

/**
 * Prototype scope gives each getBean call a new instance, and so a separate child process once
 * that instance runs a command.
 */
@Component
@Scope("prototype")
class PrintProcessImpl: PrintProcess {

    private val logger = LoggerFactory.getLogger(this.javaClass)

    @Autowired
    lateinit var objectMapper : ObjectMapper

    @Autowired
    lateinit var systemService: SystemService

    @Autowired
    lateinit var eventPublisher: ApplicationEventPublisher

    @Autowired
    lateinit var homeErrorLogService: HomeErrorLogService

    @Autowired
    lateinit var printStationService: PrintStationService

    /**
     * Stderr is drained on its own thread so the child cannot stall on a full error pipe while
     * only stdout is being read.
     */
    private fun initProcess() {
        val workingDir = systemService.settingService.workingDir
        val joySpacePrintExeFile = File(workingDir + "\\bin\\JoySpacePrint.exe")
        val pb = ProcessBuilder(joySpacePrintExeFile.absolutePath)
        val process = pb.start()

        _output = OutputStreamWriter(process.outputStream, UTF_8)
        _input = InputStreamReader(process.inputStream, UTF_8)

        //打印程序的错误消息
        thread {
            process.errorStream.copyTo(System.err)
        }
    }

    /**
     * A null _input marks the child as not started; initProcess sets both fields together.
     */
    private var _input : Reader? = null
    private var _output : Writer? = null

    /**
     * Goes through runCommand, so on an unused instance this first launches the child and then
     * tells it to exit.
     */
    override fun close() {
        runCommand(ExitCommand())
    }

    /**
     * Blocks until the child writes a newline or closes stdout; there is no lock here, and each
     * reply is paired with its command only by order, one line each.
     */
    override fun <T : RetBase> runCommand(command: Command<T>): T {
        if (_input == null) {
            this.initProcess()
        }

        // A raw newline ends a command; Jackson escapes newlines inside string values, so these
        // replacements only touch formatting whitespace.
        val cmdStr = objectMapper.writeValueAsString(command)
                .replace('\r',' ')
                .replace('\n',' ')
        _output!!.write(cmdStr)
        _output!!.write('\n'.toInt())
        _output!!.flush()

        val buf = StringBuilder()
        while(true) {
            // -1 is tested before the character because (-1).toChar() is U+FFFF, so a closed
            // stdout ends the loop; dropping CR makes a reply ending in CR LF parse like one
            // ending in LF.
            val r = _input!!.read()
            val ch = r.toChar()
            if (r == -1 || ch == '\n') {
                break
            }

            if (ch != '\r') {
                buf.append(ch)
            }
        }

        try {
            //打印程序没有返回信息时，发送通知并上报错误日志
            if (buf.isEmpty()){
                logger.error("call JoySpacePrint.exe ," + "is error , the action is [ " + command.action + " ] , " +
                        "cmdStr = " + cmdStr + ", retInfo = [ " + buf + " ]")

                var noticeStr = "订单处理异常，可能无法正常打印。请联系系统管理员。如果已支付，可联系店家进行退款，谢谢。"

                val currentVersion: String = System.getProperty("com.evtazo.joyspace.home.version", "-1")

                eventPublisher.publishEvent(HomeNoticeEvent(
                        HomeNoticeMessage("$noticeStr")))

                // The sessionId getter logs in lazily, so this read may itself start a login.
                val sessionId = printStationService.sessionId ?: ""

                // Exit is excluded, so a child that quits without answering exit uploads nothing.
                if (sessionId.isNotEmpty() && "Exit" != command.action) {

                    if ("SetPrinterName" == command.action) {
                        // getString throws if printerName is missing from the command JSON, which
                        // sends control to the catch below.
                        val temp = JSONObject(cmdStr)
                        val printerName = temp.getString("printerName")

                        noticeStr = "设置打印机[ $printerName ]时不正确，请检查在软件中设置的打印机或者系统打印机驱动是否正确。"
                    } else if ("GetSupportedPaperSizes" == command.action) {
                        noticeStr = "在获取打印机打印尺寸时不正确，请检查在软件中设置的打印机或者系统打印机驱动是否正确。"
                    } else {
                        noticeStr = "程序处理异常，请联系系统管理员。"
                    }

                    homeErrorLogService.uploadHomeNoticeInfo(sessionId, currentVersion,
                            HomeNoticeInfo(
                                    notice = "点位[ ${systemService.settingService.printStationId} ]，$noticeStr",
                                    content = "调用JoySpacePrint.exe出错, the action is [ ${command.action} ] , " +
                                            "cmdStr = $cmdStr , retInfo = [ $buf ]"))
                }

                // Callers get an object of the command's own result type with result -1, rather
                // than null or an exception.
                return objectMapper.readValue("""{"result": -1}""", command.retClass)
            }

            // Invalid JSON throws here; the catch then uploads a RECORD_NOT_NOTICE record for any
            // action, Exit included, whenever a session id exists.
            return objectMapper.readValue(buf.toString(), command.retClass)
        }catch (e : Exception) {

            logger.error("call JoySpacePrint.exe exception", e)
            logger.error("call JoySpacePrint.exe " + " is error , the action is [ " + command.action + " ] , " +
                    "cmdStr = " + cmdStr+ ", retInfo = [ "  + buf + " ]")

            eventPublisher.publishEvent(HomeNoticeEvent(
                    HomeNoticeMessage("订单处理图片异常，可能无法正常打印。请联系系统管理员。如果已支付，可联系店家进行退款，谢谢。")))

            val sessionId = printStationService.sessionId ?: ""

            if (sessionId.isNotEmpty()) {
                val currentVersion: String = System.getProperty("com.evtazo.joyspace.home.version", "-1")

                homeErrorLogService.uploadHomeNoticeInfo(sessionId, currentVersion,
                        HomeNoticeInfo(noticeType = HomeNoticeType.RECORD_NOT_NOTICE.value,
                                notice = "订单处理异常，可能无法正常打印，请及时关注",
                                content = "catch:调用JoySpacePrint.exe出错, the action is [ ${command.action} ] , " +
                                        "cmdStr = $cmdStr , retInfo = [ $buf ]"))
            }

            return objectMapper.readValue("""{"result": -1}""", command.retClass)
        }
    }


}

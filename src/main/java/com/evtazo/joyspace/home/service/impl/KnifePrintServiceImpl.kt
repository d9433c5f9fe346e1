/*
 * Runs the external PrintStat.exe tool in its Knife mode, either for an image file or for an
 * existing knife file, and returns the text the tool prints. Both public methods pass to
 * runPrinterCommand, catch any exception, log it and return an empty string. The bean is
 * prototype-scoped, so each injection gets its own _input/_output fields, which every call
 * overwrites.
 */
package com.evtazo.joyspace.home.service.impl

import com.fasterxml.jackson.databind.ObjectMapper
import com.evtazo.joyspace.home.service.KnifePrintService
import com.evtazo.joyspace.home.service.SettingService
import com.evtazo.joyspace.home.service.SystemService
import com.evtazo.joyspace.home.util.RotatePicture
import com.evtazo.joyspace.home.util.Utils
import java.io.File
import java.io.Reader
import java.io.Writer
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

@Component
@Scope("prototype")
class KnifePrintServiceImpl : KnifePrintService
{
    @Autowired
    lateinit var objectMapper: ObjectMapper

    @Autowired
    lateinit var systemService: SystemService

    @Autowired
    lateinit var settingService: SettingService

    override fun knifePrintByImage(fileName: String): String
    {
        try
        {
            // The knife file name is the image path without its extension, e.g. "D:\img\a.png"
            // gives "D:\img\a"; a name with no dot makes substring(0, -1) throw, which ends in the
            // catch returning "".
            val knfFileName = fileName.substring(0, fileName.lastIndexOf("."))
            return runPrinterCommand(fileName, knfFileName, "1")
        } catch (e: Exception)
        {
            Utils.printStackTrace(e)
            log.error(e.localizedMessage)
            return ""
        }
    }

    private fun runPrinterCommand(fileName: String, knfFileName: String, param: String): String
    {
        // The tool is looked up under the working directory's bin folder, joined with a Windows
        // path separator.
        val file = File(settingService.workingDir + "\\bin")
        val printStatExeFile = File(file, "PrintStat.exe")
        if (fileName.isNotEmpty())
        {
            val image = ImageIO.read(File(fileName))
            RotatePicture.Rotate(image, 90)
        }
        // Arguments are the mode "Knife", the image path (empty in knf-file mode), the knife file
        // name and the flag "1" or "2" chosen by the caller.
        val pb = ProcessBuilder(printStatExeFile.absolutePath, "Knife", fileName, knfFileName, param)
        val process = pb.start()
        _output = process.outputStream.writer()
        _input = process.inputStream.reader()
        thread { process.errorStream.copyTo(System.err) }
        var buf = StringBuilder()
        var startTime = System.currentTimeMillis()
        // The 15-minute limit is checked only between characters, because read() blocks until the
        // process writes or closes its output.
        while (System.currentTimeMillis() - startTime < 15 * 60 * 1000)//延时15分钟
        {
            val r = _input!!.read()
            // 进程输出已结束
            if (r == -1)
                break
            val ch = r.toChar()
            // Closing braces are dropped until the collected text contains "log"; the next brace
            // is kept and ends reading, so output {"a":1}{"log":"x"} yields {"a":1{"log":"x"}.
            if (buf.contains("log") && ch == '}')
            {
                buf.append(ch)
                break
            } else if (ch == '}')
                continue
            else
                buf.append(ch)

        }
        log.info("ret is : " + buf)
        return buf.toString()
    }

    override fun knifePrintByKnfFile(knfFileName: String): String
    {
        try
        {
            return runPrinterCommand("", knfFileName, "2")
        } catch (e: Exception)
        {
            Utils.printStackTrace(e)
            log.error(e.localizedMessage)
            return ""
        }
    }


    var _input: Reader? = null
    var _output: Writer? = null

    companion object
    {
        private val log = LoggerFactory.getLogger(Canon4180PrinterStatusServiceImpl::class.java)
    }
}

/*
 * Keeps this print station's session and printer state and reports it to the server. Login signs a
 * sequence-numbered text with the RSA key from the security folder, and every upload and report
 * reads the resulting session id through a getter that logs in lazily. Paper sizes for the photo
 * and document printers are fetched through short-lived PrintProcess children and cached. Offline
 * state comes from each printer's Windows spooler attributes, and consumable status comes from
 * model-specific services. Many members are synchronized on the instance, which serializes their
 * access to the cached session, printer infos, last statuses, pause deadline and printing flag;
 * changes reach the rest of the program as Spring application events.
 */
package com.evtazo.joyspace.home.service.impl

import cn.hutool.core.util.ObjectUtil
import com.alibaba.fastjson2.JSON
import com.alibaba.fastjson2.JSONObject
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.platform.win32.WinspoolUtil
import com.evtazo.joyspace.home.config.oss.properties.OSSProperties
import com.evtazo.joyspace.home.dto.HomeNoticeInfo
import com.evtazo.joyspace.home.dto.IccConfigDTO
import com.evtazo.joyspace.home.dto.PrintStationLoginResult
import com.evtazo.joyspace.home.dto.PrinterInfoDTO
import com.evtazo.joyspace.home.dto.PrinterStatInfoDTO
import com.evtazo.joyspace.home.dto.PrinterTypeDTO
import com.evtazo.joyspace.home.dto.PrinterUseType
import com.evtazo.joyspace.home.dto.ReportPrintStationInfo
import com.evtazo.joyspace.home.dto.ResultCode
import com.evtazo.joyspace.home.event.HomeNoticeEvent
import com.evtazo.joyspace.home.event.HomeNoticeMessage
import com.evtazo.joyspace.home.event.LoginEvent
import com.evtazo.joyspace.home.event.Message
import com.evtazo.joyspace.home.event.MessageType
import com.evtazo.joyspace.home.event.PrinterBackOnlineEvent
import com.evtazo.joyspace.home.event.PrinterOfflineEvent
import com.evtazo.joyspace.home.event.UpdateMessageEvent
import com.evtazo.joyspace.home.model.Constant
import com.evtazo.joyspace.home.model.PrintStationStatus
import com.evtazo.joyspace.home.service.BrotherSdkService
import com.evtazo.joyspace.home.service.Canon4180PrinterStatusService
import com.evtazo.joyspace.home.service.CyPrinterErrorCode
import com.evtazo.joyspace.home.service.CyPrinterStatusService
import com.evtazo.joyspace.home.service.CyPrinterStatusWithParamService
import com.evtazo.joyspace.home.service.EPSON_WF_C5290PrinterStatusService
import com.evtazo.joyspace.home.service.HomeErrorLogService
import com.evtazo.joyspace.home.service.JoySpaceJSC617StatusService
import com.evtazo.joyspace.home.service.JoySpaceU826StatusService
import com.evtazo.joyspace.home.service.PrintProcess
import com.evtazo.joyspace.home.service.PrintStationService
import com.evtazo.joyspace.home.service.SettingService
import com.evtazo.joyspace.home.service.SystemService
import com.evtazo.joyspace.home.service.oss.IOssUploadService
import com.evtazo.joyspace.home.util.OkHttpUtil
import com.evtazo.joyspace.home.util.Utils
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.UnknownHostException
import java.nio.file.Files
import java.nio.file.Paths
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.Locale
import javafx.application.Platform
import javax.net.ssl.SSLHandshakeException
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.ApplicationContext
import org.springframework.context.ApplicationEventPublisher
import org.springframework.stereotype.Component
import org.springframework.web.client.ResourceAccessException

/**
 * Driver names in upper case; getPrinterPageInfo upper-cases the spooler's driver name before the
 * lookup, so entries added here must be upper case to match.
 */
val ROLL_PAPER_PRINTERS = setOf(
    "EPSON SL-D700",
    "EPSON SL-D800 SERIES",
    "EPSON SL-D1000 SERIES",
    "EPSON SC-T3100D SERIES",
    "EPSON SC-T5405DM SERIES",
    "FUJIFILM DX100",
    "FUJIFILM DE100",
    "FRONTIER DE100",
    "PHOTOME",
    "CY",
    "CITIZEN CX-02",
    "CITIZEN CZ-01",
    "MITSUBISHI M1N-H",
    "MITSUBISHI CPD90D",
    "FUJIFILM ASK-500",
    "DP-DS620",
    "DS-RX1",
    "KODAK 305 PHOTO PRINTER",
    "HITI P525L",
    "HITI P525T",
    "JOYSPACE U826",
    "HP LATEX 315 PRINTER",
    "ADOBE PDF CONVERTER"
)

/**
 * Driver names that are also roll-paper printers; each entry here is listed in ROLL_PAPER_PRINTERS
 * too.
 */
val SIX_RIDE_TWO_PAPER_PRINTERS = setOf(
    "JOYSPACE U826"
)

/**
 * Default singleton scope, so the cached state below lives as long as the application context,
 * unlike each PrintProcessImpl.
 */
@Component
class PrintStationServiceImpl : PrintStationService {

    companion object {
        private val log = LoggerFactory.getLogger(PrintStationServiceImpl::class.java)
    }

    // Null means no session: doLogin sets it on result 0, offline mode sets the configured offline
    // id, and clearSessionId resets it.
    private var _sessionId: String? = null

    @Autowired
    lateinit var systemService: SystemService

    @Autowired
    lateinit var eventPublisher: ApplicationEventPublisher

    @Autowired
    lateinit var homeErrorLogService: HomeErrorLogService

    @Autowired
    lateinit var cyPrinterStatusService: CyPrinterStatusService

    @Autowired
    lateinit var cyPrinterStatusWithParamService: CyPrinterStatusWithParamService

    @Autowired
    lateinit var canon4180PrinterStatusService: Canon4180PrinterStatusService

    @Autowired
    lateinit var ePSON_WF_C5290PrinterStatusService: EPSON_WF_C5290PrinterStatusService

    @Autowired
    lateinit var objectMapper: ObjectMapper

    @Autowired
    lateinit var u826StatusService: JoySpaceU826StatusService

    @Autowired
    lateinit var jsC617StatusService: JoySpaceJSC617StatusService

    @Autowired
    lateinit var brotherSdkService: BrotherSdkService

    @Autowired
    lateinit var ossUploadService: IOssUploadService

    @Autowired
    lateinit var ossProperties: OSSProperties

    @Autowired
    lateinit var settingService: SettingService

    @Autowired
    lateinit var applicationContext: ApplicationContext

    // Set by login from the server reply, or to an Any type in offline mode; the printerInfo
    // getter returns null while this is unset.
    private var _printerType: PrinterTypeDTO? = null
    // Cached by the getters and replaced by reloadPrinterInfo; a failed lookup caches an empty
    // DTO, so the getters do not retry until the next reload.
    private var _printerInfo: PrinterInfoDTO? = null
    private var _printerDocInfo: PrinterInfoDTO? = null
    // Last published status per printer; updatePrintStationStatus publishes only on a change, so
    // setting these to null forces the next check to publish.
    private var lastPrinterStatus: PrintStationStatus? = null
    private var lastDocPrinterStatus: PrintStationStatus? = null
    // Instant.MIN means no pause is active; checkPrinterOffline answers false while now is before
    // this instant.
    private var pausePrinterOfflineCheck = Instant.MIN
    // These start at -1 and null so the first reading always differs; every model branch of
    // getPrinterStatInfo shares them, for both printers.
    private var _lastMediaCounter = -1
    private var _lastErrorCode: CyPrinterErrorCode? = null
    // Set through setPrinting and, briefly, during one SDK status query; status polling is skipped
    // while it is true.
    private var _printing = false



    override val printerType: PrinterTypeDTO?
        get() = _printerType




    /**
     * 获取默认照片打印机信息
     */
    override val printerInfo: PrinterInfoDTO?
        @Synchronized get() {
        // Returns null until login sets a printer type; for the PHOTOME_PRINTER_MODEL_NAME type
        // nothing is fetched, and the cached value, which may still be null, is returned.
        if (_printerType != null) {
            if (_printerInfo == null && _printerType!!.name != this.systemService.PHOTOME_PRINTER_MODEL_NAME) {
                val printerName = systemService.settingService.printerName//  获取默认的打印机名称
                _printerInfo = getPrinterPageInfo(printerName, false)
            }
            return _printerInfo
        }
        return null
    }

    /**
     * 获取文档打印机信息
     */
    override val printerDocInfo: PrinterInfoDTO?
        @Synchronized get() {
        // Needs no printer type; the PHOTOME_PRINTER_MODEL_NAME rule here is a substring test on
        // the configured document printer name, not a type comparison.
        val printerName = systemService.settingService.printerNameDoc

        if (_printerDocInfo == null && printerName.indexOf(this.systemService.PHOTOME_PRINTER_MODEL_NAME) < 0) {
            _printerDocInfo = getPrinterPageInfo(printerName, true)
        }
        return _printerDocInfo
    }

    // Never throws and never returns null: a blank name, an unknown printer, a failed open, no
    // paper sizes or any exception each yield an empty PrinterInfoDTO. Otherwise one fresh helper
    // process runs set-name, open and list-paper-sizes in that order, and use closes it
    // afterwards.
    private fun getPrinterPageInfo(printerName: String, isDocumentPrinter: Boolean): PrinterInfoDTO{
        try {
            if (printerName.trim().isEmpty()) {
                log.warn((if (isDocumentPrinter) "文档" else "照片") + "打印机名称为空，不获取打印机设备信息。")
                return PrinterInfoDTO()
            }

            val info = WinspoolUtil.getPrinterInfo2(printerName)
            if (info == null) {
                return PrinterInfoDTO()
            }
            // getBean returns a new prototype instance each time, so every call starts its own
            // child and ends it on leaving use.
            val printProcess = applicationContext.getBean(PrintProcess::class.java)
            printProcess.use {
                val cmd = SetPrinterNameCommand(printerName)
                // The set-name reply is discarded; the open result that follows decides whether to
                // continue.
                printProcess.runCommand(cmd)

                val cmdOpenPrinter = OpenPrinterCommand()
                val ret1 = printProcess.runCommand(cmdOpenPrinter)
                if (ret1.result != 0) {
                    log.error("printerName $printerName failed.")
                    return PrinterInfoDTO()
                }

                val cmdGetPaperSizes = GetSupportedPaperSizesCommand()
                var paperSizes: List<PaperSize>? = null
                val paperSizeRet = printProcess.runCommand(cmdGetPaperSizes) as SupportedPaperSizesRet
                paperSizes = paperSizeRet.data
                if (paperSizes == null || paperSizes.isEmpty()) {
                    log.error((if (isDocumentPrinter) "文档" else "照片" ) + "打印机 [ $printerName]， GetSupportedPaperSizes failed 。")
                    return PrinterInfoDTO()
                }

                // rollPaper compares the upper-cased driver name, so a driver reported in mixed
                // case still matches its entry; the last field runs an offline check, which may
                // publish an offline or online event.
                return PrinterInfoDTO(
                    printerName,
                    info.pDriverName,
                    paperSizes,
                    ROLL_PAPER_PRINTERS.contains(info.pDriverName.uppercase()),
                    0,
                    if(checkPrinterOffline(isDocumentPrinter)) 1 else 0
                )
            }
        } catch (e: Exception) {
            // Only the name and message are logged; the getters cache the returned empty DTO like
            // any other failure.
            log.error("printerName = $printerName ")
            log.error(e.localizedMessage)
            return PrinterInfoDTO()
        }
    }

    /**
     * 重新加载打印机信息
     * isUploadloadToServer 是否上传到服务器
     */
    override fun reloadPrinterInfo(isUploadloadToServer: Boolean) {
//    初始化照片打印机信息
        val printerName = systemService.settingService.printerName
        // Compares the configured printerType setting, while the printerInfo getter compares the
        // logged-in type's name.
        if (systemService.settingService.printerType != systemService.PHOTOME_PRINTER_MODEL_NAME) {
            _printerInfo = getPrinterPageInfo(printerName, false)
        }
        // When the fetch above is skipped, _printerInfo must already be cached for this assertion
        // to hold; the same applies to _printerDocInfo below.
        _printerInfo!!.printerUseType = PrinterUseType.PHOTO_PRINTER.value //设置打印机用途
//    初始化文档打印机信息
        val printerNameDoc = systemService.settingService.printerNameDoc
        if (printerNameDoc.indexOf(this.systemService.PHOTOME_PRINTER_MODEL_NAME) < 0) {
            _printerDocInfo = getPrinterPageInfo(printerNameDoc, true)
        }
        _printerDocInfo!!.printerUseType = PrinterUseType.DOCUMENT_PRINTER.value //设置打印机用途
//    上传打印机信息到服务器
        if (isUploadloadToServer) {
            // The use type set above is what distinguishes the two uploaded records.
            this.uploadPrinterInfo(_printerInfo!!)
            this.uploadPrinterInfo(_printerDocInfo!!)
        }

    }

    // Makes two passes over the list in order. The first pass takes an entry whose osName equals
    // the JVM os.name and whose printerModel matches the photo printer model ignoring case. The
    // second takes an entry with a blank osName and a matching model. Entries naming another OS
    // are never chosen. For example, with os.name Windows 10 and model X, an entry with osName
    // Windows 10 and model x wins over a blank-OS entry for X, even if that entry comes first.
    override fun findSuitableIccFile(iccConfigs: List<IccConfigDTO>): String? {
        // Returns null when no photo printer info is available; reading printerInfo may fetch and
        // cache it.
        val printerInfo = this.printerInfo ?: return null

        // 获取当前操作系统名称
        val osName = System.getProperty("os.name")

        // 首先匹配 OS 和打印机型号都匹配的配置
        for (iccConfig in iccConfigs) {
            if (iccConfig.osName == osName &&
                iccConfig.printerModel.equals(printerInfo.model, ignoreCase = true)
            ) {
                return iccConfig.iccFileName
            }
        }

        // 如果没有找到匹配OS和型号的配置，则匹配仅型号相符的配置
        for (iccConfig in iccConfigs) {
            if (iccConfig.osName.isNullOrBlank() &&
                iccConfig.printerModel.equals(printerInfo.model, ignoreCase = true)
            ) {
                return iccConfig.iccFileName
            }
        }

        // 如果都没有找到匹配的配置，返回null
        return null
    }

    // The URL reads this.sessionId, which may log in, before the offline-mode check; failures are
    // logged and swallowed, so reloadPrinterInfo never fails because of the upload.
    private fun uploadPrinterInfo(printerInfo: PrinterInfoDTO) {
        val url = (this.settingService.serverUrl
                + "/homeApi/v2/printStation/printerInfo?sessionId=" + this.sessionId)
        // 离线模式 - 跳过更新
        if (this.settingService.offlineMode) {
            log.debug("[离线模式] 跳过打印站信息更新")
            return
        }
        try {
            val jsonBody = JSON.toJSONString(printerInfo)
            val resultStr = OkHttpUtil.doPostJsonWithRetryAndFallback(url, jsonBody)
            // Body interpretation: null or empty is false, true or false in any letter case is
            // taken as written, and any other text goes through toBoolean, which is false unless
            // the text is true.
            val result = when {
                resultStr.isNullOrEmpty() -> false
                resultStr.equals("true", ignoreCase = true) -> true
                resultStr.equals("false", ignoreCase = true) -> false
                else -> resultStr.toBoolean()
            }
            if (result) {
                // Only the paper size flagged current is logged, or null if none is.
                val curPaperSize = printerInfo.paperSizes.firstOrNull{it.current==true}
                log.info("Update printer info to server success. printerName: " + printerInfo.name + ", printerModel: " + printerInfo.model + ", rollPaper: " + printerInfo.rollPaper + ", currentPaperSize:"+ curPaperSize)
            }
        } catch (e: Exception) {
            log.error("上传打印机信息失败，error: " + e.message)
            Utils.printStackTrace(e)
        }
    }

    // Offline means the spooler reports the work-offline attribute. A null printer info counts as
    // online, while an exception counts as offline and also shows a notice and uploads an error
    // log. The result passes through updatePrintStationStatus, which publishes events only on a
    // change.
    @Synchronized
    private fun isPrinterOffline(isDocumentPrinter: Boolean): Boolean {
        val printerName = if(isDocumentPrinter) settingService.printerNameDoc  else settingService.printerName
        try {
            val printerInfo = WinspoolUtil.getPrinterInfo2(printerName)
            // 1024 = PRINTER_ATTRIBUTE_WORK_OFFLINE
            val offline = printerInfo?.hasAttribute(1024) ?: false
            updatePrintStationStatus(if (offline) PrintStationStatus.PRINTER_OFFLINE else PrintStationStatus.NORMAL, isDocumentPrinter)
            return offline
        } catch (e: Exception) {
            log.error(e.localizedMessage)
            eventPublisher.publishEvent(
                HomeNoticeEvent(
                    HomeNoticeMessage(
                        "打印机设置有误。请联系系统管理员。如果已支付，可联系店家进行退款，谢谢。"
                    )
                )
            )
            // this.sessionId may log in here; an empty id is still passed on to the upload.
            val currentVersion = System.getProperty("com.evtazo.joyspace.home.version", "-1")
            val sessionId = this.sessionId ?: ""
            this.homeErrorLogService.uploadHomeNoticeInfo(
                sessionId, currentVersion, HomeNoticeInfo(
                    notice =
                    "点位ID[" + this.systemService.settingService
                        .printStationId + "]，在获取打印机[" + printerName + "]的信息时失败，报错内容：[" + e.localizedMessage + "]请及时关注。 ",
                    content =
                    "点位ID[" + this.systemService.settingService
                        .printStationId + "]，在获取打印机[" + printerName + "]的信息时失败，报错内容：[" + e.localizedMessage + "]"
                )
            )
            return true
        }
    }

    // Pausing for 120 seconds makes checkPrinterOffline return false until two minutes from now;
    // the last statuses are cleared so the first check after the pause publishes the current state
    // even if it did not change.
    @Synchronized
    override fun pausePrinterOfflineCheck(pauseSeconds: Int) {
        val instant = Instant.now().plusSeconds(pauseSeconds.toLong())
        this.pausePrinterOfflineCheck = instant
        this.lastPrinterStatus = null
        this.lastDocPrinterStatus = null
    }

    // Lazy login: while no session exists, each read calls login and publishes LoginEvent on
    // success; a failed login leaves null, so the next read tries again. Because this getter is
    // synchronized and loginWithKey may try five times with 2-second sleeps, other synchronized
    // members can wait ten seconds or more.
    override val sessionId: String?
        @Synchronized get() {

        if (this._sessionId == null) {
            if (this.login()) {
                this.eventPublisher.publishEvent(LoginEvent())
            }
        }
        return _sessionId
    }

    override val isLoggedIn: Boolean
        @Synchronized get() {
        // Offline mode counts as logged in; unlike sessionId, this never starts a login.
        return if (this.settingService.offlineMode) {
            true
        } else {
            _sessionId != null
        }
    }

    // Also resets both last statuses and the pause deadline, so after a later login the first
    // offline check publishes again.
    @Synchronized
    override fun clearSessionId() {
        _sessionId = null
        lastPrinterStatus = null
        lastDocPrinterStatus = null
        pausePrinterOfflineCheck = Instant.MIN
    }

    // Offline mode installs the configured offline session id and an Any printer type at
    // resolution 360 without a network call. Online, it shows a loading message and loads the
    // private key. If the key is missing or unreadable, it shows a dialog and marks the system
    // uninitialized; otherwise loginWithKey does the work.
    @Synchronized
    override fun login(): Boolean {
        // 离线模式 - 跳过网络登录
        if (this.settingService.offlineMode) {
            log.info("[离线模式] 模拟登录成功")
            // Re-entering the monitor that this synchronized method already holds adds no extra
            // locking.
            synchronized(this) {
                _sessionId = this.settingService.offlineSessionId
            }
            // 设置默认打印机类型
            _printerType = PrinterTypeDTO()
            _printerType!!.name = "Any"
            _printerType!!.displayName = "无限制"
            _printerType!!.resolution = 360
            this.settingService.printerType = "Any"
            return true
        } else {
            var loginMessage = "正在登录..."
            if (systemService.settingService.serverUrl != systemService.settingService
                    .defaultServerUrl
            ) {
                loginMessage += ", 域名设置不是悦印服务器的域名"
            }
            var messages = arrayOf<Message>(
                Message("LoginMessage","",loginMessage, messageType = MessageType.LOADING)
            )
            eventPublisher.publishEvent(UpdateMessageEvent(*messages))
            log.info("Start login to server: " + this.settingService.serverUrl + ", printStationId: " + this.settingService.printStationId)
            val privKey = loadPrivateKey()
            if(privKey == null) {
                // Dialogs and the stage belong to the JavaFX application thread, so this work is
                // queued there while login returns on the calling thread.
                Platform.runLater{
                    Utils.showErrorMessageDialog(
                        systemService.primaryStage,
                        "请关闭软件，重新初始化，然后再启动软件。如果依然不能登录，请联系管理员"
                    )
                    systemService.initialized = false
                }
                return false
            }
            else
            {
              return loginWithKey(privKey)
            }
        }
    }

    // Tries the sequences one to five above the stored value, signing the text with SHA256withRSA
    // each time and sleeping 2 seconds after each failure. With a stored 40, the attempts use 41
    // to 45; if 43 succeeds, 43 is saved and the next login starts from 44. After five failures
    // nothing is saved and false is returned.
    private fun loginWithKey(privKey: PrivateKey): Boolean {
        val currentSequence = loadLoginSequence()
        for (i in 1..5) {
            val sign = Signature.getInstance("SHA256withRSA")
            sign.initSign(privKey)
            val sequence = currentSequence + i
            // The sequence is part of the signed text, so each attempt carries a different
            // signature; toByteArray encodes the text as UTF-8.
            val strToSign =
                "printStationId: ${this.settingService.printStationId}, uuid: ${this.settingService.uuid}, sequence: $sequence"
            sign.update(strToSign.toByteArray())
            val signStr = Base64.getEncoder().encodeToString(sign.sign())
            val currentVersion = System.getProperty("com.evtazo.joyspace.home.version", "-1")
            log.info(
                "printStationId: ${this.settingService.printStationId} : login with private key, sequence: ${sequence}, uuid: ${this.settingService.uuid}"
            )
            val map = mutableMapOf<String, String>()
            map["printStationId"] = this.settingService.printStationId.toString()
            map["version"] = currentVersion.toString()
            map["sign"] = signStr
            map["apiVersion"] = "3"
            // The form sends the id, app version, Base64 signature and API version; the uuid and
            // sequence travel only inside the signature.
            val loginSuccess = doLogin(map)

            if (loginSuccess) {
                log.info("printStationId: ${this.settingService.printStationId} ,login success, printStation version is ${currentVersion}")
                saveLoginSequence(sequence)
                return true
            }
            Thread.sleep(2000)
        }
        return false
    }

    // Overwrites security/loginSeq.txt with the last successful sequence as decimal text.
    private fun saveLoginSequence(sequence: Int) {
        val loginSeqFile = systemService.getFileInWorkingDir("security", "loginSeq.txt")
        loginSeqFile.writeText(sequence.toString())
    }

    // Falls back to the settings value when the file is missing, empty, or its first line is not
    // an integer; a first line of 57 yields 57.
    private fun loadLoginSequence(): Int {
        val loginSeqFile = systemService.getFileInWorkingDir("security", "loginSeq.txt")
        if (!loginSeqFile.exists()) {
            return systemService.settingService.printStationLoginSequence
        }
        return loginSeqFile.readLines().firstOrNull()?.toIntOrNull()
            ?: systemService.settingService.printStationLoginSequence
    }

    // Posts the signed form and applies the reply. Result 0 stores the session id (also in
    // Constant.homeSessionId) plus the printer type, feature flags and storage credentials.
    // DEVICE_DISABLE shows a blocking dialog and returns false. With no session, a failure message
    // is built, and a failed verification re-initializes and restarts the application. Returns
    // true only when a non-empty session id is set.
    private fun doLogin(map: Map<String, String>): Boolean {
        try {
            val resultStr = OkHttpUtil.doPost(
                this.settingService.serverUrl + "/homeApi/v2/printStation/loginWithKey",
                map
            )
            if (ObjectUtil.isNotEmpty(resultStr)) {
                var needReinitAndRestart = false
                val res = JSON.parseObject(resultStr, PrintStationLoginResult::class.java)
                log.info("to login return res is : " + res.result)
                if (res.result == 0) {
                    this._sessionId = res.sessionId
                    Constant.homeSessionId = (res.sessionId)
                    this._printerType = res.printerType
                    this.settingService.printerType = res.printerType.name
                    this.settingService.supportPrintDoc = res.supportDoc!!
                    this.settingService.supportCamera = res.supportCamera ?: false
                    // The camera shot size defaults to 2592 by 1944 when the server omits it.
                    this.settingService.cameraShotImageWidth = res.cameraShotImageWidth ?: 2592
                    this.settingService.cameraShotImageHeight = res.cameraShotImageHeight ?: 1944
                    this.systemService.cellPhone = res.cellPhone.toString()
                    this.systemService.ossEndpoint = res.ossEndpoint
                    this.systemService.ossAccessKeyId = res.ossAccessKeyId
                    this.systemService.ossAccessKeySecret = res.ossAccessKeySecret
                    this.systemService.ossBucketName = res.ossBucketName
                    // The endpoint and keys go into ossProperties and the upload service right
                    // away, so uploads after this login use this reply's credentials.
                    this.ossProperties.endpoint = this.systemService.ossEndpoint
                    this.ossUploadService.updateAccessKey(
                        this.systemService.ossAccessKeyId,
                        this.systemService.ossAccessKeySecret
                    )
                }
                // Checked independently of the result-0 block; on the JavaFX thread it marks the
                // system uninitialized and clears suspendScheduledTasks.
                if (res.result == ResultCode.DEVICE_DISABLE.value) {
                    Platform.runLater {
                        Utils.showErrorMessageDialogByLogin(
                            systemService.primaryStage,
                            "设备已经被禁用，请关闭软件。如果需要继续使用，请联系管理员"
                        )
                        systemService.initialized = false
                        systemService.suspendScheduledTasks = false
                    }
                    return false
                }
                if (_sessionId.isNullOrEmpty()) {
                    var failMsg = "自助机登录失败"
                    if (res.result == ResultCode.PRINT_STATION_NOT_FOUND.value) {
                        failMsg += ", 没有找到指定的自助机"
                    } else if (res.result == ResultCode.PRINT_STATION_LOGIN_VERIFY_FAILED.value) {
                        needReinitAndRestart = true
                        // If the server sends idUuidHash as salt|hexHash, the SHA-256 of the salt
                        // followed by this machine's uuid is compared with hexHash ignoring case.
                        // A mismatch yields the message that the id is now bound to another
                        // computer. A match, a missing hash or an error yields the generic
                        // verification-failed suffix.
                        failMsg += res.idUuidHash.takeUnless { it.isNullOrEmpty() }?.let {
                            try {
                                val bothHash = it
                                // Without a | both substring calls return the whole text, so that
                                // text serves as salt and hash at once.
                                val salt = bothHash.substringBefore('|')
                                val hashHexFromServer = bothHash.substringAfter('|')
                                val sha256 = MessageDigest.getInstance("SHA-256")
                                val hash = sha256.digest((salt + settingService.uuid).toByteArray())
                                val hashHex = Utils.bytesToHexString(hash)
                                if (!hashHexFromServer.equals(hashHex, ignoreCase = true)) {
                                    ", 此ID已重新绑定到了其他计算机"
                                } else {
                                    ", 验证失败"
                                }
                            } catch (e: Exception) {
                                Utils.printStackTrace(e)
                                ", 验证失败"
                            }
                        } ?: ", 验证失败"
                    } else if (res.result == ResultCode.PRINT_STATION_LOAD_PUB_KEY_FAILED.value) {
                        failMsg += ", 验证失败"
                    }
                    // The non-default server note is appended here, as in the loading and success
                    // messages.
                    if (systemService.settingService.serverUrl != systemService.settingService
                            .defaultServerUrl
                    ) {
                        failMsg += ", 域名设置不是悦印服务器的域名"
                    }
                    log.info("Login failed, error message: " + failMsg + ", resultCode: " + res.result)

                    var messages = arrayOf<Message>(
                        Message("LoginMessage","",failMsg, messageType = MessageType.ERROR)
                    )
                    eventPublisher.publishEvent(UpdateMessageEvent(*messages))
                    log.info("needReinitAndRestart:$needReinitAndRestart")
                    // Only the verification-failed result reaches this; doReInit removes the key
                    // and restarts, so the next start goes through initialization again.
                    if (needReinitAndRestart) {
                        doReInit(true)
                    }

                } else {
                    log.info("Login success")
                    var successMsg = "自助机登录成功"
                    if (systemService.settingService.serverUrl != systemService.settingService
                            .defaultServerUrl
                    ) {
                        successMsg += ", 域名设置不是悦印服务器的域名"
                    }

                    var messages = arrayOf<Message>(
                        Message("LoginMessage","", successMsg, messageType = MessageType.SUCCESS, duration = Duration.ofSeconds(5)),
                    )
                    eventPublisher.publishEvent(UpdateMessageEvent(*messages))
                }

                // 设置主界面上的打印机剩余默认纸张张数
                if(this.settingService.docPrinterPaperAllowance != 0){
                    var messages = arrayOf<Message>(
                        Message(MessageType.MEDIA_PAPER_COUNTER_DOC.toString(),"", "文档打印机剩余纸张："+this.settingService.docPrinterPaperAllowance, messageType = MessageType.MEDIA_PAPER_COUNTER_DOC)
                    )
                    eventPublisher.publishEvent(UpdateMessageEvent(*messages))
                }

                // Success is judged by the field, not by res.result, so result 0 with an empty
                // session id still counts as a failure.
                return !_sessionId.isNullOrEmpty()
            } else {
                // 默认消息
                var messages = arrayOf<Message>(
                    Message("LoginMessage","","自助机登录失败", messageType = MessageType.ERROR)
                )
                // An empty reply body only shows the generic failure and falls through to the
                // final false.
                eventPublisher.publishEvent(UpdateMessageEvent(*messages))
            }
        } catch (e: ResourceAccessException) {
            log.error(e.localizedMessage)
            val cause = e.cause
            // An SSL handshake failure whose message mentions timestamp check failed is reported
            // as a wrong system clock; any other cause of this exception is reported as a network
            // problem.
            if (cause is SSLHandshakeException) {
                // 如果是证书的时间有问题
                if (cause.message?.contains("timestamp check failed") == true) {
                    var messages = arrayOf<Message>(
                        Message("LoginMessage","","连接服务器失败, 请检查系统时间设置是否正确!", messageType = MessageType.ERROR)
                    )
                    eventPublisher.publishEvent(UpdateMessageEvent(*messages))
                    return false
                }
            }
            var messages = arrayOf<Message>(
                Message("LoginMessage","","连接服务器失败，请检查网络连接是否正常!", messageType = MessageType.ERROR)
            )
            eventPublisher.publishEvent(UpdateMessageEvent(*messages))
            return false
        } catch (e: Exception) {
            log.error(e.localizedMessage)
            var messages = arrayOf<Message>(
                Message("LoginMessage","","自助机登录失败", messageType = MessageType.ERROR)
            )
            eventPublisher.publishEvent(UpdateMessageEvent(*messages))
            return false
        }
        return false
    }

    // 重新初始化
    private fun doReInit(needRestartApplication: Boolean){
        // Writes Initialized=false under the current user's registry key, creating the key if
        // needed, then deletes security/priv.key so loadPrivateKey returns null afterwards. The
        // registry write comes first, so a failed delete still leaves the flag false; errors are
        // only logged, and the restart below still runs.
        try
        {
            // 首先获取WorkingDir
            val workingDir = settingService.workingDir
            // 删除注册表中的“已经初始化”标志
            if(!Advapi32Util.registryKeyExists(WinReg.HKEY_CURRENT_USER,"Software\\Uni-Colour\\JoySpaceHome")){
                Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, "Software\\Uni-Colour\\JoySpaceHome")
            }
            Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER,"Software\\Uni-Colour\\JoySpaceHome","Initialized","false")

            // 然后删除相关文件
            val filePath = Paths.get(workingDir, "security","priv.key")
            Files.delete(filePath)

        }
        catch (ex:Exception){
            log.error("doReInit exception",ex)
        }

        if(needRestartApplication){

            var messages = arrayOf(
                Message("LoginMessage","","自助机重新初始化完毕，即将重新启动", Duration.ZERO, MessageType.NORMAL))
            eventPublisher.publishEvent(UpdateMessageEvent(*messages))
            systemService.restartApplication()
        }
    }

    @Synchronized
    override fun updateMediaCounter() {
        // The offline check runs only for the photo printer and only when not printing.
        if(!_printing){
            this.checkPrinterOffline(false)
        }
        // 如果正在打印则不上报打印机状态
        if (!_printing && this.printerInfo != null) {
            // Reading printerInfo above may build and cache it on first use; the report runs only
            // when the printer name contains cy in any letter case, and it sends the constant
            // serial, counter and error code given here.
            val serialNo = "thisIsTestserialNo"
            var printerDriverName = ""
            if(printerInfo?.name!!.lowercase(Locale.getDefault()).indexOf("cy") > -1){
                val printerName =systemService.settingService.printerName
                val printerInfo = WinspoolUtil.getPrinterInfo2(printerName)

                printerDriverName = printerInfo.pDriverName
                reportCyPrinterStat(serialNo, printerDriverName, printerName, 13, 8)
            }
        }

    }

    // While true, updateMediaCounter and getPrinterStatInfo skip their printer queries.
    @Synchronized
    override fun setPrinting(printing:Boolean) {
        _printing = printing
    }

    // All values travel as query parameters with an empty form body; the report is dropped when no
    // session id can be obtained, and every failure is only logged.
    private fun reportCyPrinterStat(
        printerSerialNo: String,
        printerDriverName: String,
        printerName: String,
        mediaCounter: Int,
        errorCode: Int
    ) {
        val serverUrl = systemService.settingService.serverUrl
        val sessionId = this.sessionId?:""
        if(sessionId == ""){
            return
        }
        val url = (serverUrl + "/homeApi/v2/printStation/reportPrinterStat?sessionId=" + sessionId
                + "&printerSerialNo=" + printerSerialNo
                + "&printerType=" + printerDriverName
                + "&printerName=" + printerName
                + "&mediaCounter=" + mediaCounter
                + "&errorCode=" + errorCode)

        try {
            val map: Map<String, String> = emptyMap()
            val resultStr = OkHttpUtil.doPostWithRetryAndFallback(url, map)
            val result = when {
                resultStr.isNullOrEmpty() -> false
                resultStr.equals("true", ignoreCase = true) -> true
                resultStr.equals("false", ignoreCase = true) -> false
                else -> resultStr.toBoolean()
            }
            if (result) {
                log.info(
                    "Report printer stat success, printerSerialNo: "
                            + printerSerialNo + ", printerDriverName: "
                            + printerDriverName + ", printerName: "
                            + printerName + ", mediaCounter: "
                            + mediaCounter + ", errorCode: " + errorCode
                )
            } else {
                log.info(
                    "Report printer stat failed, printerSerialNo: "
                            + printerSerialNo + ", printerDriverName: "
                            + printerDriverName + ", printerName: "
                            + printerName + ", mediaCounter: "
                            + mediaCounter + ", errorCode: " + errorCode
                )
            }
        } catch (e: Exception) {
            log.error("上报打印机状态失败，error: " + e.message)
            Utils.printStackTrace(e)
        }
    }

    // Reloads both printers' info without uploading, keeps only the current paper size of each,
    // gathers consumable status per printer and posts everything as one JSON report. An unknown
    // host is retried once against a fixed IP-based URL; any other failure logs ping output for
    // several hosts.
    override fun reportPrintStationInfo(){
        this.reloadPrinterInfo(false)
        var photoPrinterPageInfo = this.printerInfo
        if(photoPrinterPageInfo != null){
            photoPrinterPageInfo.printerUseType = PrinterUseType.PHOTO_PRINTER.value
            // The filter replaces the list on the cached DTO itself, so until the next reload
            // printerInfo reports only the current paper size.
            photoPrinterPageInfo.paperSizes = photoPrinterPageInfo!!.paperSizes.filter { it.current==true }.toList()
        }
        var docPrinterPageInfo = this.printerDocInfo
        if(docPrinterPageInfo != null){
            docPrinterPageInfo?.printerUseType = PrinterUseType.DOCUMENT_PRINTER.value
            docPrinterPageInfo!!.paperSizes = docPrinterPageInfo!!.paperSizes.filter { it.current==true }.toList()
        }


        // Status is gathered before the session and offline checks below, so model status messages
        // are published even when the report is skipped.
        var photoPrinterStatInfo =if (photoPrinterPageInfo!=null) getPrinterStatInfo(photoPrinterPageInfo) else null
        photoPrinterStatInfo?.printerUseType = PrinterUseType.PHOTO_PRINTER.value
        var docPrinterStatInfo = getPrinterStatInfo(docPrinterPageInfo!!)
        docPrinterStatInfo?.printerUseType = PrinterUseType.DOCUMENT_PRINTER.value

        val reportPrintStationInfo = ReportPrintStationInfo(photoPrinterPageInfo,docPrinterPageInfo,photoPrinterStatInfo,docPrinterStatInfo)
        val serverUrl = systemService.settingService.serverUrl
        val sessionId = this.sessionId?:""
        if(sessionId == ""){
            return
        }
        // 离线模式 - 跳过数据上报
        if (this.settingService.offlineMode) {
            log.debug("[离线模式] 跳过打印站信息更新")
            return
        }
        try {
            try {
                val jsonBody = JSON.toJSONString(reportPrintStationInfo)
                val url = serverUrl + "/homeApi/v2/printStation/reportPrinterStateInfo?sessionId=" + sessionId
                val resultStr = OkHttpUtil.doPostJsonWithRetryAndFallback(url, jsonBody)
                val result = when {
                    resultStr.isNullOrEmpty() -> false
                    resultStr.equals("true", ignoreCase = true) -> true
                    resultStr.equals("false", ignoreCase = true) -> false
                    else -> resultStr.toBoolean()
                }
                if (result) {
                    log.info("Report printer state info success")
                }
                else {
                    log.error("Report printer state info failed")
                }
            } catch (e:UnknownHostException){
                // Reached when the server host name cannot be resolved; the same body goes to a
                // fixed address instead.
                val jsonBody = JSON.toJSONString(reportPrintStationInfo)
                val ipUrl =  "http://203.0.113.10:6060/homeApi/v2/printStation/reportPrinterStateInfo?sessionId=" + sessionId
                val resultStr = OkHttpUtil.doPostJsonWithRetryAndFallback(ipUrl, jsonBody)
                val result = when {
                    resultStr.isNullOrEmpty() -> false
                    resultStr.equals("true", ignoreCase = true) -> true
                    resultStr.equals("false", ignoreCase = true) -> false
                    else -> resultStr.toBoolean()
                }
                if (result) {
                    log.info("IP 访问 reportPrinterStateInfo success")
                } else {
                    log.error("IP 访问 reportPrinterStateInfo  error "+e.message)
                }

            }
        }
        catch (e: Exception) {
            log.error("reportPrinterStateInfo exception: " + e +".message")
            // Each ping sends five echo requests and runs synchronously, so this branch can take
            // many seconds.
            try {
                pingAddress("server.example")
                pingAddress("order-files.example")
                pingAddress("baidu.com")
                pingAddress("203.0.113.10")
            }catch (ex:Exception)
            {
                log.error("reportPrinterStateInfo=>ping 域名和 IP 出现错误",ex)
            }
        }
    }

    // Runs the Windows ping with -n 5 and logs each output line, decoding it as GBK, the code page
    // of Chinese-language Windows consoles; it blocks until the output ends and ignores the exit
    // code.
    fun pingAddress(x:String){
        val process = Runtime.getRuntime().exec(
            "ping $x -n 5")
        val buf = BufferedReader(InputStreamReader(process.inputStream, "GBK"))
        var line = buf.readLine()
        while (line != null){
            log.info(line)
            line = buf.readLine()
        }
    }

    // Publishes PrinterOfflineEvent or PrinterBackOnlineEvent only when the status differs from
    // the one last stored for that printer, then stores it; offline, offline, normal gives two
    // events. Any other status value is stored without an event, and the reboot flag is always
    // sent as false.
    @Synchronized
    private fun updatePrintStationStatus(status: PrintStationStatus, isDocumentPrinter: Boolean) {
        val printerName = if(isDocumentPrinter) systemService.settingService.printerNameDoc  else systemService.settingService.printerName
        val lastStatus = if (isDocumentPrinter) lastDocPrinterStatus else lastPrinterStatus
        if (lastStatus != status) {
            var needReboodComputer = false

            if (status == PrintStationStatus.PRINTER_OFFLINE) {
                log.info("Printer ${printerName} offline")
                eventPublisher.publishEvent(PrinterOfflineEvent(this, needReboodComputer))
            } else if (status == PrintStationStatus.NORMAL) {
                log.info("Printer ${printerName} online")
                eventPublisher.publishEvent(PrinterBackOnlineEvent(this))
            }
            if (isDocumentPrinter) lastDocPrinterStatus = status else lastPrinterStatus = status
        }
    }

    // Answers false, meaning online, while checks are disabled or paused, without touching the
    // spooler or the stored statuses.
    @Synchronized
    override fun checkPrinterOffline(isDocumentPrinter: Boolean): Boolean {

        if (this.settingService.disablePrinterOfflineCheck) {
            return false
        }
        // 暂停检测期间（稍后提醒 / 2分钟后再检测）不检查打印机状态
        if (Instant.now().isBefore(pausePrinterOfflineCheck)) {
            return false
        }
        // PhotoMe 型号时，照片打印机直接视为离线，只检测文档打印机
        if (this.printerType != null) {
            if (this.systemService.PHOTOME_PRINTER_MODEL_NAME == this.printerType!!.name) {
                return if (!isDocumentPrinter) {
                    true
                } else {
                    isPrinterOffline(isDocumentPrinter)
                }
            }
        }
        return isPrinterOffline(isDocumentPrinter)
    }

    // Reads security/priv.key under the working directory as PKCS#8 DER bytes of an RSA key and
    // returns null when the file is missing or does not parse; the security folder is created as a
    // side effect.
    override fun loadPrivateKey(): PrivateKey? {
        val securityDir = File(settingService.workingDir, "security")
        securityDir.mkdirs()
        val privateKeyFile = File(securityDir, "priv.key")

        if (privateKeyFile.exists()) {
            try {
                val bytes = privateKeyFile.readBytes()
                val ks = PKCS8EncodedKeySpec(bytes)
                val kf = KeyFactory.getInstance("RSA")
                return kf.generatePrivate(ks)
            } catch (e: Exception) {
                Utils.printStackTrace(e)

            }
        }
        return null
    }

    // Creates a new 2048-bit RSA pair; nothing here stores it or writes priv.key.
    override fun generateKeyPair(): KeyPair {
        val kpg = KeyPairGenerator.getInstance("RSA")
        kpg.initialize(2048)
        val pair = kpg.generateKeyPair()
        return pair
    }

    // Picks a status source by exact model, then by a name or model substring, then by the last
    // exact model. It publishes a consumable message tagged as photo or document counter and
    // returns a PrinterStatInfoDTO whose last field is the status as JSON. It returns an empty DTO
    // while printing, when a source yields nothing usable, or when building the DTO fails; an
    // unknown model publishes an empty message.
    private fun getPrinterStatInfo(printerInfoParam: PrinterInfoDTO) : PrinterStatInfoDTO{
        var printerStatInfo = PrinterStatInfoDTO()
        if(_printing){
            log.warn("printing is "+_printing+" , do not get the print status ...")
            return printerStatInfo
        }
        // Any use type other than the photo value is reported under the document counter.
        val messageType = if(printerInfoParam!!.printerUseType == PrinterUseType.PHOTO_PRINTER.value){
            MessageType.MEDIA_COUNTER_PHOTO
        }
        else{
            MessageType.MEDIA_COUNTER_DOC
        }
        // 如果是CY打印机，则获取打印机的状态和耗材量
        if (printerInfoParam!!.model == "CY") {
            val cyStatInfo =
                cyPrinterStatusWithParamService.getCyPrinterStatInfo(
                    printerInfoParam!!.name!!
                )
            log.info(" cyStatInfo  is : " + cyStatInfo.portNum + ", " + cyStatInfo.serialNo + ", " + cyStatInfo.mediaCounter + ", " + cyStatInfo.status)
            // The latest counter and error code replace the shared last values, which the other
            // branches also write.
            val mediaCounterChanged = cyStatInfo.mediaCounter != this._lastMediaCounter
            if (mediaCounterChanged) {
                this._lastMediaCounter = cyStatInfo.mediaCounter
            }

            val errorCode =
                cyPrinterStatusService.getStatusErrorCode(cyStatInfo.status)
            val errorCodeChanged =
                errorCode != _lastErrorCode
            if (errorCodeChanged) {
                this._lastErrorCode = errorCode
            }

            var messages = arrayOf(
                Message(messageType.toString(),"","CY打印机："+"耗材 " + cyStatInfo.mediaCounter + " ", messageType = messageType)
            )
            eventPublisher.publishEvent(UpdateMessageEvent(*messages))

            try {
                val printerName= printerInfoParam!!.name!!
                // The driver name comes from a fresh spooler query; if that query fails, only a
                // log line is written and the DTO stays empty.
                val printerInfo = WinspoolUtil.getPrinterInfo2(printerName)
                printerStatInfo = PrinterStatInfoDTO(
                    printerInfoParam!!.printerUseType,
                    printerInfo.pDriverName,
                    printerName,
                    objectMapper.writeValueAsString(cyStatInfo)
                )
            }catch (e:Exception){
                log.error(e.localizedMessage)

            }
        }
        //joyspace U826 设备状态
        else if (printerInfoParam!!.model!! == "JoySpace U826") {
            val u826StatInfo =
                u826StatusService.getU826Status(
                    printerInfoParam!!.name!!
                )
            // A null reading skips both the message and the DTO, leaving the empty result.
            if (u826StatInfo != null) {

            log.info(
                " U826StatInfo  is : " + u826StatInfo.log + ", " + u826StatInfo.serial + ", " + u826StatInfo.remain + ", " + u826StatInfo.status)
            val mediaCounterChanged =
                u826StatInfo.remain.toInt() != this._lastMediaCounter
            if (mediaCounterChanged) {
                this._lastMediaCounter = u826StatInfo.remain.toInt()
            }


            var messages = arrayOf(
                Message(messageType.toString(),"","U826打印机："+"耗材 " + u826StatInfo.remain, messageType = messageType)
            )
            eventPublisher.publishEvent(UpdateMessageEvent(*messages))

            try {
                val printerName= printerInfoParam!!.name!!
                val printerInfo = WinspoolUtil.getPrinterInfo2(printerName)
                printerStatInfo = PrinterStatInfoDTO(
                    printerInfoParam!!.printerUseType,
                    printerInfo.pDriverName,
                    printerName,
                    objectMapper.writeValueAsString(u826StatInfo)
                )
            }catch (e:Exception){
                log.error(e.localizedMessage)

            }
            }
        }
        //joyspace JS-C617 设备状态
        else if (printerInfoParam!!.model!! == "JS-C617") {
            val jsC617StatInfo =
                jsC617StatusService.getJSC617Status()
            // Same flow as the branch above, but the reading comes from a service call that takes
            // no printer name.
            if (jsC617StatInfo != null) {
                log.info(" c617StatInfo  is : " + jsC617StatInfo.portNum + ", " + jsC617StatInfo.serialNo + ", " + jsC617StatInfo.mediaCounter + ", " + jsC617StatInfo.status)
                val mediaCounterChanged =
                    jsC617StatInfo.mediaCounter != this._lastMediaCounter
                if (mediaCounterChanged) {
                    this._lastMediaCounter = jsC617StatInfo.mediaCounter
                }

                val errorCode =
                    jsC617StatusService.getStatusErrorCode(jsC617StatInfo.status)
                val errorCodeChanged =
                    errorCode != _lastErrorCode
                if (errorCodeChanged) {
                    this._lastErrorCode = errorCode
                }

                var messages = arrayOf(
                    Message(messageType.toString(),"","C617打印机："+"耗材 " + jsC617StatInfo.mediaCounter + " ", messageType = messageType)
                )
                eventPublisher.publishEvent(UpdateMessageEvent(*messages))

                try {
                    val printerName= printerInfoParam!!.name!!
                    val printerInfo = WinspoolUtil.getPrinterInfo2(printerName)
                    printerStatInfo = PrinterStatInfoDTO(
                        printerInfoParam!!.printerUseType,
                        printerInfo.pDriverName,
                        printerName,
                        objectMapper.writeValueAsString(jsC617StatInfo)
                    )
                }catch (e:Exception){
                    log.error(e.localizedMessage)

                }

            }
        }// 佳能 4180 打印机状态
        else if(printerInfoParam!!.model!! == "Canon iB4100 series"){
            val canon4180PrinterStatInfo =
                canon4180PrinterStatusService.getPrinterStatInfo(printerInfoParam!!.model,printerInfoParam!!.name)
            log.info(canon4180PrinterStatInfo.toString())
            // Ink percentages are shown only when the service log reads OK in any letter case;
            // otherwise the message lists the same object's log, summary and print state.
            if (canon4180PrinterStatInfo != null &&canon4180PrinterStatInfo.log.uppercase() == "OK") {

                var messages = arrayOf(
                    Message(messageType.toString(),"","4180打印机："+ "青色" + canon4180PrinterStatInfo.cyan + "% ，品色" + canon4180PrinterStatInfo.magenta + "%，黄色" +
                            canon4180PrinterStatInfo.yellow + "%，黑色"+canon4180PrinterStatInfo.black+"%", messageType = messageType)
                )
                eventPublisher.publishEvent(UpdateMessageEvent(*messages))

            }
            else{

                var messages = arrayOf(Message(messageType.toString(),"","4180打印机："+"青色 -1, 品色 -1, 黄色 -1, 黑色 -1, " +
                        "log=" + canon4180PrinterStatInfo.log+ ",summary = " + canon4180PrinterStatInfo.summary+
                        ",printstate=" + canon4180PrinterStatInfo.printstate, messageType = messageType))
                eventPublisher.publishEvent(UpdateMessageEvent(*messages))

            }
            try {
                val printerName= printerInfoParam!!.name!!
                val printerInfo = WinspoolUtil.getPrinterInfo2(printerName)
                printerStatInfo = PrinterStatInfoDTO(
                    printerInfoParam!!.printerUseType,
                    printerInfo.pDriverName,
                    printerName,
                    objectMapper.writeValueAsString(canon4180PrinterStatInfo)
                )
            }catch (e:Exception){
                log.error(e.localizedMessage)

            }
        }
        // 8260 耗材查询
        else if(printerInfoParam!!.name.contains("HL-L8260CDN") || printerInfoParam!!.model.contains("Brother")){
            // This branch is chosen by a substring test on name or model, so other models whose
            // text contains that word also land here.
            try {
                    // Raised for the SDK calls so that polls testing _printing skip in the
                    // meantime; the finally block lowers it on every exit, including the early
                    // returns.
                    _printing = true
                var brotherStatInfo = brotherSdkService.getBrotherPrinterStatus(printerInfoParam!!.name)
                    ?: return printerStatInfo

                // An empty code, or one containing 10023 or 10003, ends the query with the empty
                // DTO.
                if (brotherStatInfo!!.code=="" || brotherStatInfo!!.code.contains("10023") || brotherStatInfo!!.code.contains("10003")) {
                    return printerStatInfo
                }

                var brotherColorInfo = brotherSdkService.getBrotherColorStatus(printerInfoParam!!.name)
                log.info(brotherColorInfo.toString())
                if (brotherColorInfo != null) {

                    var messages = arrayOf(
                        Message(messageType.toString(),"","8260打印机："+ "青色" + brotherColorInfo.cyan + "% ，品色" + brotherColorInfo.magenta + "%，黄色" +
                                brotherColorInfo.yellow + "%，黑色"+brotherColorInfo.black+"%，硒鼓"+brotherColorInfo.expectedDrumLife, messageType = messageType)
                    )
                    eventPublisher.publishEvent(UpdateMessageEvent(*messages))

                    try {
                        // Both objects are serialized with Jackson, reparsed with fastjson2 and
                        // merged; on a shared key the status value wins because it is added
                        // second.
                        val colourInfo = JSONObject.parse(objectMapper.writeValueAsString(brotherColorInfo))
                        val statusInfo = JSONObject.parse(objectMapper.writeValueAsString(brotherStatInfo))

                        val jsonObject: JSONObject = JSONObject()
                        jsonObject.putAll(colourInfo)
                        jsonObject.putAll(statusInfo)
                        val printerName= printerInfoParam!!.name!!
                        val printerInfo = WinspoolUtil.getPrinterInfo2(printerName)
                        printerStatInfo = PrinterStatInfoDTO(
                            printerInfoParam!!.printerUseType,
                            printerInfo.pDriverName,
                            printerName,
                            jsonObject.toJSONString()
                        )

                    }catch (e:Exception){
                        log.error("get printer status err:",e)
                    }

                }
                else{
                    var messages = arrayOf(
                        Message(messageType.toString(),"","8260打印机："+"青色 -1, 品色 -1, 黄色 -1, 黑色 -1,printstate=" + brotherStatInfo.display, messageType = messageType)
                    )
                    eventPublisher.publishEvent(UpdateMessageEvent(*messages))
                }
            }catch (ex:Exception){
                log.error("获取8260打印机状态时发生错误：",ex)
            }finally {
                _printing = false
            }
        }
        //获取爱普生5290打印机状态
        else if(printerInfoParam!!.model!! == "EPSON WF-C5290 Series"){
            val ePSON_WF_C5290PrinterStatInfo =
                ePSON_WF_C5290PrinterStatusService.getPrinterStatInfo(printerInfoParam!!.model,printerInfoParam!!.name)
            log.info(ePSON_WF_C5290PrinterStatInfo.toString())
            // Same OK test as the ink branch above; otherwise the log, status code and error code
            // are shown.
            if (ePSON_WF_C5290PrinterStatInfo != null &&ePSON_WF_C5290PrinterStatInfo.log.uppercase() == "OK") {

                var messages = arrayOf(
                    Message(messageType.toString(),"","5290打印机："+ "青色" + ePSON_WF_C5290PrinterStatInfo.cyan + "% ，品色" + ePSON_WF_C5290PrinterStatInfo.magenta + "%，黄色" +
                            ePSON_WF_C5290PrinterStatInfo.yellow + "%， 黑色"+ePSON_WF_C5290PrinterStatInfo.black+"% ", messageType = messageType)
                )
                eventPublisher.publishEvent(UpdateMessageEvent(*messages))

            }
            else{

                var messages = arrayOf(Message(messageType.toString(),"","5290打印机："+"黑色 -1, 青色 -1, 品色 -1, 黄色 -1, " +
                        "log=" + ePSON_WF_C5290PrinterStatInfo.log+ ",statusCode = " + ePSON_WF_C5290PrinterStatInfo.statusCode+
                        ",errorCode=" + ePSON_WF_C5290PrinterStatInfo.errorCode, messageType = messageType))
                eventPublisher.publishEvent(UpdateMessageEvent(*messages))

            }
            try {
                val printerName= printerInfoParam!!.name!!
                val printerInfo = WinspoolUtil.getPrinterInfo2(printerName)
                printerStatInfo = PrinterStatInfoDTO(
                    printerInfoParam!!.printerUseType,
                    printerInfo.pDriverName,
                    printerName,
                    objectMapper.writeValueAsString(ePSON_WF_C5290PrinterStatInfo)
                )
            }catch (e:Exception){
                log.error(e.localizedMessage)

            }
        }
        else
        {
            // Models without a status source still publish an empty message of their counter type.
            var messages = arrayOf(
                Message(messageType.toString(),"","", messageType = messageType)
            )
            eventPublisher.publishEvent(UpdateMessageEvent(*messages))

        }
        return printerStatInfo
    }
}

/*
 * Runs a first-run setup dialog that either registers this machine with a server (online) or
 * obtains an offline licence through phone verification, then shows a shared settings page as step
 * two. initialize picks the path from the offline flag and the licence state by toggling which
 * wrapper box is visible. One event filter sends every Next click to onNextStep, which dispatches
 * on mode, visible box and currentStep. Online, getInitInfo leads to showStep2 and then submit;
 * offline, verifyPhoneCode leads to showOfflineSettings. SMS sending and phone verification run on
 * background threads and return through Platform.runLater, and AtomicBoolean flags drop repeat
 * clicks.
 */
package com.evtazo.joyspace.home.ui

import com.alibaba.fastjson2.JSON
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import com.evtazo.joyspace.home.component.InputBox
import com.evtazo.joyspace.home.dto.HomeInitInfoDTO
import com.evtazo.joyspace.home.dto.HomeInitInput
import com.evtazo.joyspace.home.dto.ResultCode
import com.evtazo.joyspace.home.enums.UserTypeEnum
import com.evtazo.joyspace.home.service.AdSetService
import com.evtazo.joyspace.home.service.PrintStationService
import com.evtazo.joyspace.home.service.SettingService
import com.evtazo.joyspace.home.service.SystemService
import com.evtazo.joyspace.home.service.camera.base.LicenseService
import com.evtazo.joyspace.home.util.FXMLHelper
import com.evtazo.joyspace.home.util.I18nMessageUtils
import com.evtazo.joyspace.home.util.OkHttpUtil
import com.evtazo.joyspace.home.util.Utils
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Paths
import java.security.KeyPair
import java.util.Base64
import java.util.concurrent.atomic.AtomicBoolean
import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.DialogPane
import javafx.scene.control.Label
import javafx.scene.control.PasswordField
import javafx.scene.control.Separator
import javafx.scene.control.TabPane
import javafx.scene.control.TextField
import javafx.scene.control.ToggleButton
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import javafx.stage.Screen
import javafx.stage.Stage
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.core.io.ClassPathResource
import org.springframework.stereotype.Component

/**
 * initialize reads the autowired services, so this object must be the Spring bean given to the
 * FXML loader; an instance the loader built on its own would fail on the first lateinit access.
 */
@Component
class HomeInitController {
    companion object {
        private val log: Logger = LoggerFactory.getLogger(HomeInitController::class.java)
    }

    /**
     * Each flag guards one request path: compareAndSet(false, true) at entry lets only the first
     * click through. The flag is cleared in a finally block or before each early return, so a path
     * is blocked only while its request runs.
     */
    private val isGettingInitInfo = AtomicBoolean(false)
    private val isSubmitting = AtomicBoolean(false)
    private val isVerifyingPhone = AtomicBoolean(false)
    private val isSendingCode = AtomicBoolean(false)

    @Autowired
    private lateinit var systemService: SystemService

    @Autowired
    private lateinit var objectMapper: ObjectMapper

    @Autowired
    private lateinit var printStationService: PrintStationService

    @Autowired
    private lateinit var adSetService: AdSetService

    @Autowired
    private lateinit var settingService: SettingService

    @Autowired
    private lateinit var licenseService: LicenseService


    @FXML
    private lateinit var dialogPane: DialogPane

    @FXML
    private lateinit var userNameInputBox: InputBox<TextField>

    @FXML
    private lateinit var userPasswordDisplayField: TextField

    @FXML
    private lateinit var userPasswordField: PasswordField

    @FXML
    private lateinit var togglePasswordVisibleButton: ToggleButton

    @FXML
    private lateinit var printStationIdInputBox: InputBox<TextField>


    @FXML
    lateinit var onlineBoxWrapper: HBox

    @FXML
    lateinit var reInitBtn: ButtonType


    @FXML
    lateinit var phoneCodeField: TextField

    @FXML
    lateinit var phoneField: TextField

    @FXML
    lateinit var userNameField: TextField

    @FXML
    lateinit var userTypeComboBox: ComboBox<String>

    @FXML
    lateinit var onOfflineBoxWrapper: HBox

    @FXML
    lateinit var getCodeButton: Button

    @FXML
    lateinit var progressBox: HBox

    @FXML
    lateinit var progressLabel: Label

    @FXML
    lateinit var statusBox: HBox

    @FXML
    lateinit var statusIcon: Label

    @FXML
    lateinit var statusLabel: Label

    @FXML
    lateinit var agreementBoxWrapper: HBox

    @FXML
    lateinit var agreementContent: VBox

    @FXML
    lateinit var agreementCheckBox: CheckBox


    /**
     * Holds the settings page; the resize code reads its first child as a TabPane and skips the
     * size binding when that child is something else.
     */
    @FXML
    private lateinit var step2Box: VBox

    // 由 FXML 注入的 SettingsController
    @FXML
    private lateinit var settingsController: SettingsController

    private var countdownThread: Thread? = null
    /**
     * Seconds left before the get-code button is enabled again; startCountdown sets it to 180 and
     * the countdown thread lowers it by one each second until it reaches 0.
     */
    private var countdown = 0

    /**
     * 1 means the credential form (online) or the agreement and phone forms (offline); 2 means the
     * settings page is showing. It is set by showStep2, showOfflineSettings or the offline branch
     * of initialize, and onNextStep uses it to choose between fetching init info, submitting and
     * saving.
     */
    private var currentStep = 1

    /**
     * Starts as an empty DTO and is replaced only by a successful getInitInfo response; showStep2
     * reads its printerType, so it carries data only on the online path.
     */
    private var initInfo = HomeInitInfoDTO()


    @FXML
    fun initialize() {
        // 判断是否为离线模式
        val isOfflineMode = settingService.offlineMode

        // Offline has three outcomes. A valid licence with no printer name goes straight to the
        // settings page, a valid licence with a printer name closes the dialog, and an invalid
        // licence shows the agreement text.
        if (isOfflineMode) {
            // 离线模式：检查许可证和必填项
            val isLicenseValid = licenseService.isLicenseVaild()

            if (isLicenseValid) {
                // 许可证有效，检查必填项是否已填写
                val printerName = settingService.printerName

                if (printerName.isNullOrEmpty()) {
                    // 必填项未填写，直接显示设置界面
                    log.info("[离线模式] 许可证有效但必填项未填写，显示设置界面")
                    // Because of runLater, this block runs after initialize returns.
                    // dialogPane.scene.window is read only then, and this block's own loop hides
                    // the re-init button again after the code below has made it visible.
                    Platform.runLater {
                        // 隐藏所有容器
                        onlineBoxWrapper.setVisible(false)
                        onlineBoxWrapper.setManaged(false)
                        agreementBoxWrapper.setVisible(false)
                        agreementBoxWrapper.setManaged(false)
                        onOfflineBoxWrapper.setVisible(false)
                        onOfflineBoxWrapper.setManaged(false)

                        // 显示设置界面
                        step2Box.setVisible(true)
                        step2Box.setManaged(true)


                        // 获取printStationId并加载设置
                        val printStationId = settingService.printStationId
                        // Called without a printer type here, unlike showStep2, which passes the
                        // type taken from the server response.
                        settingsController.initPrinterTypeInput()
                        settingsController.loadSettings(printStationId)

                        // 设置step2Box中的TabPane自适应窗口
                        val tabPane = step2Box.children.first() as? TabPane
                        tabPane?.apply {
                            this.prefWidthProperty().bind(step2Box.widthProperty())
                            this.prefHeightProperty().bind(step2Box.heightProperty())
                        }

                        // 获取窗口
                        val window = dialogPane.scene.window as Stage

                        // 获取屏幕尺寸
                        val screen = Screen.getPrimary()
                        val screenBounds = screen.visualBounds
                        // The window takes 65% by 75% of the primary screen's usable area; for a
                        // 1920 by 1040 visual area that is 1248 by 780.
                        val sw2 = screenBounds.width * 0.65
                        val sh2 = screenBounds.height * 0.75
                        window.width = sw2
                        window.height = sh2
                        window.centerOnScreen()

                        // Marks the settings page as showing, so onNextStep's offline branches
                        // treat the next click as the final save.
                        currentStep = 2

                        // 设置按钮文本
                        val btnNext = dialogPane.lookupButton(ButtonType.NEXT) as Button
                        btnNext.text = I18nMessageUtils.getMessage("button.complete")

                        // Same checks and save as saveOfflineSettingsAndClose: a non-empty message
                        // from validateRequiredFieldsMessage blocks the save and is shown in an
                        // error dialog.
                        btnNext.setOnAction {
                            val errMsg = settingsController.validateRequiredFieldsMessage()
                            if (errMsg.isNotEmpty()) {
                                Utils.showErrorMessageDialog(dialogPane.scene.window, errMsg)
                                return@setOnAction
                            }
                            val targetWindow = dialogPane.scene.window
                            settingsController.saveSettings(targetWindow)
                            log.info("[离线模式] 设置保存成功")
                            dialogPane.scene.window.hide()
                        }


                        // Cancelling ends the whole process with status 0 rather than only closing
                        // the dialog.
                        val btnCancel = dialogPane.lookupButton(ButtonType.CANCEL) as Button
                        btnCancel.text = I18nMessageUtils.getMessage("exit.button.message")
                        btnCancel.setOnAction {
                            System.exit(0)
                        }

                        // The ButtonBar is found by class simple name among the pane's direct
                        // children, and buttons are matched by whether toString(), which includes
                        // a button's text, contains the re-init label.
                        val btnArr = dialogPane.children.filter { element ->
                            element.javaClass.simpleName.indexOf("ButtonBar") > -1
                        }
                        if (btnArr.isNotEmpty()) {
                            val aButtonBar = btnArr[0] as ButtonBar
                            val aButtons = aButtonBar.buttons

                            for (aButton in aButtons) {
                                val btnLabel = aButton.toString()
                                if (btnLabel.indexOf("重新初始化") > -1) {
                                    aButton.isVisible = false
                                }
                            }
                        }
                    }
                } else {
                    // 必填项已填写，直接关闭窗口
                    Platform.runLater {
                        // Licence and printer name are both present, so the dialog closes without
                        // any user input.
                        dialogPane.scene.window.hide()
                    }
                }
            } else {
                // 许可证无效，显示用户协议界面
                agreementBoxWrapper.isVisible = true
                // The agreement wrapper is shown before its text loads; the phone form stays
                // hidden until the checkbox is ticked and Next is pressed.
                agreementBoxWrapper.isManaged = true

                // 加载用户协议
                loadUserAgreement()
            }
        } else {
            // 在线模式：显示原有界面
            onlineBoxWrapper.isVisible = true
            onlineBoxWrapper.isManaged = true
            // Two fields share one text. The PasswordField shows while the toggle is off and the
            // plain TextField shows while it is on. The bidirectional text binding keeps both in
            // sync, so reading userPasswordField.text later works in either state.
            userPasswordField.visibleProperty().bind(togglePasswordVisibleButton.selectedProperty().not())
            userPasswordField.managedProperty().bind(togglePasswordVisibleButton.selectedProperty().not())
            userPasswordDisplayField.visibleProperty().bind(togglePasswordVisibleButton.selectedProperty())
            userPasswordDisplayField.managedProperty().bind(togglePasswordVisibleButton.selectedProperty())
            userPasswordDisplayField.textProperty().bindBidirectional(userPasswordField.textProperty())

            // 配置允许时开放工作目录编辑
            if (systemService.settingService.workingDirEditable) {
                // Only the online path unlocks the working directory field; savePrivateKey later
                // writes the key under whatever directory that field holds.
                settingsController.enableWorkingDirEdit()
            }

            // 设置已保存的自助机ID到输入框
            val oldPrintStationIdStr =
                if (systemService.settingService.printStationId > 0) systemService.settingService.printStationId
                    .toString() else ""
            (printStationIdInputBox.content as TextField).text = oldPrintStationIdStr
        }

        // 检测重新初始化按钮 - 在子节点中查找 ButtonBar
        val btnArr = dialogPane.children.filter { element ->
            element.javaClass.simpleName.indexOf("ButtonBar") > -1
        }
        // This runs in every mode. It shows the re-init button, which the offline settings paths
        // hide again, and it adds onReInit as an event filter so that onReInit runs before any
        // handler attached to that button.
        log.debug("是否初始化:" + btnArr.size)
        if (btnArr.isNotEmpty()) {
            val aButtonBar = btnArr[0] as ButtonBar
            val aButtons = aButtonBar.buttons

            for (aButton in aButtons) {
                val btnLabel = aButton.toString()
                if (btnLabel.indexOf("重新初始化") > -1) {
                    aButton.isVisible = true
                    aButton.addEventFilter(ActionEvent.ACTION) { event -> onReInit(event) }
                }
            }

            // 确保按钮顺序为：重新初始化、下一步、取消
            val reInitButton = aButtons.find { it.toString().indexOf("重新初始化") > -1 }
            // Next and Cancel are matched by their localized texts; if either text differs from
            // the message bundle, find returns null and the original order is kept.
            val nextButton = aButtons.find { it is Button && it.text == I18nMessageUtils.getMessage("button.next") }
            val cancelButton = aButtons.find { it is Button && it.text == I18nMessageUtils.getMessage("button.cancel") }

            if (reInitButton != null && nextButton != null && cancelButton != null) {
                // 清空按钮列表，按正确顺序重新添加
                aButtons.clear()
                // Clearing and re-adding reorders the bar as re-init, Next, Cancel; if any of the
                // three is missing, the list is left untouched.
                aButtons.addAll(reInitButton, nextButton, cancelButton)
            }
        }

        // 监听下一步按钮事件，使用 addEventFilter 可以阻止默认关闭行为
        val btnNext = dialogPane.lookupButton(ButtonType.NEXT) as Button

        // This is a filter, not setOnAction. onNextStep consumes every ACTION event, so the
        // dialog's built-in close for NEXT never fires, and the dialog closes only where code
        // calls hide().
        btnNext.addEventFilter(ActionEvent.ACTION) { event -> onNextStep(event) }

        val btnCancel = dialogPane.lookupButton(ButtonType.CANCEL) as Button

        btnCancel.setOnAction {
            System.exit(0)
        }
    }

    /**
     * 加载并显示用户协议
     */
    private fun loadUserAgreement() {
        // Reads texts/user_agreement.txt from the classpath as UTF-8 and turns each line into a
        // node in agreementContent, using a small markdown subset. On any failure the error is
        // logged and one fallback label is added after whatever nodes were already built.
        try {
            val resource = ClassPathResource("texts/user_agreement.txt")
            val reader = BufferedReader(InputStreamReader(resource.inputStream, StandardCharsets.UTF_8))
            val lines = reader.readLines()
            reader.close()

            // 清空现有内容
            agreementContent.children.clear()

            // 简单的Markdown解析和显示
            lines.forEach { line ->
                val trimmedLine = line.trim()

                // Lines are trimmed first, so indentation is ignored. '# ' is tested before '## ',
                // which works because '## Terms' has '#' as its second character and so does not
                // start with '# '. A heading without the space, such as '#Terms', falls through to
                // plain text.
                when {
                    // 空行
                    trimmedLine.isEmpty() -> {
                        // A blank line becomes an 8-pixel spacer rather than an empty label.
                        val spacer = javafx.scene.layout.Region().apply {
                            prefHeight = 8.0
                        }
                        agreementContent.children.add(spacer)
                    }
                    // 一级标题 (# )
                    trimmedLine.startsWith("# ") -> {
                        val title = trimmedLine.removePrefix("# ")
                        Label(title).apply {
                            styleClass.add("agreement-title")
                            agreementContent.children.add(this)
                        }
                    }
                    // 二级标题 (## )
                    trimmedLine.startsWith("## ") -> {
                        val title = trimmedLine.removePrefix("## ")
                        Label(title).apply {
                            styleClass.add("agreement-subtitle")
                            agreementContent.children.add(this)
                        }
                    }
                    // 列表项 (- )
                    trimmedLine.startsWith("- ") -> {
                        val content = trimmedLine.removePrefix("- ")
                        HBox().apply {
                            styleClass.add("agreement-list-item")
                            spacing = 6.0
                            children.addAll(
                                Label("•").apply { styleClass.add("agreement-bullet") },
                                Label(content).apply {
                                    styleClass.add("agreement-text")
                                    isWrapText = true
                                    // List text wraps at 520 pixels, 40 less than plain
                                    // paragraphs, which leaves room for the bullet and the 6-pixel
                                    // spacing.
                                    maxWidth = 520.0
                                }
                            )
                            agreementContent.children.add(this)
                        }
                    }
                    // 分隔符
                    trimmedLine == "---" -> {
                        // Only a line that is exactly '---' after trimming becomes a separator;
                        // '----' stays plain text.
                        Separator().apply {
                            styleClass.add("agreement-separator")
                            agreementContent.children.add(this)
                        }
                    }
                    // 普通文本
                    else -> {
                        Label(trimmedLine).apply {
                            styleClass.add("agreement-text")
                            isWrapText = true
                            maxWidth = 560.0
                            agreementContent.children.add(this)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            log.error("加载用户协议失败", e)
            Label("无法加载用户协议，请联系管理员。").apply {
                styleClass.add("agreement-text")
                agreementContent.children.add(this)
            }
        }
    }

    /**
     * 显示手机号验证界面（阅读协议后）
     */
    private fun showPhoneVerification() {
        // 隐藏协议区域，显示手机验证区域
        agreementBoxWrapper.isVisible = false
        // Swaps the agreement wrapper for the phone form. managed is set along with visible so the
        // hidden box stops taking layout space, which lets sizeToScene shrink the window to the
        // smaller form.
        agreementBoxWrapper.isManaged = false

        onOfflineBoxWrapper.isVisible = true
        onOfflineBoxWrapper.isManaged = true

        // 自适应窗口大小（手机验证界面需要小窗口）
        val window = dialogPane.scene.window
        window.sizeToScene()
        window.centerOnScreen()
    }

    /**
     * Sets the Initialized value under HKEY_CURRENT_USER to "false", creating the key if needed.
     * It then clears the offline licence or, online, deletes security/priv.key under
     * settingService.workingDir. Any failure is only logged, so the confirm dialog and the restart
     * still happen, for example when Files.delete throws because the key file is missing.
     */
    private fun onReInit(event: ActionEvent) {
        // 获取对话框所在的 Window
        val ownerWindow = dialogPane.scene.window

        // 手动实现重新初始化逻辑
        try {
            val workingDir = this.settingService.workingDir
            val REG_PATH = "Software\\Uni-Colour\\JoySpaceHome"

            if (!Advapi32Util.registryKeyExists(WinReg.HKEY_CURRENT_USER, REG_PATH)) {
                Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, REG_PATH)
            }

            // The key is created first so that this value write has a key to open.
            Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, REG_PATH, "Initialized", "false")

            // 根据离线模式删除不同的文件
            val isOfflineMode = settingService.offlineMode
            if (isOfflineMode) {
                // 离线模式：调用licenseService清除许可证
                licenseService.clearLicense()
            } else {
                // 在线模式：删除私钥文件
                Files.delete(Paths.get(workingDir, "security", "priv.key"))
            }
        } catch (ex: Exception) {
            log.error("重新初始化失败：" + ex.message, ex)
        }

        // 显示提示信息
        Utils.showConfirmDialog(ownerWindow, I18nMessageUtils.getMessage("init.complete.restart"))

        // 重启软件
        this.systemService.restartApplication()
    }

    private fun onNextStep(event: ActionEvent) {
        // Consuming the event here keeps the dialog open; each branch below decides for itself
        // whether to close.
        event.consume()

        // 离线模式：手机验证流程
        val isOfflineMode = settingService.offlineMode
        // Offline with no valid licence, the click means different things depending on which box
        // is showing. A visible agreement checks the checkbox and moves to the phone form, a
        // visible phone form validates and verifies, and currentStep 2 saves settings.
        if (isOfflineMode) {
            val isLicenseValid = licenseService.isLicenseVaild()
            if (!isLicenseValid) {
                // 如果协议区域可见，第一次点击"下一步"
                if (agreementBoxWrapper.isVisible) {
                    if (!agreementCheckBox.isSelected) {
                        Utils.showErrorMessageDialog(
                            dialogPane.scene.window,
                            I18nMessageUtils.getMessage("init.error.agree.terms")
                        )
                        return
                    }
                    showPhoneVerification()
                    return
                }
                // 如果手机验证区域可见，真正执行手机验证
                else if (onOfflineBoxWrapper.isVisible) {
                    // Fields are trimmed before the checks, so ' 13800000000 ' passes
                    // isValidPhone. The checks stop at the first failure and report it in the
                    // status line, not in a dialog.
                    val phone = phoneField.text.trim()
                    val code = phoneCodeField.text.trim()
                    val userName = userNameField.text.trim()
                    val userTypeDisplayName = userTypeComboBox.value

                    if (!isValidPhone(phone)) {
                        showStatus(false, "请输入正确的手机号")
                        return
                    }
                    if (code.isEmpty()) {
                        showStatus(false, "请输入验证码")
                        return
                    }
                    if (userName.isEmpty()) {
                        showStatus(false, "请输入姓名")
                        return
                    }
                    if (userTypeDisplayName.isNullOrEmpty()) {
                        showStatus(false, "请选择用户类型")
                        return
                    }

                    // fromDisplayName maps the combo box text to an enum; its code is what
                    // verifyLogin and generateLicense receive.
                    val userTypeCode = UserTypeEnum.fromDisplayName(userTypeDisplayName).code

                    // 执行手机验证
                    verifyPhoneCode(phone, code, userName, userTypeCode)
                    return
                }
                else if(currentStep == 2) {
                    saveOfflineSettingsAndClose()
                    return
                }
            }
        }
        // Offline with a valid licence, a click at currentStep 2 saves the settings and closes the
        // window.
        if(isOfflineMode) {
            val isLicenseValid = licenseService.isLicenseVaild()
            // 已经通过验证，保存设置
            if (isLicenseValid && currentStep == 2) {
                saveOfflineSettingsAndClose()
                return
            }
        }
        if(isOfflineMode) {
            val isLicenseValid = licenseService.isLicenseVaild()
            if (isLicenseValid && currentStep == 2) {
                saveOfflineSettingsAndClose()
                return
            }
        }

        // 在线模式：原有逻辑
        val ownerWindow = dialogPane.scene.window
        val newPrintStationId = (printStationIdInputBox.content as TextField).text
        if (currentStep == 1) {
            val username = (userNameInputBox.content as TextField).text
            val password = userPasswordField.text
            // Step 1 rejects an empty username or password and a station ID that does not parse as
            // an Int, such as '12a'. getInitInfo relies on that parse having succeeded.
            val printStationId = newPrintStationId.toIntOrNull()
            if (username.isEmpty() || password.isEmpty()) {
                Utils.showErrorMessageDialog(
                    ownerWindow, I18nMessageUtils.getMessage("init.error.input.credentials")
                )
                return
            }

            if (printStationId == null) {
                Utils.showErrorMessageDialog(
                    ownerWindow, I18nMessageUtils.getMessage("init.error.input.station.id")
                )
                return
            }

            getInitInfo()
        } else if (currentStep == 2) {
            val inputOk = settingsController.checkInput()
            if (inputOk) {
                // At step 2, a PrintStationUuidChangeException from submit(true) means the ID is
                // bound to another machine. If the user confirms, submit(false) repeats the
                // request with checkUuidChange off.
                try {
                    submit(true)
                } catch (e: PrintStationUuidChangeException) {
                    val r = Utils.showConfirmDialog(
                        ownerWindow,
                        "ID为" + newPrintStationId + "的自助机已经在其他计算机上初始化，要继续吗?\n继续初始化将导致原来的计算机不能继续使用此ID登录。"
                    )
                    if (r) {
                        submit(false)
                    }
                }
            }
        }
    }

    private fun saveOfflineSettingsAndClose() {
        // A non-empty message from validateRequiredFieldsMessage aborts with an error dialog and
        // leaves the dialog open; otherwise settings are saved against this window and the window
        // is hidden.
        val errMsg = settingsController.validateRequiredFieldsMessage()
        if (errMsg.isNotEmpty()) {
            Utils.showErrorMessageDialog(dialogPane.scene.window, errMsg)
            return
        }

        // 保存设置
        val targetWindow = dialogPane.scene.window
        settingsController.saveSettings(targetWindow)
        log.info("[离线模式] 设置保存成功")
        dialogPane.scene.window.hide()
    }

    /**
     * 验证手机号和验证码
     */
    private fun verifyPhoneCode(phone: String, code: String, userName: String, userTypeCode: Int) {
        // verifyLogin runs on a new thread so the FX thread keeps drawing the progress box. The
        // result is handled in runLater, where generateLicense also runs, so licence generation
        // happens on the FX thread. The flag is cleared in the thread's finally, which can run
        // before the queued runLater block does.
        if (!isVerifyingPhone.compareAndSet(false, true)) {
            log.debug("验证手机号请求已在进行中，跳过本次请求")
            return
        }

        showProgress(true, "正在验证...")

        // 使用后台线程执行验证，避免阻塞UI线程
        Thread {
            try {
                val success = licenseService.verifyLogin(phone, code, userName, userTypeCode)

                Platform.runLater {
                    showProgress(false)
                    if (success) {
                        // 验证成功，先生成license
                        val licenseGenerated = licenseService.generateLicense(phone, userName, userTypeCode)
                        // On success the order is: licence first, then the stored user name and
                        // type, then initialized = true, and only then the settings page. A false
                        // from generateLicense leaves the phone form showing with an error.
                        if (licenseGenerated) {
                            showStatus(true, "验证成功")
                            log.info("[离线模式] 手机验证成功，显示设置界面")
                            settingService.licensedUserName = userName
                            settingService.licensedUserType = userTypeCode.toString()
                            // 验证成功后，设置初始化状态为true
                            systemService.initialized = true

                            // 显示step2设置界面
                            showOfflineSettings()
                        } else {
                            showStatus(false, "许可证生成失败")
                        }
                    } else {
                        showStatus(false, "验证码错误或已过期")
                    }
                }
            } catch (e: Exception) {
                // Exceptions from verifyLogin land here; the progress box is hidden and the
                // exception message is appended to the status text.
                log.error("验证失败", e)
                Platform.runLater {
                    showProgress(false)
                    showStatus(false, "验证失败：" + e.message)
                }
            } finally {
                isVerifyingPhone.set(false)
            }
        }.start()
    }

    /**
     * Same page switch as showStep2 but for offline use: the station ID comes from saved settings
     * rather than the input box, and initPrinterTypeInput gets no printer type. Setting
     * currentStep to 2 is what makes the next Next click call saveOfflineSettingsAndClose.
     */
    private fun showOfflineSettings() {
        // 隐藏所有容器
        onlineBoxWrapper.isVisible = false
        onlineBoxWrapper.isManaged = false
        agreementBoxWrapper.isVisible = false
        agreementBoxWrapper.isManaged = false
        onOfflineBoxWrapper.isVisible = false
        onOfflineBoxWrapper.isManaged = false

        // 显示设置界面
        step2Box.isVisible = true
        step2Box.isManaged = true


        // 获取printStationId并加载设置
        val printStationId = settingService.printStationId
        settingsController.initPrinterTypeInput()
        settingsController.loadSettings(printStationId)

        // 设置step2Box中的TabPane自适应窗口
        val tabPane = step2Box.children.first() as? TabPane
        tabPane?.apply {
            this.prefWidthProperty().bind(step2Box.widthProperty())
            this.prefHeightProperty().bind(step2Box.heightProperty())
        }

        // 获取窗口
        val window = dialogPane.scene.window as Stage

        // 获取屏幕尺寸
        val screen = Screen.getPrimary()
        val screenBounds = screen.visualBounds
        val sw2 = screenBounds.width * 0.65
        val sh2 = screenBounds.height * 0.75
        window.width = sw2
        window.height = sh2
        window.centerOnScreen()

        currentStep = 2

        // 设置按钮文本
        val btnNext = dialogPane.lookupButton(ButtonType.NEXT) as Button
        btnNext.text = I18nMessageUtils.getMessage("button.complete")

        // 隐藏重新初始化按钮
        val btnArr = dialogPane.children.filter { element ->
            element.javaClass.simpleName.indexOf("ButtonBar") > -1
        }
        if (btnArr.isNotEmpty()) {
            val aButtonBar = btnArr[0] as ButtonBar
            val aButtons = aButtonBar.buttons

            for (aButton in aButtons) {
                val btnLabel = aButton.toString()
                if (btnLabel.indexOf("重新初始化") > -1) {
                    aButton.isVisible = false
                }
            }
        }
    }

    /**
     * Registers this machine. A new key pair is generated, and only the Base64 public key goes to
     * the server, along with the credentials, station ID, uuid and checkUuid flag. The private key
     * is written to disk only after a success code. In offline mode the method returns at once
     * after clearing its flag.
     */
    private fun submit(checkUuid: Boolean) {
        if (!isSubmitting.compareAndSet(false, true)) {
            log.debug("提交初始化请求已在进行中，跳过本次请求")
            return
        }

        // 离线模式：跳过服务器登录验证
        val isOfflineMode = settingService.offlineMode
        if (isOfflineMode) {
            log.info("[离线模式] 跳过登录验证，直接进入系统")
            isSubmitting.set(false)
            return
        }

        // 生成非对称密钥对
        val keyPair = printStationService.generateKeyPair()
        val pubKeyStr = Base64.getEncoder().encodeToString(keyPair.public.encoded)
        // The station ID falls back to 0 when the box text does not parse as an Int.
        val newPrintStationId = (printStationIdInputBox.content as TextField).text.toIntOrNull() ?: 0

        val httpInput = HomeInitInput()

        httpInput.username = (userNameInputBox.content as TextField).text
        httpInput.password = userPasswordField.text
        httpInput.printStationId = newPrintStationId
        // 把公钥字符串设为参数，随请求提交给服务器。
        httpInput.publicKey = pubKeyStr
        httpInput.uuid = settingService.uuid
        httpInput.checkUuidChange = checkUuid

        try {
            val url = "${settingService.serverUrl}/homeApi/v2/printStation/initHome"

            val httpInputStr = objectMapper.writeValueAsString(httpInput)
            val result = OkHttpUtil.doPost(url, httpInputStr)

            // The response body is read as a bare status number; a body such as 'abc' makes
            // toIntOrNull return null and is treated as SERVER_ERROR.
            val statusCode = result.toIntOrNull() ?: ResultCode.SERVER_ERROR.value

            val success = (statusCode == ResultCode.SUCCESS.value)
            // Success steps, in order: priv.key and a loginSeq of 0 are written, maxTaskId.txt is
            // deleted, scheduled tasks are suspended and initialized is set, settings are saved
            // with the extra true flag, ad set records are cleared, and then the window hides.
            if (success) {
                // 把private key写到make dir -p ./security/priv.key
                savePrivateKey(keyPair)

                val taskIdFile = File(settingService.workingDir, "maxTaskId.txt")
                taskIdFile.delete()

                systemService.suspendScheduledTasks = true
                // 设置初始化完成标志
                systemService.initialized = true

                val ownerWindow = dialogPane.scene.window

                // 保存设置
                settingsController.saveSettings(ownerWindow, true)

                // 消除广告记录集合
                adSetService.clearAdSetRecords()

                // 关闭对话框（确认键的默认行为）
                dialogPane.scene.window.hide()

                log.info("home init success, printStationId: ${newPrintStationId}, uuid: ${settingService.uuid}")
            } else {
                if (statusCode == ResultCode.PRINT_STATION_UUID_CHANGED.value) {
                    isSubmitting.set(false)
                    // The flag is cleared before throwing; the catch below logs and rethrows this
                    // exception so onNextStep can ask the user, and finally clears the flag again.
                    throw PrintStationUuidChangeException()
                }
                log.info("home init failed, status code: $statusCode")
                Utils.showErrorMessageDialog(
                    dialogPane.scene.window, I18nMessageUtils.getMessage("init.error.server.error")
                )
            }
        } catch (e: Exception) {
            log.error("初始化连接失败：" + e.message, e)

            // Rethrows the UUID exception for onNextStep. Other messages are sorted by substring:
            // 'timeout' or 'Timeout' first, then 'timestamp' or 'time', otherwise a generic text
            // with the message appended. 'connect timeout' therefore gets the timeout text even
            // though it also contains 'time'.
            if (e is PrintStationUuidChangeException) {
                throw e
            } else if (e.message?.contains("timeout") == true || e.message?.contains("Timeout") == true) {
                Utils.showErrorMessageDialog(
                    dialogPane.scene.window, I18nMessageUtils.getMessage("init.error.server.timeout")
                )
            } else if (e.message?.contains("timestamp") == true || e.message?.contains("time") == true) {
                Utils.showErrorMessageDialog(
                    dialogPane.scene.window, I18nMessageUtils.getMessage("init.error.server.time")
                )
            } else {
                Utils.showErrorMessageDialog(
                    dialogPane.scene.window, I18nMessageUtils.getMessage("init.error.server.failed") + '：' + e.message
                )
            }
        } finally {
            isSubmitting.set(false)
        }
    }

    // 把私钥保存至指定文件
    private fun savePrivateKey(keyPair: KeyPair) {
        // 把私钥写入working dir
        val theWorkingDir = File(settingsController.workingDirInput)
        // The directory comes from the settings form's working directory input, not from
        // settingService. mkdirs creates missing parents and does nothing when they already exist.
        // priv.key holds the key's encoded bytes, and loginSeq.txt is reset to 0 on each
        // successful setup.
        theWorkingDir.mkdirs()
        val securityDir = File(theWorkingDir, "security")
        securityDir.mkdirs()
        log.info("登陆中")
        val keyFile = File(securityDir, "priv.key")
        keyFile.writeBytes(keyPair.private.encoded)
        log.info("keyPair.private.encoded:" + keyPair.private.encoded)
        val loginSeq = File(securityDir, "loginSeq.txt")
        loginSeq.writeText("0")
    }

    /**
     * Online counterpart of showOfflineSettings. The station ID is read from the input box (0 if
     * it does not parse), and the printer type comes from the init info stored by getInitInfo, so
     * this method must run after a successful getInitInfo.
     */
    private fun showStep2() {
        // 隐藏所有其他容器
        onlineBoxWrapper.isVisible = false
        onlineBoxWrapper.isManaged = false
        agreementBoxWrapper.isVisible = false
        agreementBoxWrapper.isManaged = false
        onOfflineBoxWrapper.isVisible = false
        onOfflineBoxWrapper.isManaged = false

        // 显示 step2Box
        step2Box.isVisible = true
        step2Box.isManaged = true

        // 获取 printStationId 并初始化设置界面
        val printStationId = (printStationIdInputBox.content as TextField).text.toIntOrNull() ?: 0
        // 在加载设置之前，初始化打印机类型输入框并传入打印机类型参数（从初始化信息中获取）
        settingsController.initPrinterTypeInput(initInfo.printerType)
        settingsController.loadSettings(printStationId)

        // 设置 TabPane 自适应窗口
        val tabPane = step2Box.children.first() as? javafx.scene.control.TabPane
        tabPane?.apply {
            this.prefWidthProperty().bind(step2Box.widthProperty())
            this.prefHeightProperty().bind(step2Box.heightProperty())
        }

        // 获取窗口并调整大小
        val window = dialogPane.scene.window as Stage

        // 获取屏幕尺寸
        val screen = Screen.getPrimary()
        val screenBounds = screen.visualBounds
        val sw2 = screenBounds.width * 0.65
        val sh2 = screenBounds.height * 0.75

        window.width = sw2
        window.height = sh2

        window.centerOnScreen()

        // At currentStep 2, the next Next click runs checkInput and then submit.
        currentStep = 2

        // 设置按钮文本
        val btnNext = dialogPane.lookupButton(ButtonType.NEXT) as Button
        btnNext.text = I18nMessageUtils.getMessage("button.complete")

        // 隐藏重新初始化按钮
        val btnArr = dialogPane.children.filter { element ->
            element.javaClass.simpleName.indexOf("ButtonBar") > -1
        }
        if (btnArr.isNotEmpty()) {
            val aButtonBar = btnArr[0] as ButtonBar
            val aButtons = aButtonBar.buttons

            for (aButton in aButtons) {
                val btnLabel = aButton.toString()
                if (btnLabel.indexOf("重新初始化") > -1) {
                    aButton.isVisible = false
                }
            }
        }
    }

    /**
     * Runs on the FX thread and blocks it until the POST returns. Credentials and station ID are
     * sent as a map, and the body is parsed with fastjson2 into HomeInitInfoDTO. Its result field
     * decides between storing the server's capabilities and showing an error.
     */
    private fun getInitInfo() {
        if (!isGettingInitInfo.compareAndSet(false, true)) {
            log.debug("获取初始化信息请求已在进行中，跳过本次请求")
            return
        }

        // toInt() throws on bad text, but onNextStep's toIntOrNull check runs first, so here the
        // text is known to parse.
        val printStationId = (printStationIdInputBox.content as TextField).text.toInt()
        val url = "${settingService.serverUrl}/homeApi/v2/printStation/getHomeInitInfo"

        // 账号和密码放在表单正文中，不进地址和日志
        log.info("Request URL: $url")

        try {
            val resultStr = OkHttpUtil.doPost(url, mapOf<String, Any>("username" to (userNameInputBox.content as TextField).text,
                "password" to userPasswordField.text, "printStationId" to printStationId))
            val initInfo = JSON.parseObject(resultStr, HomeInitInfoDTO::class.java)

            if (initInfo == null) {
                Utils.showErrorMessageDialog(
                    dialogPane.scene.window, I18nMessageUtils.getMessage("init.error.server.failed")
                )
                // This return still passes through finally, which clears the flag.
                return
            }

            val result = initInfo.result
            val success = (result == ResultCode.SUCCESS.value)

            if (success) {
                this.initInfo = initInfo

                val supportDoc = initInfo.supportDoc
                // A null supportDoc throws at !! and is reported through the catch below, while
                // null camera values fall back to false and 2592 by 1944.
                settingService.supportPrintDoc = supportDoc!!

                // 设置拍照相关参数
                settingService.supportCamera = initInfo.supportCamera ?: false
                settingService.cameraShotImageWidth = initInfo.cameraShotImageWidth ?: 2592
                settingService.cameraShotImageHeight = initInfo.cameraShotImageHeight ?: 1944
                // 设置打印机类型
                settingService.printerType = initInfo.printerType

                showStep2()
            } else {
                if (result == ResultCode.MANAGER_NOT_LOG_IN.value) {
                    Utils.showErrorMessageDialog(
                        dialogPane.scene.window,
                        I18nMessageUtils.getMessage("init.error.credentials.wrong")
                    )
                } else {
                    val ownerWindow = dialogPane.scene.window
                    // 使用枚举类来获取错误信息描述
                    val desc = ResultCode.values().find { it.value == initInfo.result }?.desc ?: ""
                    Utils.showErrorMessageDialog(
                        ownerWindow, desc
                    )
                }
            }
        } catch (e: Exception) {
            log.error("获取初始化信息失败：" + e.message, e)
            if (e.message?.contains("timeout") == true || e.message?.contains("Timeout") == true) {
                Utils.showErrorMessageDialog(
                    dialogPane.scene.window, I18nMessageUtils.getMessage("init.error.server.timeout")
                )
            } else if (e.message?.contains("timestamp") == true || e.message?.contains("time") == true) {
                Utils.showErrorMessageDialog(
                    dialogPane.scene.window, I18nMessageUtils.getMessage("init.error.server.time")
                )
            } else {
                Utils.showErrorMessageDialog(
                    dialogPane.scene.window,
                    I18nMessageUtils.getMessage("init.error.server.failed") + '：' + e.message
                )
            }
        } finally {
            isGettingInitInfo.set(false)
        }
    }

    /**
     * 获取验证码按钮点击事件
     */
    @FXML
    fun onGetCodeClick() {
        // Phone, name and user type are all checked before sending, though only the phone is
        // passed to sendSmsCode. Each failed check clears isSendingCode itself, because the
        // finally below belongs to the background thread.
        if (!isSendingCode.compareAndSet(false, true)) {
            log.debug("发送验证码请求已在进行中，跳过本次请求")
            return
        }

        val phone = phoneField.text.trim()
        val userName = userNameField.text.trim()
        val userTypeDisplayName = userTypeComboBox.value

        // 验证手机号
        if (!isValidPhone(phone)) {
            showStatus(false, "请输入正确的手机号")
            isSendingCode.set(false)
            return
        }

        // 验证姓名
        if (userName.isEmpty()) {
            showStatus(false, "请输入姓名")
            isSendingCode.set(false)
            return
        }

        // 验证用户类型
        if (userTypeDisplayName.isNullOrEmpty()) {
            showStatus(false, "请选择用户类型")
            isSendingCode.set(false)
            return
        }

        // 发送验证码
        showProgress(true, "正在发送验证码...")

        // 使用后台线程执行网络请求，避免阻塞UI线程
        Thread {
            try {
                // sendSmsCode runs off the FX thread; the countdown starts only on success, so a
                // failed send leaves the button enabled.
                val success = licenseService.sendSmsCode(phone)
                Platform.runLater {
                    showProgress(false)
                    if (success) {
                        showStatus(true, "验证码已发送")
                        // 开始倒计时
                        startCountdown()
                    } else {
                        showStatus(false, "验证码发送失败，请检查网络连接")
                    }
                }
            } catch (e: Exception) {
                log.error("发送验证码失败", e)
                Platform.runLater {
                    showProgress(false)
                    showStatus(false, "发送失败：" + e.message)
                }
            } finally {
                isSendingCode.set(false)
            }
        }.start()
    }

    /**
     * 开始180秒倒计时
     */
    private fun startCountdown() {
        // The button is disabled for 180 seconds. The thread posts '180s', sleeps, decrements, and
        // so on down to '1s', then restores the label, enables the button and removes the
        // countdown-btn style.
        countdown = 180
        getCodeButton.isDisable = true

        // 设置按钮样式为倒计时状态
        getCodeButton.styleClass.add("countdown-btn")

        countdownThread = Thread {
            try {
                while (countdown > 0 && !Thread.currentThread().isInterrupted) {
                    // The value is copied before runLater because the lambda runs later on the FX
                    // thread, by which time countdown may already be lower.
                    val currentCountdown = countdown
                    Platform.runLater {
                        getCodeButton.text = "${currentCountdown}s"
                    }
                    Thread.sleep(1000)
                    countdown--
                }

                Platform.runLater {
                    getCodeButton.text = I18nMessageUtils.getMessage("button.get.code")
                    getCodeButton.isDisable = false
                    // 移除倒计时样式类
                    getCodeButton.styleClass.remove("countdown-btn")
                }
            } catch (e: InterruptedException) {
                // On interruption the interrupt flag is restored and the thread exits without
                // posting the restore block, so the button keeps its countdown text and stays
                // disabled.
                Thread.currentThread().interrupt()
            }
        }.apply {
            // As a daemon, a running countdown does not keep the JVM alive.
            isDaemon = true
            start()
        }
    }

    /**
     * 验证手机号格式
     */
    private fun isValidPhone(phone: String): Boolean {
        // Accepts exactly 11 digits: a 1, then a digit from 3 to 9, then nine more digits.
        // '13800000000' matches, but '12800000000' and any 10-digit number do not.
        return phone.matches(Regex("^1[3-9]\\d{9}$"))
    }

    /**
     * 显示/隐藏进度提示
     */
    private fun showProgress(show: Boolean, message: String = "") {
        // An empty message leaves the previous label text in place, so showProgress(false) hides
        // the box without clearing it.
        progressBox.isVisible = show
        progressBox.isManaged = show
        if (message.isNotEmpty()) {
            progressLabel.text = message
        }
    }

    /**
     * 显示/隐藏状态提示
     */
    private fun showStatus(success: Boolean, message: String) {
        // The box is shown on every call, and styleClass.setAll replaces both classes each time,
        // so switching from error to success does not leave error-label behind.
        statusBox.isVisible = true
        statusBox.isManaged = true
        statusLabel.text = message

        if (success) {
            statusIcon.text = "✅"
            statusLabel.styleClass.setAll("hint-label", "success-label")
        } else {
            statusIcon.text = "❌"
            statusLabel.styleClass.setAll("hint-label", "error-label")
        }
    }

    /**
     * 隐藏状态提示
     */
    private fun hideStatus() {
        statusBox.isVisible = false
        statusBox.isManaged = false
    }

    /**
     * 打开透明区域检测工具窗口
     */
    @FXML
    fun onOpenTransparentDetectTest(event: ActionEvent) {
        // Opens a separate non-modal, full-screen window from /fxml/TransparentDetect.fxml, owned
        // by the clicked button's window. Any failure, including an event source that is not a
        // Button, is logged and shown in an error dialog with no owner.
        try {
            // 加载 FXML
            val result = FXMLHelper.loadFXML(
                TransparentDetectController::class.java,
                "/fxml/TransparentDetect.fxml"
            )

            val root = result.node as Parent
            @Suppress("UNUSED_VARIABLE")
            val controller = result.controller as TransparentDetectController

            // 创建新窗口
            val stage = Stage().apply {
                title = "PNG透明区域检测工具"
                scene = javafx.scene.Scene(root)
                initModality(javafx.stage.Modality.NONE)
                isResizable = true
                minWidth = 600.0
                minHeight = 500.0
                isFullScreen = true
                initOwner((event.source as Button).scene.window)
            }

            stage.show()
            log.info("透明区域检测工具窗口已打开")

        } catch (e: Exception) {
            log.error("打开透明区域检测工具窗口失败", e)
            Utils.showErrorMessageDialog(null, "打开窗口失败: ${e.message}")
        }
    }

}

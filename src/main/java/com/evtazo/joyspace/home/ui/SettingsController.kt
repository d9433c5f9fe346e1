/*
 * Backs the JavaFX settings screen: loadSettings copies values from SettingService into the
 * FXML-injected controls, and saveSettings writes them back, then restarts, resets the session,
 * publishes events or starts online reporting depending on what changed. initialize runs first and
 * wires password visibility, the offline-mode checkbox, tab removal by mode, and the ICC and
 * camera listeners. initPrinterTypeInput fills the printer combo boxes, and loadSettings selects a
 * saved printer only if it is already among those items. ICC choices use two marker items,
 * "<NO_ICC>" and "<DEFAULT>", which map to stored types, while real files are listed by absolute
 * path from the working directory's icc folder. In offline mode a template gallery is built from
 * PNG files under Templates/selfieLocal/templatePhoto, and the companion object builds the styled
 * dialogs used for prompts during saving.
 */
package com.evtazo.joyspace.home.ui

import cn.hutool.core.util.NumberUtil
import cn.hutool.extra.qrcode.QrCodeUtil

import com.sun.jna.platform.win32.WinspoolUtil
import com.evtazo.joyspace.home.component.InputBox
import com.evtazo.joyspace.home.event.DeleteMessageEvent
import com.evtazo.joyspace.home.event.ForceUpdateAdSetEvent
import com.evtazo.joyspace.home.scheme.CustomFontManager
import com.evtazo.joyspace.home.security.EncryptedStrings
import com.evtazo.joyspace.home.service.Canon4180PrintCtrlService
import com.evtazo.joyspace.home.service.PrintStationService
import com.evtazo.joyspace.home.service.SettingService
import com.evtazo.joyspace.home.service.SystemService
import com.evtazo.joyspace.home.service.camera.JoySpaceCameraService
import com.evtazo.joyspace.home.task.ScheduledTasks
import com.evtazo.joyspace.home.util.FXMLHelper
import com.evtazo.joyspace.home.util.I18nMessageUtils
import com.evtazo.joyspace.home.util.Utils

import java.io.File
import java.util.Locale
import java.util.Optional

import javafx.application.Platform
import javafx.collections.FXCollections
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.Dialog
import javafx.scene.control.Label
import javafx.scene.control.PasswordField
import javafx.scene.control.ScrollPane
import javafx.scene.control.Tab
import javafx.scene.control.TextField
import javafx.scene.control.ToggleButton
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.input.MouseEvent
import javafx.scene.layout.FlowPane
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import javafx.scene.text.Font
import javafx.scene.text.FontWeight
import javafx.stage.DirectoryChooser
import javafx.stage.FileChooser
import javafx.stage.Modality
import javafx.stage.Screen
import javafx.stage.Stage
import javafx.stage.StageStyle
import javafx.stage.Window

import kotlin.system.exitProcess

import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.ApplicationEventPublisher
import org.springframework.stereotype.Component

@Component
class SettingsController {
    @FXML
    private lateinit var serverUrlInputBox: InputBox<TextField>

    @FXML
    private lateinit var workingDirInputBox: InputBox<TextField>

    @FXML
    private lateinit var allRefineInputBox: InputBox<CheckBox>

    @FXML
    private lateinit var refinedImgDirInputBox: InputBox<TextField>

    @FXML
    private lateinit var refinedImgMsgInputBox: InputBox<TextField>

    @FXML
    private lateinit var customizedProductTab: Tab

    @FXML
    private lateinit var customizedProductDirInputBox: InputBox<TextField>

    @FXML
    private lateinit var customizedProductMsgInputBox: InputBox<TextField>

    @FXML
    private lateinit var printerInputBox: InputBox<ComboBox<String>>

    @FXML
    private lateinit var disablePrinterOfflineCheckBox: CheckBox

    @FXML
    private lateinit var disableMediaCounterShowCheckBox: CheckBox

    @FXML
    private lateinit var printerInputBoxDoc: InputBox<ComboBox<String>>

    @FXML
    private lateinit var startXInputBox: InputBox<TextField>

    @FXML
    private lateinit var startYInputBox: InputBox<TextField>

    @FXML
    private lateinit var resetStartXY: Button

    @FXML
    private lateinit var docPrinterOffsetBox: HBox

    @FXML
    private lateinit var iccFileInputBox: InputBox<ComboBox<String>>

    @FXML
    private lateinit var imageOptimizeInputBox: InputBox<ComboBox<String>>

    @FXML
    private lateinit var colorInputBox: InputBox<ComboBox<String>>

    @FXML
    private lateinit var printStationIdInputBox: InputBox<TextField>

    /**
     * Typed as Node because the press and release handlers swap its content between passwordField
     * and passwordDisplayField.
     */
    @FXML
    private lateinit var printStationPasswordInputBox: InputBox<Node>

    @FXML
    private lateinit var qrCodeInputBox: InputBox<ComboBox<String>>

    @FXML
    private lateinit var blackAndWhiteInputBox: InputBox<ComboBox<String>>

    @FXML
    private lateinit var maxDealPrintOrderQuantityBox: InputBox<ComboBox<String>>

    @FXML
    private lateinit var displayConsumablesInformationBox: InputBox<ComboBox<String>>

    @FXML
    private lateinit var takePhotoToolBox: InputBox<ComboBox<String>>

    @FXML
    private lateinit var canonCameraTipLabel: Label

    @FXML
    private lateinit var isHalfBox: InputBox<ComboBox<String>>

    @FXML
    private lateinit var cameraListBox: InputBox<ComboBox<String>>

    @FXML
    private lateinit var takePhotoDelayInputBox: InputBox<TextField>

    @FXML
    private lateinit var cameraOrientationBox: InputBox<ComboBox<String>>

    @FXML
    private lateinit var autoDelOrderAfterPrintBox: InputBox<CheckBox>

    @FXML
    private lateinit var autoMini: InputBox<CheckBox>

    /**
     * On save, the control ids of the checked multiScreen boxes are joined into
     * settingService.multiScreen; on load, the stored string is searched for "1", "2" and "3" to
     * decide which boxes to check.
     */
    @FXML
    private lateinit var multiScreenOne: InputBox<CheckBox>

    @FXML
    private lateinit var multiScreenTwo: InputBox<CheckBox>

    @FXML
    private lateinit var multiScreenThree: InputBox<CheckBox>

    @FXML
    private lateinit var basicSettings2Tab: Tab

    @FXML
    private lateinit var refinedImgTab: Tab

    @FXML
    private lateinit var hotFolderTab: Tab

    /**
     * Receives the selected printer name and the saveHotFolders call, both only while
     * systemService.initialized is true.
     */
    @FXML
    private lateinit var hotFolderController: HotFolderController

    lateinit var isOnlineTab: Tab

    @FXML
    private lateinit var transparentDetectTab: Tab

    @FXML
    private lateinit var templateScrollPane: ScrollPane

    @FXML
    private lateinit var templateFlowPane: FlowPane

    @FXML
    private lateinit var templateStatusLabel: Label

    @FXML
    private lateinit var beautyFilterTab: Tab

    @FXML
    private lateinit var imageMarginTab: Tab

    @FXML
    private lateinit var passwordDisplayField: TextField

    @FXML
    private lateinit var passwordField: PasswordField

    @FXML
    private lateinit var togglePasswordVisibleButton: ToggleButton

    @FXML
    private lateinit var offlineModeCheckBox: CheckBox

    @FXML
    private lateinit var feedbackQrCodeImageView: ImageView

    @FXML
    private lateinit var aboutTab: Tab

    @FXML
    private lateinit var aboutLogoImageView: ImageView

    @FXML
    private lateinit var aboutVersionLabel: Label

    @Autowired
    lateinit var systemService: SystemService

    @Autowired
    lateinit var settingService: SettingService

    @Autowired
    lateinit var printStationService: PrintStationService

    @Autowired
    lateinit var eventPublisher: ApplicationEventPublisher

    @Autowired
    lateinit var scheduledTasks: ScheduledTasks

    @Autowired
    lateinit var canon4180PrintCtrlService: Canon4180PrintCtrlService

    @Autowired
    lateinit var joySpaceCameraService: JoySpaceCameraService

    /**
     * Set by initPrinterTypeInput to "Any", "EPSON" or a driver name; the printer filter there
     * branches on this value.
     */
    private var currentPrinterType: String? = null

    /**
     * Reads the text field as typed, which can differ from settingService.workingDir until
     * saveSettings runs; onIccFile uses it to decide where chosen ICC files are copied.
     */
    val workingDirInput: String get() = workingDirInputBox.content.text

    /**
     * Makes the working-directory box's suffix control visible and gives it layout space again;
     * the !! throws if the box was built without a suffix.
     */
    fun enableWorkingDirEdit() {
        workingDirInputBox.suffix!!.isVisible = true
        workingDirInputBox.suffix!!.isManaged = true
    }

    /**
     * Called by the FXML loader once the controls are injected; it sets up bindings, listeners and
     * converters, and removes tabs according to the offline mode stored at this moment.
     */
    @FXML
    fun initialize() {
        // 密码显示切换功能
        passwordField.visibleProperty().bind(togglePasswordVisibleButton.selectedProperty().not())
        // The toggle decides which of the two password fields is visible and takes layout space,
        // so only one shows at a time; the bidirectional text binding keeps both holding the same
        // text, which lets saveSettings read passwordField alone.
        passwordField.managedProperty().bind(togglePasswordVisibleButton.selectedProperty().not())
        passwordDisplayField.visibleProperty().bind(togglePasswordVisibleButton.selectedProperty())
        passwordDisplayField.managedProperty().bind(togglePasswordVisibleButton.selectedProperty())
        passwordDisplayField.textProperty().bindBidirectional(passwordField.textProperty())

        // 初始化离线模式复选框
        offlineModeCheckBox.isSelected = settingService.offlineMode
        // The listener writes offline mode to settingService as soon as the box is toggled,
        // without waiting for saveSettings, while the tab removals below keep the mode as it was
        // when initialize ran.
        offlineModeCheckBox.selectedProperty().addListener { _, _, newValue ->
            settingService.offlineMode = newValue
            log.info("离线模式已${if (newValue) "启用" else "禁用"}")
        }

        // 离线模式下隐藏相关Tab
        if (settingService.offlineMode) {
            // 隐藏：基础设置2、悦印美颜工具、精修图片、热目录
            basicSettings2Tab.tabPane.tabs.remove(basicSettings2Tab)
            // Tabs are detached from their TabPane, so each must still be attached here or tabPane
            // is null; beautyFilterTab is removed in both branches.
            beautyFilterTab.tabPane.tabs.remove(beautyFilterTab)
            refinedImgTab.tabPane.tabs.remove(refinedImgTab)
            hotFolderTab.tabPane.tabs.remove(hotFolderTab)
            log.debug("[离线模式] 已隐藏基础设置2、悦印美颜工具、精修图片、热目录Tab")
            
            // 离线模式下加载模板列表
            loadTemplateList()
        } else {
            // 在线模式下隐藏：悦印模板工具、悦印美颜工具、悦印图片边距调整
            transparentDetectTab.tabPane.tabs.remove(transparentDetectTab)
            beautyFilterTab.tabPane.tabs.remove(beautyFilterTab)
            imageMarginTab.tabPane.tabs.remove(imageMarginTab)
            log.debug("[在线模式] 已隐藏悦印模板工具、悦印美颜工具、悦印图片边距调整Tab")
        }

        // 生成意见反馈二维码
        generateFeedbackQrCode()
        
        // 初始化关于信息
        initAboutInfo()

        iccFileInputBox.content.converter = IccFileConverter()
        // These two literal strings are the only items; the listener below and loadSettings
        // compare the value with the first one, 佳能相机, to choose which camera controls to show.
        takePhotoToolBox.content.run {
            items = FXCollections.observableArrayList<String>("佳能相机", "摄像头")
        }
        qrCodeInputBox.content.converter = QrCodeConverter()
        blackAndWhiteInputBox.content.converter = BlackAndWhiteConverter()
        displayConsumablesInformationBox.content.converter = DisplayConsumablesConverter()
        takePhotoToolBox.content.converter = TakePhotoToolConverter()
        isHalfBox.content.converter = IsHalfConverter()

        // 监听拍照工具切换事件，控制相机列表和相关控件的显示
        takePhotoToolBox.content.valueProperty().addListener { _, _, _ ->
            val selectedCameraType = takePhotoToolBox.content.value
            // For 佳能相机 the tip label and orientation box show and the camera list hides; any other
            // value reverses this. A change listener does not fire when the value stays the same,
            // so loadSettings repeats this toggling itself.
            val isCanonCamera = selectedCameraType == "佳能相机"
            
            // 相机列表：选摄像头时显示，选佳能时隐藏
            cameraListBox.isVisible = !isCanonCamera
            cameraListBox.isManaged = !isCanonCamera
            
            // 佳能相机提示：选佳能时显示，选摄像头时隐藏
            canonCameraTipLabel.isVisible = isCanonCamera
            canonCameraTipLabel.isManaged = isCanonCamera
            
            // 相机横装/竖装：选择佳能相机时显示，摄像头时隐藏
            cameraOrientationBox.isVisible = isCanonCamera
            cameraOrientationBox.isManaged = isCanonCamera
        }

        // The camera list is read once here; loadSettings later sets the saved camera name as the
        // value, even if that name is not among these items.
        cameraListBox.content.items = FXCollections.observableArrayList(joySpaceCameraService.getCameraList())
        imageOptimizeInputBox.content.converter = ImageOptimizeConverter()
        colorInputBox.content.converter = ColorConverter()

        // 初始化ICC文件下拉框
        initIccFileList()

        // 添加打印机选择变更监听器，实现自适应窗口大小
        printerInputBox.content.setOnAction {
            // 当选择打印机时，重新调整窗口大小以适应内容
            val window = printerInputBox.scene?.window
            // Choosing a printer resizes the window to the scene's preferred size, passes the
            // printer to the hot folder controller once the system is initialized, and then resets
            // the ICC choice to that printer's default, replacing any ICC file chosen earlier.
            window?.sizeToScene()
            if (systemService.initialized) {
                hotFolderController.setPrinterName(printerInputBox.content.value)
            }
            // 更新ICC选项
            updateIccFileOptionByPrinter(printerInputBox.content.value)
        }

        // 添加ICC文件选择变更监听器
        iccFileInputBox.content.setOnAction {
            // 当选择ICC文件时，重新调整窗口大小以适应内容
            val window = iccFileInputBox.scene?.window
            window?.sizeToScene()
        }
    }

    /**
     * Picks the ICC marker from the printer name by case-insensitive substring match against the
     * keyword list: "Studio-u826" contains U826 and gets "<DEFAULT>", while "Office Laser" matches
     * none and gets "<NO_ICC>". A null or blank name returns early and leaves the current
     * selection.
     */
    private fun updateIccFileOptionByPrinter(printerName: String?) {
        if (printerName.isNullOrBlank()) return
        // 定义支持默认ICC的打印机型号关键字
        val supportedPrinterKeywords = listOf("C617", "CY", "CX02", "CX02S", "CX02W", "CZ", "U826")
        val iccFileComboBox = iccFileInputBox.content

        // 忽略大小写判断打印机名是否包含任一关键字
        val isSupported = supportedPrinterKeywords.any { keyword ->
            printerName.contains(keyword, ignoreCase = true)
        }

        if (isSupported) {
            // 支持默认ICC，设置为默认选项
            iccFileComboBox.value = "<DEFAULT>"
            log.info("打印机 $printerName 支持默认ICC，已自动设置为 <DEFAULT>")
        } else {
            // 不支持默认ICC，设置为不采用ICC
            iccFileComboBox.value = "<NO_ICC>"
            log.info("打印机 $printerName 不支持默认ICC，已设置为 <NO_ICC>")
        }
    }

    /**
     * Without an argument it uses the saved working directory. The items are rebuilt as the two
     * markers followed by the absolute paths of .icc and .icm files, with case ignored, and the
     * old selection is not kept, so callers reselect with selectIccFileInComboBox. If listFiles
     * returns null, only the markers remain.
     */
    private fun initIccFileList(workingDir: String? = null) {
        val workingDirPath = workingDir ?: systemService.settingService.workingDir
        val iccDir = File(workingDirPath, "icc")
        if (!iccDir.exists()) {
            iccDir.mkdirs()
        }
        val iccFileComboBox = iccFileInputBox.content
        iccFileComboBox.items.setAll("<NO_ICC>", "<DEFAULT>")
        val files = iccDir.listFiles { file -> file.isFile && (file.name.lowercase(Locale.getDefault()).endsWith(".icc") || file.name.lowercase(Locale.getDefault()).endsWith(".icm")) }
        if (files != null) {
            iccFileComboBox.items.addAll(files.map { it.absolutePath })
        }
    }

    @FXML
    fun onChooseWorkingDir(event: ActionEvent) {
        // Only the text field changes here; nothing is persisted until saveSettings. The current
        // ICC value is captured before the list is rebuilt for the new folder, then matched again
        // by file name.
        val btn = event.source as Button

        val chooser = DirectoryChooser()
        val dir: File? = chooser.showDialog(btn.scene.window)
        if (dir != null) {
            val newWorkingDirPath = dir.absolutePath
            workingDirInputBox.content.text = newWorkingDirPath

            // 更新ICC文件列表到新的工作目录
            val oldIcc = iccFileInputBox.content.value
            initIccFileList(newWorkingDirPath)
            selectIccFileInComboBox(oldIcc)
        }
    }

    @FXML
    fun onChooseRefinedImgDir(event: ActionEvent) {
        // Fills the refined-image text field from the chosen folder; cancelling the chooser leaves
        // the field as it was.
        val btn = event.source as Button

        val chooser = DirectoryChooser()
        val dir: File? = chooser.showDialog(btn.scene.window)
        if (dir != null) {
            val newRefinedImgDir = dir.absolutePath
            refinedImgDirInputBox.content.text = newRefinedImgDir
        }
    }

    @FXML
    fun onChooseCustomizedProductDir(event: ActionEvent) {
        // Fills the customized-product text field from the chosen folder; cancelling the chooser
        // leaves the field as it was.
        val btn = event.source as Button

        val chooser = DirectoryChooser()
        val dir: File? = chooser.showDialog(btn.scene.window)
        if (dir != null) {
            val customizedProductDir = dir.absolutePath
            customizedProductDirInputBox.content.text = customizedProductDir
        }
    }

    /**
     * Uses an exact match first, then the first item ending in a separator plus the same file
     * name, and otherwise "<NO_ICC>". For example, a saved "D:\old\icc\a.icc" selects
     * "E:\w\icc\a.icc" once the list comes from E:\w.
     */
    private fun selectIccFileInComboBox(iccFilePath: String) {
        val iccFileComboBox = iccFileInputBox.content
        if (!iccFileComboBox.items.contains(iccFilePath)) {
            val t = iccFilePath.lastIndexOfAny(charArrayOf('\\', '/'))
            val iccFileName = if (t == -1) iccFilePath else iccFilePath.substring(t + 1)
            iccFileComboBox.items.firstOrNull { it.endsWith("/$iccFileName") || it.endsWith("\\$iccFileName") }?.let {
                iccFileComboBox.value = it
                return
            }
            iccFileComboBox.value = "<NO_ICC>"
        } else {
            iccFileComboBox.value = iccFilePath
        }
    }

    /**
     * Copies every stored setting into the controls. A positive printStationId argument replaces
     * the stored id in the id field, and the method also writes takePhotoTool and, when the mode
     * is empty, colorMode back into settingService.
     */
    fun loadSettings(printStationId: Int = 0) {
        serverUrlInputBox.content.text = settingService.serverUrl
        workingDirInputBox.content.text = settingService.workingDir
        allRefineInputBox.content.isSelected = settingService.allRefine
        refinedImgDirInputBox.content.text = settingService.refinedImgDir
        refinedImgMsgInputBox.content.text = settingService.refinedImgMessage
        customizedProductDirInputBox.content.text = settingService.customizedProductDir
        customizedProductMsgInputBox.content.text = settingService.customizedProductMessage
        // A saved printer that is not among the items becomes "", which validateRequiredFields and
        // checkInput then treat as no printer selected.
        if (printerInputBox.content.items.contains(settingService.printerName)) {
            printerInputBox.content.value = settingService.printerName
        } else {
            printerInputBox.content.value = ""
        }
        updateIccFileOptionByPrinter(printerInputBox.content.value)

        // 根据离线模式控制打印双拼相关控件显示
        val isOffline = settingService.offlineMode
        // In offline mode the second-printer controls are hidden and their values are not loaded,
        // so saveSettings later writes whatever those controls already hold.
        if (isOffline) {
            printerInputBoxDoc.isVisible = false
            printerInputBoxDoc.isManaged = false
            docPrinterOffsetBox.isVisible = false
            docPrinterOffsetBox.isManaged = false
        } else {
            printerInputBoxDoc.isVisible = true
            printerInputBoxDoc.isManaged = true
            docPrinterOffsetBox.isVisible = true
            docPrinterOffsetBox.isManaged = true

            // 仅在在线模式下加载打印双拼相关设置
            if (printerInputBoxDoc.content.items.contains(settingService.printerNameDoc)) {
                printerInputBoxDoc.content.value = settingService.printerNameDoc
            } else {
                printerInputBoxDoc.content.value = ""
            }

            // 加载双拼打印偏移量设置
            val printDocOffsetStartX = settingService.printDocOffsetStartX
            // A blank stored offset shows as "0"; otherwise the trimmed stored text is shown.
            if (printDocOffsetStartX.isNullOrBlank()) {
                startXInputBox.content.text = "0"
            } else {
                startXInputBox.content.text = settingService.printDocOffsetStartX.trim()
            }
            val printDocOffsetStartY = settingService.printDocOffsetStartY
            if (printDocOffsetStartY.isNullOrBlank()) {
                startYInputBox.content.text = "0"
            } else {
                startYInputBox.content.text = settingService.printDocOffsetStartY.trim()
            }
        }

        // The list is rebuilt before the stored type is mapped back to a marker; a USER path that
        // is missing falls back by file name or to "<NO_ICC>".
        initIccFileList(settingService.workingDir)
        val iccFileType = settingService.iccFileType
        val iccFilePath = when (iccFileType) {
            "NO_ICC" -> "<NO_ICC>"
            "DEFAULT" -> "<DEFAULT>"
            else -> settingService.iccFilePath
        }
        selectIccFileInComboBox(iccFilePath)
        disablePrinterOfflineCheckBox.isSelected = settingService.disablePrinterOfflineCheck
        disableMediaCounterShowCheckBox.isSelected = settingService.disableMediaCounterShow
        // The argument takes precedence when it is above zero, so loadSettings(42) shows "42";
        // otherwise a stored id of zero or less shows an empty field.
        printStationIdInputBox.content.text = if (printStationId > 0) {
            printStationId.toString()
        } else {
            if (settingService.printStationId <= 0) "" else settingService.printStationId.toString()
        }

        val takePhotoDelay = settingService.takePhotoDelay
        // A positive delay shows as it is, while zero or a negative value, such as -3, shows "5".
        takePhotoDelayInputBox.content.text =
            if (takePhotoDelay > 0) takePhotoDelay.toString() else if (takePhotoDelay <= 5) "5" else takePhotoDelay.toString()

        // 加载相机横装/竖装设置
        cameraOrientationBox.content.value = settingService.cameraOrientation

        // 加载相机列表并设置选中项
        cameraListBox.content.value = settingService.joyspaceCameraName

        passwordField.text = settingService.printStationPassword

        qrCodeInputBox.content.value = settingService.showQrCode
        blackAndWhiteInputBox.content.value = settingService.blackAndWhite
        maxDealPrintOrderQuantityBox.content.value = settingService.maxDealPrintOrderQuantity.toString()
        displayConsumablesInformationBox.content.value = settingService.displayConsumablesInformation.toString()
        takePhotoToolBox.content.value = settingService.cameraType
        
        // 根据保存的拍照工具设置初始显示状态
        val isCanonCamera = settingService.cameraType == "佳能相机"
        cameraListBox.isVisible = !isCanonCamera
        cameraListBox.isManaged = !isCanonCamera
        canonCameraTipLabel.isVisible = isCanonCamera
        canonCameraTipLabel.isManaged = isCanonCamera
        cameraOrientationBox.isVisible = isCanonCamera
        cameraOrientationBox.isManaged = isCanonCamera
        settingService.takePhotoTool = isCanonCamera
        
        // The stored boolean is shown as the strings "Yes" and "No".
        isHalfBox.content.value = if (settingService.isHalf) "Yes" else "No"
        autoDelOrderAfterPrintBox.content.isSelected = settingService.autoDelOrderAfterPrint
        autoMini.content.isSelected = settingService.autoMini
        // These checks only turn boxes on; a stored "13" checks boxes one and three, and a box
        // that is already checked stays checked even if its digit is missing.
        if (settingService.multiScreen.contains("1")) {
            multiScreenOne.content.isSelected = true
        }
        if (settingService.multiScreen.contains("2")) {
            multiScreenTwo.content.isSelected = true
        }
        if (settingService.multiScreen.contains("3")) {
            multiScreenThree.content.isSelected = true
        }
        imageOptimizeInputBox.content.value = settingService.imageOptimizeMode
        // An empty colour mode is replaced with VIVID in the service as well as in the combo box.
        if (settingService.colorMode.isNullOrEmpty()) {
            settingService.colorMode = "VIVID"
        }
        colorInputBox.content.value = settingService.colorMode

        // When the system is not initialized the hot folder tab is detached; the ?. calls allow
        // for a tab that an earlier call already removed.
        if (systemService.initialized) {
            hotFolderController.setPrinterName(settingService.printerName)
        } else {
            // 未初始化时移除热目录选项卡
            hotFolderTab.tabPane?.tabs?.remove(hotFolderTab)
        }

        // The customized-product tab stays only when this environment variable is exactly "true".
        if (System.getenv("JOYSPACE_HOME_CUSTOM_PRODUCT_SETTING") != "true") {
            customizedProductTab.tabPane?.tabs?.remove(customizedProductTab)
        }

        // 隐藏在线模式控制区
        isOnlineTab.tabPane?.tabs?.remove(isOnlineTab)
    }

    /**
     * For the main printer and then the second printer, each non-blank name is looked up in the
     * Windows spooler through getPrinterInfo2; if the driver name in upper case contains "CANON",
     * canon4180PrintCtrlService.setPrintCtrlOff gets the spooler's printer name.
     */
    fun printCtrlCanonOff() {
        settingService.printerName.trim().let { doc ->
            if (doc != "" && settingService.printerName != null) {
                WinspoolUtil.getPrinterInfo2(settingService.printerName).let {
                    val s = it.pDriverName.uppercase()

                    when {
                        s.contains("CANON") -> canon4180PrintCtrlService.setPrintCtrlOff(it.pPrinterName)
                        else -> {}
                    }
                }
            }
        }

        settingService.printerNameDoc.trim().let { doc ->
            if (doc != "" && settingService.printerNameDoc != null) {
                WinspoolUtil.getPrinterInfo2(settingService.printerNameDoc).let {
                    val s = it.pDriverName.uppercase()

                    when {
                        s.contains("CANON") -> canon4180PrintCtrlService.setPrintCtrlOff(it.pPrinterName)
                        else -> {}
                    }
                }
            }
        }
    }

    /**
     * Old values are captured first because the fields below overwrite settingService and later
     * branches compare against them. owner is the parent for every dialog raised here, and
     * forceRestart makes the method take the restart path even when the working directory is
     * unchanged.
     */
    fun saveSettings(owner: Window, forceRestart: Boolean = false) {
        val oldWorkingDir = settingService.workingDir
        val oldId = settingService.printStationId
        val oldPassword = settingService.printStationPassword
        val oldDisableMediaCounterShow = settingService.disableMediaCounterShow
        // Worked out before the checkbox value is written to the service, so it reflects the
        // user's edit.
        val mediaCounterSettingChanged = oldDisableMediaCounterShow != disableMediaCounterShowCheckBox.isSelected

        settingService.serverUrl = serverUrlInputBox.content.text ?: ""
        settingService.workingDir = workingDirInputBox.content.text ?: ""
        settingService.allRefine = allRefineInputBox.content.isSelected
        settingService.refinedImgDir = refinedImgDirInputBox.content.text ?: ""
        settingService.refinedImgMessage = refinedImgMsgInputBox.content.text ?: ""
        settingService.customizedProductDir = customizedProductDirInputBox.content.text ?: ""
        settingService.customizedProductMessage = customizedProductMsgInputBox.content.text ?: ""
        settingService.printerName = printerInputBox.content.value ?: ""
        settingService.printerNameDoc = printerInputBoxDoc.content.value ?: ""
        
        // 保存双拼打印偏移量设置
        startXInputBox.content.text?.trim().let {
            if (it.isNullOrBlank()) settingService.printDocOffsetStartX = "-20"
            else settingService.printDocOffsetStartX = it
        }
        startYInputBox.content.text?.trim().let {
            if (it.isNullOrBlank()) settingService.printDocOffsetStartY = "-70"
            else settingService.printDocOffsetStartY = it
        }
        settingService.disablePrinterOfflineCheck = disablePrinterOfflineCheckBox.isSelected
        settingService.disableMediaCounterShow = disableMediaCounterShowCheckBox.isSelected
        // The markers map to the types NO_ICC and DEFAULT with an empty path; any other value,
        // including a null selection, becomes USER with that value, or "", as the path.
        iccFileInputBox.content.value.let {
            val newIccFileType = when (it) {
                "<NO_ICC>" -> "NO_ICC"
                "<DEFAULT>" -> "DEFAULT"
                else -> "USER"
            }
            settingService.iccFileType = newIccFileType
            when (newIccFileType) {
                "NO_ICC", "DEFAULT" -> settingService.iccFilePath = ""
                else -> settingService.iccFilePath = iccFileInputBox.content.value ?: ""
            }
        }
        // Non-numeric text becomes id 0. When the id changes, for example from 12 to 15, every
        // file and folder under the ad folder is deleted, using the working directory that was
        // already updated above.
        val newPrintStationId = printStationIdInputBox.content.text.toIntOrNull() ?: 0
        if (settingService.printStationId != newPrintStationId) {
            log.info("删除ad 广告, old printStaitonId : ${settingService.printStationId}")
            File(settingService.workingDir, "ad").listFiles()?.forEach {
                if (it.isDirectory) it.deleteRecursively() else it.delete()
            }
        }
        settingService.printStationId = newPrintStationId

        // NumberUtil.isInteger accepts "7", which is stored as 7, and rejects "2.5"; a rejected
        // value shows a Cancel-only alert, pressing Cancel calls showSettingDialog, and the old
        // takePhotoDelay stays while the rest of the save goes on.
        takePhotoDelayInputBox.content.text.let {
            if (!NumberUtil.isInteger(it)) {
                showSettingsAlertDialog(
                    owner, "dialog.title.info", "setting.delay.integer.only", ButtonType.CANCEL
                ).let {
                    if (it.isPresent && it.get().buttonData.isCancelButton) {
                        showSettingDialog(owner, systemService.settingService, false, false)
                    }
                }
            } else {
                settingService.takePhotoDelay = it.toInt()
            }
        }
        
        // 保存相机横装/竖装设置
        val newCameraOrientation = cameraOrientationBox.content.value ?: "相机横装"
        settingService.cameraOrientation = newCameraOrientation
        settingService.printStationPassword = passwordField.text ?: ""
        
        val oldShowQrCode = settingService.showQrCode
        settingService.showQrCode = qrCodeInputBox.content.value ?: "NO_QR_CODE"
        settingService.blackAndWhite = blackAndWhiteInputBox.content.value ?: "NORMAL"
        settingService.maxDealPrintOrderQuantity =
            maxDealPrintOrderQuantityBox.content.value?.toIntOrNull() ?: 10
        val displayConsumablesInformation = displayConsumablesInformationBox.content.value
        // Empty or "--" is stored as "Yes".
        if (!displayConsumablesInformation.isNullOrEmpty() && displayConsumablesInformation != "--") {
            settingService.displayConsumablesInformation = displayConsumablesInformation
        } else {
            settingService.displayConsumablesInformation = "Yes"
        }
        
        val newCameraType = takePhotoToolBox.content.value
        settingService.cameraType = newCameraType
        // takePhotoTool is true only for 佳能相机; a null cameraType is stored as it is and gives
        // false.
        settingService.takePhotoTool = newCameraType == "佳能相机"
        
        // 保存相机列表选中值
        val newCameraName = cameraListBox.content.value ?: ""
        settingService.joyspaceCameraName = newCameraName
        
        settingService.autoDelOrderAfterPrint = autoDelOrderAfterPrintBox.content.isSelected
        settingService.autoMini = autoMini.content.isSelected
        // The string is built in the fixed order one, two, three from the checked controls' ids,
        // which is the form loadSettings searches.
        var m = ""
        if (multiScreenOne.content.isSelected) m += multiScreenOne.content.id
        if (multiScreenTwo.content.isSelected) m += multiScreenTwo.content.id
        if (multiScreenThree.content.isSelected) m += multiScreenThree.content.id
        settingService.multiScreen = m
        settingService.imageOptimizeMode = imageOptimizeInputBox.content.value ?: "NORMAL"
        settingService.colorMode = colorInputBox.content.value ?: "VIVID"

        // 仅在线模式且支持双拼打印时，进行双拼打印机选择校验
        if (!settingService.offlineMode && settingService.supportPrintDoc) {
            // 如果没有选择双拼打印机，显示提示
            if (settingService.printerNameDoc.isNullOrBlank()) {
                showSettingsAlertDialog(
                    owner,
                    "dialog.title.info",
                    "setting.doc.printer.not.specified",
                    ButtonType.OK,
                    ButtonType.CANCEL
                ).let {
                    // 如果用户选择取消，重新显示对话框
                    if (it.isPresent && it.get().buttonData.isCancelButton) {
                        showSettingDialog(owner, systemService.settingService, false, false)
                    }
                }
            }
        }

        // 如果工作目录发生变化，显示提示对话框并重启
        if (oldWorkingDir != settingService.workingDir || forceRestart) {
            showSettingsAlertDialog(owner, "dialog.title.complete", "setting.restart.to.apply", ButtonType.OK)
            systemService.restartApplication()
        } else {
            // 如果用户更改了身份验证信息，要断开与服务器的连接，重新连接
            if (oldId != settingService.printStationId || oldPassword != settingService.printStationPassword) {
                if (!settingService.offlineMode) {
                    printStationService.clearSessionId()
                } else {
                    log.info("[离线模式] 跳过清除 sessionId")
                }
            }
        }

        // initPrinterTypeInput hides this checkbox, so the branch runs only if the checkbox is
        // made visible again. Checking it publishes DeleteMessageEvent("MediaCounter"), and
        // unchecking it calls updateMediaCounter.
        if (disableMediaCounterShowCheckBox.isVisible) {
            if (mediaCounterSettingChanged) {
                if (disableMediaCounterShowCheckBox.isSelected) {
                    eventPublisher.publishEvent(DeleteMessageEvent("MediaCounter"))
                } else {
                    printStationService.updateMediaCounter()
                }
            }
        }

        // 判断显示二维码值是否改变，若改变刷新首页广告图片
        if (oldShowQrCode != settingService.showQrCode) {
            // Published only when the QR display setting actually changed.
            eventPublisher.publishEvent(ForceUpdateAdSetEvent(this))
        }

        if (systemService.initialized) {
            hotFolderController.saveHotFolders()
        }

        // Printer info is reloaded after every save, online or offline.
        printStationService.reloadPrinterInfo(true)

        // 离线模式下不执行在线任务
        if (!settingService.offlineMode) {
            // printStationQuery runs on the calling thread, while the report runs on a new thread
            // so this method returns without waiting for it.
            scheduledTasks.printStationQuery()
            Thread { printStationService.reportPrintStationInfo() }.start()
        } else {
            log.info("[离线模式] 跳过广告更新和打印站信息上报")
        }
    }

    fun restartApp() {
        systemService.restartApplication()
    }

    /**
     * 限制打印机对话框打印维护显示类型
     */
    fun initPrinterTypeInput(printerType: String? = null) {
        // The type comes from the argument, then from printStationService.printerType's name, then
        // "Any"; with no argument and no printer type it is "Any".
        currentPrinterType = printerType ?: printStationService.printerType?.name ?: "Any"

        val allPrinterInfos = ArrayList<String>()
        log.info("currentPrinterType -> $currentPrinterType")
        log.info("windows 获取打印机列表。。。")

        val allPrinterList = WinspoolUtil.getAllPrinterInfo2()

        // 确定允许的打印机类（非离线情况才做限制）
        val allowedList =
            if (!settingService.offlineMode) allPrinterList.filter {
                val name = it.pPrinterName.uppercase()
                (name.contains("C617") || name.contains("U826") || name.contains("CY") || name.contains("CX") || name.contains(
                    "DP-DS620"
                ))
            } else allPrinterList.toList()

        // The type filter checks the driver name: "Any" keeps all, "EPSON" keeps drivers
        // containing EPSON in any case, and any other type must equal the whole driver name,
        // ignoring case.
        val list = allowedList.filter {
            when (this.currentPrinterType) {
                "Any" -> true
                "EPSON" -> it.pDriverName.uppercase().contains("EPSON")
                else -> it.pDriverName.equals(this.currentPrinterType, true)
            }
        }

        allPrinterInfos += list.map { it.pPrinterName }
        // The second-printer combo gets every allowed printer whatever its type, while the main
        // combo gets only the type-filtered ones.
        printerInputBoxDoc.content.items.setAll(allowedList.map { it.pPrinterName })

        printerInputBox.content.items.setAll(allPrinterInfos)

        // Each time the printer lists are refilled, the media-counter checkbox is hidden and
        // removed from layout.
        disableMediaCounterShowCheckBox.isVisible = false
        disableMediaCounterShowCheckBox.isManaged = false

        if (allPrinterInfos.isEmpty()) {
            // The error dialog is deferred with runLater and reads printerInputBox.scene.window
            // when it runs; the message names the type unless it is "Any".
            Platform.runLater {
                Utils.showErrorMessageDialog(
                    printerInputBox.scene.window,
                    if (this.currentPrinterType == "Any") {
                        "没有找到打印机!"
                    } else {
                        "没有找到类型为 \"${this.currentPrinterType}\" 的打印机!"
                    }
                )
            }
        }
    }

    /**
     * 输入验证
     * @return String 返回验证错误信息，如果没有错误则返回空字符串
     */
    fun validateInput(): String {
        // "" returns the missing-id message, "abc" the format message, "0" or "-3" the
        // must-be-positive message, and "12" returns "".
        if (printStationIdInputBox.content.text == "") {
            return "请输入自助机ID"
        }

        val printStationId = printStationIdInputBox.content.text.toIntOrNull()
        if (printStationId == null) {
            return "自助机ID格式错误"
        }
        if (printStationId <= 0) {
            return "自助机ID必须大于0"
        }

        return ""
    }

    /**
     * 验证必填字段完整性
     * @return Boolean 验证结果，true表示通过，false表示失败
     */
    fun validateRequiredFields(): Boolean {
        // True only when the main printer combo holds a non-empty value.
        val printerName = printerInputBox.content.value
        return !printerName.isNullOrEmpty()
    }

    /**
     * 验证必填字段完整性并返回错误信息
     * @return String 验证结果，返回空字符串表示通过，否则返回错误信息
     */
    fun validateRequiredFieldsMessage(): String {
        // Checks the same condition as validateRequiredFields but returns the localized message,
        // or "" when a printer is chosen.
        val printerName = printerInputBox.content.value
        return if (printerName.isNullOrEmpty()) {
            I18nMessageUtils.getMessage("setting.error.select.printer")
        } else {
            ""
        }
    }

    /**
     * While the mouse button is held the InputBox shows the plain-text field, and releasing it
     * puts the masked field back.
     */
    @FXML
    fun onViewPasswordBtnPressed(event: MouseEvent) {
        // 按下按钮时，显示明文
        passwordDisplayField.text = passwordField.text
        printStationPasswordInputBox.content = passwordDisplayField
    }

    @FXML
    fun onViewPasswordBtnReleased(event: MouseEvent) {
        // 释放按钮时，隐藏明文
        printStationPasswordInputBox.content = passwordField
    }

    @FXML
    fun onTogglePrinterOfflineCheck(actionEvent: ActionEvent) {
        // Only checking the box asks for confirmation; declining unchecks it again, and unchecking
        // needs no confirmation.
        if (disablePrinterOfflineCheckBox.isSelected) {
            if (!Utils.showConfirmDialog(
                    disablePrinterOfflineCheckBox.scene.window, "取消打印机脱机状态检测，仅用于测试模式，会导致在打印机脱机状态下订单不能打印，请确认是否要取消打印机脱机状态监测"
                )
            ) {
                disablePrinterOfflineCheckBox.isSelected = false
            }
        }
    }

    /**
     * 检查设置项的合法性
     * 
     * @return 是否通过检查
     */
    fun checkInput(): Boolean {
        // The checks run in order and the first failure shows its dialog and returns false; a
        // password is required only online.
        val ownerWindow = printerInputBox.scene.window
        val printerName = printerInputBox.content.value
        val printerNameDoc = printerInputBoxDoc.content.value
        val password = passwordField.text
        val workingDir = workingDirInputBox.content.text
        val iccFile = iccFileInputBox.content.value

        return when {
            printerName.isNullOrEmpty() -> {
                Utils.showErrorMessageDialog(ownerWindow, I18nMessageUtils.getMessage("setting.error.select.printer"))
                false
            }

            // 离线模式下不需要密码
            !settingService.offlineMode && password.isNullOrEmpty() -> {
                Utils.showErrorMessageDialog(ownerWindow, I18nMessageUtils.getMessage("setting.error.input.password"))
                false
            }

            workingDir.isNullOrEmpty() -> {
                Utils.showErrorMessageDialog(ownerWindow, I18nMessageUtils.getMessage("setting.error.select.workdir"))
                false
            }

            // An ICC value passes when it is empty, one of the two markers, or the path of a file
            // that exists.
            !(iccFile.isNullOrEmpty() || iccFile == "<NO_ICC>" || iccFile == "<DEFAULT>" || File(iccFile).exists()) -> {
                Utils.showErrorMessageDialog(ownerWindow, I18nMessageUtils.getMessage("setting.error.icc.not.exist"))
                false
            }
            else -> true
        }
    }

    @FXML
    fun onIccFile(event: ActionEvent) {
        // The target folder comes from the typed working directory, not the saved one, and a file
        // from elsewhere is copied into its icc folder first.
        val workingDirIccDir = File(workingDirInput, "icc")
        val btn = event.source as Button

        val chooser = FileChooser()
        chooser.extensionFilters.add(FileChooser.ExtensionFilter("ICC文件", "*.icc", "*.icm"))
        var iccFile: File? = chooser.showOpenDialog(btn.scene.window)
        if (iccFile != null) {
            if (iccFile.parentFile != workingDirIccDir) {
                val iccFileCopy = File(workingDirIccDir, iccFile.name)
                // copyTo runs without overwrite, so it throws if a file of that name already
                // exists in the icc folder, and nothing in this handler catches that.
                iccFile.copyTo(iccFileCopy)
                iccFile = iccFileCopy
            }
            val iccFileComboBox = iccFileInputBox.content
            // A path that is already listed is not selected again, so the current selection stays.
            if (!iccFileComboBox.items.contains(iccFile.absolutePath)) {
                iccFileComboBox.items.add(iccFile.absolutePath)
                iccFileComboBox.value = iccFile.absolutePath
            }
        }
    }

    @FXML
    fun onClickResetDocPrinterOffset(event: ActionEvent) {
        // The reset values are X -60 and Y 0.
        startXInputBox.content.text = "-60"
        startYInputBox.content.text = "0"
    }

    @FXML
    fun onTestRefinedImgMsg(actionEvent: ActionEvent) {
        val text = refinedImgMsgInputBox.content.text
        // The <ORDER_ID> placeholder is replaced with the sample "1 2 3 4 5" before the text goes
        // to readText.
        val msg = text.replace("<ORDER_ID>", "1 2 3 4 5")
        systemService.readText(msg)
    }

    @FXML
    fun onTestCustomizedProductMsg(actionEvent: ActionEvent) {
        val text = customizedProductMsgInputBox.content.text
        // Uses the same sample substitution as the refined-image message test.
        val msg = text.replace("<ORDER_ID>", "1 2 3 4 5")
        systemService.readText(msg)
    }

    @FXML
    fun onToggleAllRefine(actionEvent: ActionEvent) {
        // Only checking the box asks for confirmation; declining unchecks it again.
        if (allRefineInputBox.content.isSelected) {
            if (!Utils.showConfirmDialog(
                    allRefineInputBox.scene.window, "请注意，选中此选项后，软件将停用自动打印功能，只接收图片，是否继续选择？"
                )
            ) {
                allRefineInputBox.content.isSelected = false
            }
        }
    }

    @FXML
    fun onOpenTransparentDetect(event: ActionEvent) {
        // Opens the template tool in a new non-modal, undecorated window owned by the settings
        // window; any failure is logged and shown in a dialog with no owner.
        try {
            // 加载悦印模板生成工具窗口
            val result = FXMLHelper.loadFXML<TransparentDetectController>("/fxml/TransparentDetect.fxml")

            val root = result.node
            val controller = result.controller

            // 创建新窗口
            val stage = Stage().apply {
                title = I18nMessageUtils.getMessage("setting.template.tool.title")
                scene = Scene(root)
                initModality(Modality.NONE) // 非模态窗口
                initStyle(StageStyle.UNDECORATED)
                isResizable = true // 允许调整大小
                
                // 计算屏幕的90%尺寸
                val screenBounds = Screen.getPrimary().visualBounds
                // The size is 90% of the primary screen's visual bounds, then centred; on
                // 1920x1080 bounds that gives 1728x972 at x 96 and y 54.
                width = screenBounds.width * 0.9
                height = screenBounds.height * 0.9
                
                // 设置最小尺寸（90%屏幕也不能太小）
                minWidth = 800.0
                minHeight = 600.0
                
                // 居中显示
                x = (screenBounds.width - width) / 2
                y = (screenBounds.height - height) / 2
                
                // 设置父窗口为当前窗口
                val btn = event.source as Button
                initOwner(btn.scene.window)
            }

            // 设置Stage引用到控制器
            controller.setStage(stage)

            // 设置模板保存回调，刷新模板列表
            controller.setOnTemplateSavedCallback {
                // 在UI线程中刷新模板列表
                Platform.runLater {
                    loadTemplateList()
                }
            }

            // 为新窗口添加拖拽功能
            val delta = TransparentDetectDelta()

            root.setOnMousePressed(TransparentDetectPressed(delta, stage))
            root.setOnMouseDragged(TransparentDetectDragged(stage, delta))

            // 显示窗口
            stage.show()

            log.info("悦印模板生成工具窗口已打开")

        } catch (e: Exception) {
            log.error("打开悦印模板生成工具窗口失败", e)
            Utils.showErrorMessageDialog(null, I18nMessageUtils.getMessage("setting.error.open.window.failed", e.message))
        }
    }

    /**
     * 加载模板列表到Tab页面
     * 扫描工作目录下的Templates/selfieLocal/templatePhoto目录中的PNG文件
     */
    private fun loadTemplateList() {
        // Each step that finds nothing sets a status message and returns; any exception becomes an
        // error status instead of propagating.
        try {
            val workingDir = settingService.workingDir
            // This check comes before the cards are cleared, so an empty working directory leaves
            // any earlier cards on screen.
            if (workingDir.isEmpty()) {
                setTemplateStatus("未配置工作目录", "error")
                return
            }

            val templatePhotoDir = File(File(workingDir), "Templates/selfieLocal/templatePhoto")
            log.info("模板图片目录：{}", templatePhotoDir.absolutePath)
            // 清空现有模板卡片
            templateFlowPane.children.clear()

            // 检查目录是否存在
            if (!templatePhotoDir.exists()) {
                setTemplateStatus("模板目录不存在，请先使用模板工具创建模板", "warning")
                return
            }

            // 扫描PNG文件
            val templateFiles = templatePhotoDir.listFiles { _, name ->
                name.lowercase().endsWith(".png")
            }

            // A null result from listFiles, for example when the path is not a folder, is treated
            // the same as no templates.
            if (templateFiles == null || templateFiles.isEmpty()) {
                setTemplateStatus("暂无模板，请先使用模板工具创建模板", "warning")
                return
            }

            // 按时间降序排序（文件名倒序）
            templateFiles.sortWith(TemplateFileDescComparator())

            // The files are sorted with TemplateFileDescComparator before any card is added, so
            // the cards follow that order; the status shows the count, for example "共找到 3 个模板".
            setTemplateStatus("共找到 ${templateFiles.size} 个模板", "success")

            // 为每个模板文件创建卡片
            for (templateFile in templateFiles) {
                addTemplateCard(templateFile)
            }

        } catch (e: Exception) {
            log.error("加载模板列表失败", e)
            setTemplateStatus("加载模板失败：${e.message}", "error")
        }
    }

    /**
     * 为单个模板文件创建卡片
     */
    private fun addTemplateCard(templateFile: File) {
        // Builds one card of image, name and delete button; if loading fails only this card is
        // skipped and logged.
        try {
            // 创建卡片容器
            val card = VBox(10.0).apply {
                alignment = Pos.CENTER
                styleClass.add("template-card")
                padding = Insets(10.0)
            }

            // 创建图片显示
            val image = Image(templateFile.toURI().toString())
            // A fixed 180x135 size without keeping the ratio gives every card the same image area,
            // stretching images whose shape differs.
            val imageView = ImageView(image).apply {
                fitWidth = 180.0
                fitHeight = 135.0
                isPreserveRatio = false
                styleClass.add("template-image-view")
            }

            // 创建模板ID标签
            val templateId = templateFile.name.replace("\\.png$".toRegex(), "")
            // The id is the file name without ".png"; the delete button uses it to find the
            // related message file and preview folders.
            val nameLabel = Label(templateId).apply {
                styleClass.add("template-name-label")
                font = Font.font(null, FontWeight.BOLD, 13.0)
            }

            // 创建删除按钮
            val deleteButton = Button("删除").apply {
                styleClass.add("template-delete-button")
                font = Font.font(null, FontWeight.NORMAL, 11.0)
                // Each button captures its own templateId, so pressing it deletes only that
                // template.
                setOnAction { onDeleteTemplate(templateId) }
            }

            // 将组件添加到卡片中
            card.children.addAll(imageView, nameLabel, deleteButton)

            // 将卡片添加到FlowPane中
            templateFlowPane.children.add(card)

        } catch (e: Exception) {
            log.error("加载模板卡片失败：${templateFile.name}", e)
        }
    }

    /**
     * 删除模板
     * @param templateId 模板ID
     */
    private fun onDeleteTemplate(templateId: String) {
        // The folders are worked out from the current working directory, and the confirmation
        // dialog is owned by the gallery's window when it is shown.
        try {
            val workingDir = settingService.workingDir
            val templatePhotoDir = File(File(workingDir), "Templates/selfieLocal/templatePhoto")
            val productMessageDir = File(File(workingDir), "Templates/selfieLocal/productMessage")
            val previewDir = File(File(workingDir), "Templates/preview")
            // 确认删除对话框
            val alert = Alert(Alert.AlertType.CONFIRMATION).apply {
                title = "确认删除"
                headerText = "确定要删除模板 $templateId 吗？"
                contentText = "此操作将删除：\n" +
                        "1. 模板图片文件\n" +
                        "2. 产品消息文件\n" +
                        "3. 预览目录下的相关文件夹"
            }
            // 设置父窗口
            alert.initOwner(templateFlowPane.scene?.window)
            val result = alert.showAndWait()
            // Only OK deletes; Cancel or closing the dialog does nothing. A successful delete
            // reloads the whole gallery.
            if (result.isPresent && result.get() == ButtonType.OK) {
                // 执行删除操作
                val deleted = deleteTemplateFiles(templateId, templatePhotoDir, productMessageDir, previewDir)

                if (deleted) {
                    setTemplateStatus("模板 $templateId 已删除", "success")
                    // 重新加载模板列表
                    loadTemplateList()
                } else {
                    setTemplateStatus("删除模板 $templateId 失败", "error")
                }
            }
        } catch (e: Exception) {
            log.error("删除模板失败：$templateId", e)
            setTemplateStatus("删除模板失败：${e.message}", "error")
        }
    }

    /**
     * 删除模板相关文件
     * @param templateId 模板ID
     * @param templatePhotoDir 模板图片目录
     * @param productMessageDir 产品消息目录
     * @param previewDir 预览目录
     * @return 是否成功删除
     */
    private fun deleteTemplateFiles(
        templateId: String,
        templatePhotoDir: File,
        productMessageDir: File,
        previewDir: File
    ): Boolean {
        // A file that does not exist does not count as a failure; success turns false only when a
        // delete call returns false or something throws.
        var success = true

        try {
            // 删除模板图片文件
            val imageFile = File(templatePhotoDir, "$templateId.png")
            if (imageFile.exists()) {
                if (imageFile.delete()) {
                    log.info("已删除图片文件：${imageFile.absolutePath}")
                } else {
                    log.warn("删除图片文件失败：${imageFile.absolutePath}")
                    success = false
                }
            }

            // 删除产品消息文件
            val messageFile = File(productMessageDir, templateId)
            if (messageFile.exists()) {
                if (messageFile.delete()) {
                    log.info("已删除产品消息文件：${messageFile.absolutePath}")
                } else {
                    log.warn("删除产品消息文件失败：${messageFile.absolutePath}")
                    success = false
                }
            }

            // 删除预览目录下的相关文件夹
            if (previewDir.exists()) {
                // Every preview folder whose name begins with the id, such as T1_preview for id
                // T1, is removed; problems inside deleteDirectory do not change the result.
                val previewDirs = previewDir.listFiles { _, name -> name.startsWith(templateId) }
                if (previewDirs != null) {
                    for (previewSubDir in previewDirs) {
                        if (previewSubDir.isDirectory) {
                            deleteDirectory(previewSubDir)
                            log.info("已删除预览目录：${previewSubDir.absolutePath}")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            log.error("删除模板文件失败：$templateId", e)
            success = false
        }

        return success
    }

    /**
     * 递归删除目录
     * @param dir 要删除的目录
     */
    private fun deleteDirectory(dir: File) {
        // Deletes depth-first, removing children before the folder, because File.delete fails on a
        // non-empty folder; the results of the delete calls are ignored.
        if (dir.isDirectory) {
            val files = dir.listFiles()
            if (files != null) {
                for (file in files) {
                    deleteDirectory(file)
                }
            }
            dir.delete()
        } else {
            dir.delete()
        }
    }

    /**
     * 设置模板状态标签
     * @param message 状态消息
     * @param type 状态类型：success, warning, error
     */
    private fun setTemplateStatus(message: String, type: String) {
        templateStatusLabel.text = message
        // All three status classes are removed before the new one is added, so only one applies;
        // an empty type leaves none.
        templateStatusLabel.styleClass.removeAll("success", "error", "warning")
        if (type.isNotEmpty()) {
            templateStatusLabel.styleClass.add(type)
        }
        log.info("模板管理状态：$message (${type})")
    }

    @FXML
    fun onOpenTemplateManagement(event: ActionEvent) {
        // The management window opens full screen, and its controller loads the templates before
        // the window is shown.
        try {
            // 加载模板管理窗口
            val result = FXMLHelper.loadFXML<TemplateManagementController>("/fxml/TemplateManagement.fxml")

            val root = result.node
            val controller = result.controller

            // 创建新窗口
            val stage = Stage().apply {
                title = "模板管理"
                scene = Scene(root)
                initModality(Modality.NONE) // 非模态窗口
                isResizable = true
                minWidth = 800.0
                minHeight = 600.0
                isFullScreen = true // 全屏状态

                // 设置父窗口为当前窗口
                val btn = event.source as Button
                initOwner(btn.scene.window)
            }

            // 设置Stage引用到控制器
            controller.setStage(stage)
            controller.loadTemplates()

            // 显示窗口
            stage.show()

            log.info("模板管理窗口已打开")

        } catch (e: Exception) {
            log.error("打开模板管理窗口失败", e)
            Utils.showErrorMessageDialog(null, I18nMessageUtils.getMessage("setting.error.open.window.failed", e.message))
        }
    }

    @FXML
    fun onOpenBeautyFilter(event: ActionEvent) {
        // Uses the same 90% centred sizing as the template tool but keeps the window frame and
        // sets a larger minimum of 1000x700.
        try {
            // 加载美颜功能窗口
            val result = FXMLHelper.loadFXML<BeautyFilterController>("/fxml/BeautyFilter.fxml")

            val root = result.node
            val controller = result.controller

            // 创建新窗口
            val stage = Stage().apply {
                title = "美颜功能"
                scene = Scene(root)
                initModality(Modality.NONE) // 非模态窗口
                isResizable = true // 允许调整大小

                // 计算屏幕的90%尺寸
                val screenBounds = Screen.getPrimary().visualBounds
                width = screenBounds.width * 0.9
                height = screenBounds.height * 0.9

                // 设置最小尺寸
                minWidth = 1000.0
                minHeight = 700.0

                // 居中显示
                x = (screenBounds.width - width) / 2
                y = (screenBounds.height - height) / 2

                // 设置父窗口为当前窗口
                val btn = event.source as Button
                initOwner(btn.scene.window)
            }

            // 设置Stage引用到控制器
            controller.setStage(stage)

            // 显示窗口
            stage.show()

            log.info("美颜功能窗口已打开")

        } catch (e: Exception) {
            log.error("打开美颜功能窗口失败", e)
            Utils.showErrorMessageDialog(null, I18nMessageUtils.getMessage("setting.error.open.window.failed", e.message))
        }
    }
    
    /**
     * 生成意见反馈二维码
     */
    private fun generateFeedbackQrCode() {
        // The feedback URL comes from EncryptedStrings; the code is written to
        // Temp/feedback_qrcode.png under the working directory, replacing the file each time, and
        // failures are only logged, leaving the image empty.
        try {
            val feedbackUrl = EncryptedStrings.getFeedbackUrl()
            
            // 生成二维码到临时目录
            val tempDir = File(settingService.workingDir, "Temp")
            if (!tempDir.exists()) {
                tempDir.mkdirs()
            }
            
            val qrCodeFile = File(tempDir, "feedback_qrcode.png")
            
            // 使用 hutool 生成二维码
            QrCodeUtil.generate(feedbackUrl, 300, 300, qrCodeFile)
            
            // 将二维码显示到 ImageView
            val image = Image(qrCodeFile.toURI().toString())
            feedbackQrCodeImageView.image = image
            
            log.info("意见反馈二维码已生成: $feedbackUrl")
            
        } catch (e: Exception) {
            log.error("生成意见反馈二维码失败", e)
        }
    }
    
    /**
     * 初始化关于页面信息
     */
    private fun initAboutInfo() {
        // If reading the version throws, the label shows version 1.0.0.
        try {
            // 获取版本号
            val version = getApplicationVersion()
            aboutVersionLabel.text = "版本: $version"
            
            log.debug("关于页面版本号: $version")
        } catch (e: Exception) {
            log.warn("获取版本号失败，使用默认版本", e)
            aboutVersionLabel.text = "版本: 1.0.0"
        }
    }
    
    /**
     * 获取应用版本号
     */
    private fun getApplicationVersion(): String {
        // Sources are tried in order: the package's Implementation-Version, then its
        // Specification-Version, then the Implementation-Version of the first
        // /META-INF/MANIFEST.MF the class loader finds. Any exception, including from a null
        // package, gives "1.0.0".
        return try {
            // 方式1: 从 Package 获取
            val pkg = SettingsController::class.java.`package`
            val implVersion = pkg.implementationVersion
            if (implVersion != null) {
                return implVersion
            }
            
            // 方式2: 从 Specification-Version 获取
            val specVersion = pkg.specificationVersion
            if (specVersion != null) {
                return specVersion
            }
            
            // 方式3: 从 MANIFEST.MF 读取
            val manifestUrl = SettingsController::class.java.getResource("/META-INF/MANIFEST.MF")
            if (manifestUrl != null) {
                val manifest = java.util.jar.Manifest(manifestUrl.openStream())
                val version = manifest.mainAttributes.getValue("Implementation-Version")
                if (version != null) {
                    return version
                }
            }
            
            // 默认版本
            "1.0.0"
        } catch (e: Exception) {
            log.debug("从MANIFEST获取版本失败", e)
            "1.0.0"
        }
    }

    @FXML
    fun onExitApplication(event: ActionEvent) {
        // Ends the JVM at once with status 0; nothing is saved first.
        exitProcess(0)
    }

    companion object {
        private val log = LoggerFactory.getLogger(SettingsController::class.java)

        /**
         * Resolves the message key to text and passes everything else on unchanged.
         */
        fun showSettingsAlertDialog(
            owner: Window?, titleKey: String, messageKey: String, vararg buttons: ButtonType,
        ): Optional<ButtonType> {
            val message = I18nMessageUtils.getMessage(messageKey)
            return showSettingsAlertDialogWithMessage(owner, titleKey, message, *buttons)
        }

        /**
         * Builds a window-modal dialog whose buttons are ordinary Buttons in the content area
         * rather than dialog pane button types, and blocks until one of them closes it.
         */
        fun showSettingsAlertDialogWithMessage(
            owner: Window?, titleKey: String, message: String, vararg buttons: ButtonType,
        ): Optional<ButtonType> {
            val fontManager = CustomFontManager.getInstance()
            val title = I18nMessageUtils.getMessage(titleKey)
            return Dialog<ButtonType>().run {
                initOwner(owner)
                initModality(Modality.WINDOW_MODAL)
                
                // 设置标题
                setTitle(title)
                
                // 创建自定义内容区域
                val contentBox = VBox(15.0).apply {
                    alignment = Pos.CENTER
                    padding = Insets(25.0, 35.0, 25.0, 35.0)
                    style = "-fx-background-color: #fafafa;"
                    
                    // 消息标签
                    val messageLabel = Label(message).apply {
                        font = fontManager.getCustomFont("NORMAL", 16.0)
                        style = "-fx-text-fill: #424242; -fx-wrap-text: true;"
                        maxWidth = 450.0
                    }
                    children.add(messageLabel)
                    
                    // 按钮容器
                    val buttonBox = HBox(20.0).apply {
                        alignment = Pos.CENTER
                        padding = Insets(20.0, 0.0, 5.0, 0.0)
                        
                        // 添加按钮
                        for (buttonType in buttons) {
                            // OK_DONE and CANCEL_CLOSE buttons get localized labels; any other
                            // button uses its ButtonType text.
                            val buttonText = when (buttonType.buttonData) {
                                ButtonBar.ButtonData.OK_DONE -> I18nMessageUtils.getMessage("dialog.button.ok")
                                ButtonBar.ButtonData.CANCEL_CLOSE -> I18nMessageUtils.getMessage("dialog.button.cancel")
                                else -> buttonType.text
                            }
                            
                            val button = Button(buttonText).apply {
                                prefWidth = 100.0
                                prefHeight = 50.0
                                minHeight = 50.0
                                font = fontManager.getCustomFont("NORMAL", 16.0)
                                style = "-fx-font-weight: 500;"
                                
                                // 设置按钮样式
                                when (buttonType.buttonData) {
                                    // OK and YES buttons are filled, CANCEL and NO are outlined,
                                    // and any other kind is filled.
                                    ButtonBar.ButtonData.OK_DONE, ButtonBar.ButtonData.YES -> {
                                        // 确定/是 - 紫色
                                        style += "-fx-background-color: #3949ab; -fx-text-fill: white; -fx-background-radius: 8; -fx-cursor: hand; -fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.15), 4, 0, 0, 2);"
                                    }
                                    ButtonBar.ButtonData.CANCEL_CLOSE, ButtonBar.ButtonData.NO -> {
                                        // 取消/否 - 白色带边框
                                        style += "-fx-background-color: #ffffff; -fx-text-fill: #3949ab; -fx-border-color: #3949ab; -fx-border-width: 2; -fx-background-radius: 8; -fx-cursor: hand;"
                                    }
                                    else -> {
                                        // 其他按钮 - 紫色
                                        style += "-fx-background-color: #3949ab; -fx-text-fill: white; -fx-background-radius: 8; -fx-cursor: hand; -fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.15), 4, 0, 0, 2);"
                                    }
                                }
                                
                                // Pressing a button stores its ButtonType as the result before
                                // closing, which is what showAndWait returns; saveSettings tests
                                // buttonData.isCancelButton on it.
                                setOnAction {
                                    result = buttonType
                                    close()
                                }
                            }
                            children.add(button)
                        }
                    }
                    children.add(buttonBox)
                }
                
                // 应用统一的样式
                dialogPane.apply {
                    this.content = contentBox
                    style = "-fx-background-color: #fafafa; -fx-border-color: #c0c0c0; -fx-border-width: 1; -fx-background-radius: 8;"
                }
                
                // 创建统一的标题栏
                val headerLabel = Label(title).apply {
                    font = fontManager.getCustomFont("BOLD", 16.0)
                    style = "-fx-text-fill: #1a237e; -fx-background-color: #ffffff; -fx-padding: 12 20 12 20; -fx-border-color: #e0e0e0; -fx-border-width: 0 0 1 0;"
                    maxWidth = Double.MAX_VALUE
                }
                
                // 将标题栏添加到对话框顶部
                (dialogPane as? VBox)?.children?.add(0, headerLabel)
                showAndWait()
            }
        }
    }
}

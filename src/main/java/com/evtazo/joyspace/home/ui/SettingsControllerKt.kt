/*
 * Puts a modal password prompt in front of two admin actions: taking the owner window out of full
 * screen, and opening a settings dialog. showPasswordDialog loads the password form and shows it
 * modally, centred on the owner. It returns the controller's confirmation result, or false if
 * anything throws. showSettingDialog loads and fills the settings form. It moves the dialog's
 * buttons into its own bottom bar and checks input before OK can close the dialog. After the
 * dialog closes, it saves, exits or restarts depending on the returned button type.
 */
package com.evtazo.joyspace.home.ui

import com.evtazo.joyspace.home.service.SettingService
import com.evtazo.joyspace.home.util.FXMLHelper
import com.evtazo.joyspace.home.util.I18nMessageUtils
import javafx.event.ActionEvent
import javafx.fxml.FXMLLoader
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.Dialog
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import javafx.stage.Modality
import javafx.stage.Stage
import javafx.stage.StageStyle
import javafx.stage.Window
import org.slf4j.LoggerFactory
import kotlin.system.exitProcess

/**
 * Shared by password-dialog failures only; the other functions here do not log.
 */
private val passwordDialogLog: org.slf4j.Logger = LoggerFactory.getLogger("PasswordDialog")

/**
 * Returns true only when the controller reports confirmation after the modal stage closes;
 * correctPassword is passed to the controller unchanged, even when null.
 */
private fun showPasswordDialog(owner: Window, correctPassword: String?): Boolean {
    return try {
        val loader = FXMLLoader(PasswordDialogController::class.java.getResource("/fxml/PasswordDialog.fxml"))
        // The bundle must be set before load() so that resource keys in the FXML resolve.
        loader.resources = I18nMessageUtils.getResourceBundle()
        val root = loader.load<javafx.scene.Parent>()
        val controller = loader.getController<PasswordDialogController>()

        val stage = Stage().apply {
            initStyle(StageStyle.UNDECORATED)
            initModality(Modality.APPLICATION_MODAL)
            initOwner(owner)
            scene = Scene(root)
            isResizable = false
        }

        controller.setStage(stage)
        controller.setCorrectPassword(correctPassword)

        // Centring waits until the stage is shown, because its width and height are only known
        // after layout; for example, an owner at x=0 with width 1920 and a stage 400 wide gives
        // x=760.
        stage.setOnShown {
            stage.x = owner.x + (owner.width - stage.width) / 2
            stage.y = owner.y + (owner.height - stage.height) / 2
        }

        // Blocks until the stage is closed, so the controller's result is final when it is read
        // next.
        stage.showAndWait()
        controller.isConfirmed()
    } catch (e: Exception) {
        passwordDialogLog.error("显示密码弹窗失败", e)
        false
    }
}

/**
 * 退出全屏设置。
 */
fun showExitFullScreenDialog(owner: Window, settingService: SettingService, checkPassword: Boolean = true) {
    if (checkPassword) {
        // 密码校验
        val isPasswordOk = showPasswordDialog(owner, settingService.printStationPassword)

        if (!isPasswordOk) {
            return
        }
    }
    (owner.scene.window as? Stage)?.isFullScreen = false
    // Overwrites whatever is stored under the "pressList" key with an empty string.
    owner.properties["pressList"] = ""
}

/**
 * 显示系统设置窗口。
 *
 * 结果回调：onSuccess（保存成功时回调）。
 */
fun showSettingDialog(owner: Window, settingService: SettingService, checkPassword: Boolean = true, isOfflineRequired: Boolean = false, onSuccess: (() -> Unit)? = null) {
    if (checkPassword) {
        val isPasswordOk = showPasswordDialog(owner, settingService.printStationPassword)

        if (!isPasswordOk) {
            return
        }
    }

    // 构造设置面板内容（FXML）
    // 使用 FXMLHelper 加载设置面板并初始化控制器
    val result = FXMLHelper.loadFXML(SettingsController::class.java, "/fxml/Settings.fxml")

    val node: Node = result.getNode()
    // Throws NullPointerException if the FXML declares no SettingsController.
    val controller = result.getController<SettingsController>()!!

    // 加载设置回填 UI
    controller.initPrinterTypeInput()
    controller.loadSettings()

    val restartButtonType = ButtonType("重启", ButtonBar.ButtonData.LEFT)
    val exitButtonType = ButtonType("退出", ButtonBar.ButtonData.LEFT)
    val dialog = Dialog<ButtonType>().apply {
        title = "参数设置"
        headerText = "参数设置"
        dialogPane.content = node
        initStyle(StageStyle.UNDECORATED)
        dialogPane.styleClass.add("undecorated")
        dialogPane.stylesheets.add(SettingsController::class.java.getResource("/css/Dialog.css").toExternalForm())
        initModality(Modality.APPLICATION_MODAL)
        // Restart and exit are offered only when the password was checked.
        if (checkPassword) {
            dialogPane.buttonTypes.addAll(restartButtonType, exitButtonType)
        }
        dialogPane.buttonTypes.addAll(ButtonType.OK, ButtonType.CANCEL)
        initOwner(owner)
    }

    // 应用按钮样式
    (dialog.dialogPane.lookupButton(restartButtonType) as? Button)?.styleClass?.add("warning-button")
    (dialog.dialogPane.lookupButton(exitButtonType) as? Button)?.styleClass?.add("danger-button")

    // Hard cast is sound because OK is always added just above.
    val okBtn = dialog.dialogPane.lookupButton(ButtonType.OK) as Button
    okBtn.styleClass.add("primary-button")

    val cancelBtn = dialog.dialogPane.lookupButton(ButtonType.CANCEL) as? Button
    cancelBtn?.styleClass?.add("secondary-button")

    // 底部操作栏：退出软件 | 保存 | 取消
    val bottomBar = HBox(10.0).apply {
        alignment = javafx.geometry.Pos.CENTER
        padding = javafx.geometry.Insets(10.0, 20.0, 10.0, 20.0)
        style = "-fx-background-color: #f5f5f5;"
    }

    val quitSoftwareBtn = Button("✕ 退出软件").apply {
        styleClass.add("danger-button")
        setOnAction {
            // 退出软件直接退出，不保存也不恢复
            exitProcess(0)
        }
    }

    val leftBox = HBox(10.0).apply {
        alignment = javafx.geometry.Pos.CENTER_LEFT
        children.add(quitSoftwareBtn)
    }

    val rightBox = HBox(10.0).apply {
        alignment = javafx.geometry.Pos.CENTER_RIGHT
        // Adding a looked-up button node here moves it out of the dialog pane's own button bar,
        // since a node has only one parent.
        if (checkPassword) {
            (dialog.dialogPane.lookupButton(restartButtonType) as? Button)?.let { children.add(it) }
            (dialog.dialogPane.lookupButton(exitButtonType) as? Button)?.let { children.add(it) }
        }
        children.add(okBtn)
        cancelBtn?.let { children.add(it) }
    }

    val spacer = javafx.scene.layout.Region()
    HBox.setHgrow(spacer, javafx.scene.layout.Priority.ALWAYS)

    bottomBar.children.addAll(leftBox, spacer, rightBox)

    // Clearing runs after every lookupButton call, because the button nodes must be fetched while
    // their types are still registered; the result checks below compare against those same types.
    dialog.dialogPane.buttonTypes.clear()

    dialog.dialogPane.content = VBox(node, bottomBar)

    // 设置对话框尺寸智能默认值
    val screen = javafx.stage.Screen.getPrimary()
    val bounds = screen.visualBounds
    // 默认宽度：屏幕宽度的 90%，最大 1000，最小 800
    val targetWidth = kotlin.math.min(1000.0, bounds.width * 0.90)
    // 默认高度：屏幕高度的 85%，最大 850，最小 600
    val targetHeight = kotlin.math.min(850.0, bounds.height * 0.85)

    dialog.dialogPane.prefWidth = targetWidth
    dialog.dialogPane.prefHeight = targetHeight
    dialog.dialogPane.minWidth = 800.0
    dialog.dialogPane.minHeight = 600.0

    // 将对话框居中显示
    (dialog.dialogPane.scene?.window as? Stage)?.centerOnScreen()

    // 表单验证
    // 必须在 showAndWait 之前设置，以便拦截 OK 按钮的动作
    okBtn.addEventFilter(ActionEvent.ACTION) { evt ->
        if (settingService.offlineMode || isOfflineRequired) {
            // Required fields are checked in offline mode or when isOfflineRequired is set; an
            // empty message means none are missing.
            val required = controller.validateRequiredFieldsMessage()
            if (required.isNotEmpty()) {
                evt.consume()
                SettingsController.showSettingsAlertDialogWithMessage(
                    okBtn.scene.window,
                    "dialog.title.input.error",
                    required,
                    ButtonType.OK
                )
                return@addEventFilter
            }
        }

        // Full validation runs only when not in offline mode; an empty string means valid.
        if (!settingService.offlineMode) {
            val message = controller.validateInput()
            if (message != "") {
                evt.consume()
                SettingsController.showSettingsAlertDialogWithMessage(
                    okBtn.scene.window,
                    "dialog.title.input.error",
                    message,
                    ButtonType.OK
                )
            }
        }
    }

    // 在离线模式下，设置对话框不可关闭，但可以退出应用
    if (isOfflineRequired && cancelBtn != null) {
        // Cancel is turned into a process exit, so the only ways out are exiting the software or
        // passing validation with OK.
        cancelBtn.text = "退出"
        cancelBtn.setOnAction {
            // 与退出软件保持同一体验（直接退出 JVM）
            exitProcess(0)
        }
        // 阻止 ESC 关闭
        dialog.dialogPane.addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED) {
            if (it.code == javafx.scene.input.KeyCode.ESCAPE) it.consume()
        }
        // 阻止关闭请求
        (dialog.dialogPane.scene?.window as? Stage)?.setOnCloseRequest { it.consume() }
    }

    // A close without a result maps to null, which matches no branch, so nothing is saved.
    val r = dialog.showAndWait().orElse(null)
    if (r == ButtonType.OK) {
        controller.saveSettings(owner)

        // Update Printer Info Panel visibility based on new settings
        val camera = owner.scene.lookup("#camera") as Button
        val printerInfo = owner.scene.lookup("#printerInfo") as VBox
        // The panel is hidden only for a non-null, non-empty value other than "Yes"; for example,
        // "No" hides it, while null, "" or "Yes" show it.
        if (settingService.displayConsumablesInformation != "Yes" &&
            settingService.displayConsumablesInformation != null &&
            settingService.displayConsumablesInformation != ""
        ) {
            printerInfo.isVisible = false
        } else {
            printerInfo.isVisible = true
        }

        // The callback runs only after a save through OK.
        onSuccess?.invoke()
    } else if (r == exitButtonType) {
        exitProcess(0)
    } else if (r == restartButtonType) {
        controller.restartApp()
    }
}

/*
 * Runs the full-screen ad slideshow windows, the modal notices shown over them, and the downloaded
 * ad set on disk. At startup the last saved set is read from ad.json. startUpdateAdSet then
 * downloads a new set on a pool thread, reusing images from an older set directory, saving ad.json
 * and deleting older directories before the slideshow is rebuilt or reloaded on the FX thread.
 * showAdSlideShowStages picks a media directory (offline template, saved set or bundled defaults)
 * and creates a stage for each chosen screen, and each stage is registered in adSetSceneList once
 * it is shown. Spring event listeners either open dialogs owned by those stages or forward the
 * event to every registered scene controller, with UI work posted through Platform.runLater and
 * countdowns running on plain threads.
 */
package com.evtazo.joyspace.home.service.impl

import com.fasterxml.jackson.databind.ObjectMapper
import com.evtazo.joyspace.home.HomeSpringApplication
import com.evtazo.joyspace.home.config.ThreadPoolManager
import com.evtazo.joyspace.home.dto.AdSetDTO
import com.evtazo.joyspace.home.dto.AdSetImageFileDTO
import com.evtazo.joyspace.home.event.DeleteMessageEvent
import com.evtazo.joyspace.home.event.HomeNoticeEvent
import com.evtazo.joyspace.home.event.Message
import com.evtazo.joyspace.home.event.MessageType
import com.evtazo.joyspace.home.event.OpenFinshVoiceMessageEvent
import com.evtazo.joyspace.home.event.OpenVoiceMessageEvent
import com.evtazo.joyspace.home.event.PrinterErrorEvent
import com.evtazo.joyspace.home.event.PrinterOfflineEvent
import com.evtazo.joyspace.home.event.UpdateMessageEvent
import com.evtazo.joyspace.home.model.Constant
import com.evtazo.joyspace.home.scheme.CustomFontManager
import com.evtazo.joyspace.home.service.AdSetService
import com.evtazo.joyspace.home.service.FileDownloadService
import com.evtazo.joyspace.home.service.ImageProcessService
import com.evtazo.joyspace.home.service.PrintStationService
import com.evtazo.joyspace.home.service.SettingService
import com.evtazo.joyspace.home.service.SystemService
import com.evtazo.joyspace.home.ui.AdSetSceneController
import com.evtazo.joyspace.home.util.I18nMessageUtils
import com.evtazo.joyspace.home.util.Utils

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.jar.JarFile

import javafx.animation.KeyFrame
import javafx.animation.Timeline
import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.fxml.FXMLLoader
import javafx.geometry.Pos
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.Dialog
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Paint
import javafx.stage.Modality
import javafx.stage.Screen
import javafx.stage.Stage
import javafx.stage.StageStyle

import javax.annotation.PostConstruct
import javax.annotation.PreDestroy

import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Component

/**
 * A Spring singleton, so the fields below are shared by the event listener calls, the pool task
 * that downloads ad sets, the countdown threads, the timer thread and the FX thread.
 */
@Component
class AdSetServiceImpl : AdSetService {

    @Autowired
    lateinit var systemService: SystemService
    @Autowired
    lateinit var objectMapper: ObjectMapper
    @Autowired
    lateinit var printStationService: PrintStationService
    @Autowired
    lateinit var fileDownloadService: FileDownloadService
    @Autowired
    lateinit var imageProcessService: ImageProcessService
    @Autowired
    lateinit var settingService: SettingService
    @Autowired
    lateinit var threadPoolManager: ThreadPoolManager
    @Autowired
    lateinit var eventPublisher: ApplicationEventPublisher

    /**
     * Holds one entry per slideshow stage, appended only after that stage is shown on the FX
     * thread. While it is empty, notices and printer dialogs have no owner stage and
     * showAdSlideShowStages builds new stages instead of reloading existing ones.
     */
    private val adSetSceneList = arrayListOf<AdSetScene>()
    /**
     * Pairs a stage with its controller, so that listeners can use the stage as a dialog owner and
     * forward events to the controller.
     */
    class AdSetScene(val stage: Stage, val controller: AdSetSceneController)
    /**
     * Loaded from ad.json at startup, replaced only after a download has fully finished, and set
     * to null by clearAdSetRecords; while it is null, getAdMediaDir falls back to ad/images or to
     * the default ads.
     */
    private var _currentAdSet: AdSetDTO? = null

    /**
     * Guards startUpdateAdSet so that a second update request is dropped while a download is
     * running; it is reset in the task's finally block.
     */
    private val _updatingAdSet = AtomicBoolean(false)
    /**
     * Runs the delayed removal of timed messages on its own background thread; onDestroy cancels
     * it.
     */
    private val _timer = java.util.Timer()

    /**
     * Runs after injection, because it needs systemService and objectMapper. A missing ad.json
     * leaves _currentAdSet null, and an unreadable one only prints the stack trace, so startup
     * continues without a saved set.
     */
    @PostConstruct
    fun onInitialize() {
        // read ad.json
        val adSetFile = systemService.getFileInWorkingDir("ad", "ad.json")
        if (adSetFile.exists()) {
            try {
                _currentAdSet = objectMapper.readValue(adSetFile, AdSetDTO::class.java)
            } catch (ex: Exception) {
                Utils.printStackTrace(ex)
            }
        }
    }

    override val currentAdSet
        get() = _currentAdSet

    @EventListener
    fun onPrinterOfflineEvent(event: PrinterOfflineEvent) {
        // In offline mode each stage gets the plain notice dialog, and no restart dialog or
        // countdown is started.
        if (settingService.offlineMode) {
            adSetSceneList.forEach { adSetDisplay ->
                Platform.runLater {
                    showOfflinePrinterOfflineDialog(adSetDisplay.stage)
                }
            }
            return
        }

        // Collects the restart buttons of every dialog, but only when a reboot is needed. The list
        // doubles as the pending-restart flag: any dialog's cancel button clears it, which stops
        // both the relabelling and the automatic restart for all screens.
        val restartNowBtnList = arrayListOf<Button>()

        adSetSceneList.forEach { adSetDisplay ->
            Platform.runLater {
                val dialog = Dialog<ButtonType>()
                dialog.initStyle(StageStyle.UNDECORATED)
                dialog.initModality(Modality.WINDOW_MODAL)
                dialog.initOwner(adSetDisplay.stage)
                dialog.dialogPane.style =
                    "-fx-padding: 30px; -fx-font-size: 30px; -fx-border-style: solid; -fx-border-width:1px; -fx-border-color:rgb(64,64,64)"
                // Both the header and the body text depend on needRebootComputer, and only the
                // reboot case starts its button label at 30 to match the countdown below.
                dialog.headerText = if (event.needRebootComputer) "悦印系统将进行重启" else "悦印系统需要进行重启"
                dialog.contentText = if (event.needRebootComputer) {
                    "您好，因为检测到指定的打印机脱机，悦印系统不得不重启进行重新配置。 您未打印的订单已经被取消，请联系管理员。对由此造成的不便，我们深表歉意。"
                } else {
                    "您好，因为检测到指定的打印机脱机，悦印系统需要重启进行重新配置。您未打印的订单已经被取消，请联系管理员。"
                }

                // Create button
                val restartNowButtonType = ButtonType(
                    if (event.needRebootComputer) "立即重启 (30)" else "立即重启",
                    ButtonBar.ButtonData.OK_DONE
                )
                val cancelRestartButtonType =
                    ButtonType("暂不重启, 2分钟后再检测", ButtonBar.ButtonData.CANCEL_CLOSE)
                dialog.dialogPane.buttonTypes.setAll(
                    restartNowButtonType,
                    cancelRestartButtonType
                )
                // lookupButton returns the node the pane created for the ButtonType after setAll.
                // The cast to Button is what allows the filters and the later relabelling.
                val restartNowButton =
                    dialog.dialogPane.lookupButton(restartNowButtonType) as Button
                val cancelRestartButton =
                    dialog.dialogPane.lookupButton(cancelRestartButtonType) as Button

                if (event.needRebootComputer) {
                    restartNowBtnList.add(restartNowButton)
                }

                // An event filter runs before the button's own action handling, which closes the
                // dialog, so the restart is requested whichever way the dialog then closes.
                restartNowButton.addEventFilter(ActionEvent.ACTION, EventHandler<ActionEvent> {
                    log.info("PrintStation restart now")
                    restartComputer()
                })
                cancelRestartButton.addEventFilter(
                    ActionEvent.ACTION,
                    EventHandler<ActionEvent> {
                        // stop the pending restart and check again in 2 minutes
                        restartNowBtnList.clear()
                        // 2 * 60 gives 120, matching the two-minute wait named on the button
                        // label.
                        printStationService.pausePrinterOfflineCheck(2 * 60)
                    }
                )
                // show() does not block, so every screen's dialog opens and this listener returns
                // while the countdown runs.
                dialog.show()
            }
        }

        // The countdown makes 30 one-second sleeps with i going from 29 down to 0, and each tick
        // relabels every pending button through the adset.restart.now message. After the first
        // second the label gets 29, and after the last it gets 0. When needRebootComputer is false
        // no button was added, so the thread just ends after about 30 seconds without restarting.
        Thread {
            for (i in 29 downTo 0) {
                Thread.sleep(1000)
                Platform.runLater {
                    restartNowBtnList.forEach { button ->
                        button.setText(
                            I18nMessageUtils.getMessage(
                                "adset.restart.now",
                                *arrayOf(i)
                            )
                        )
                    }
                }
            }

            // The list is still non-empty unless the cancel button cleared it. Pressing the
            // restart-now button restarts at once without waiting for the countdown.
            if (restartNowBtnList.isNotEmpty()) {
                log.info("PrintStation restart delay timeout, restart now")
                restartComputer()
            }
        }.start()
    }

    /**
     * The reboot is skipped unless the system property is absent or exactly "false"; for example,
     * -Dcom.evtazo.joyspace.home.disablePrinterOfflineRestart=true disables it. The restart
     * command is run with a zero delay.
     */
    private fun restartComputer() {
        if (System.getProperty(
                "com.evtazo.joyspace.home.disablePrinterOfflineRestart",
                "false"
            ) == "false"
        ) {
            Runtime.getRuntime().exec("shutdown -r -t 0")
        }
    }

    /**
     * This dialog is built by hand and has no ButtonTypes. Each button therefore sets a result
     * before calling close(), because a Dialog without a cancel button type closes only once a
     * result is set.
     */
    private fun showOfflinePrinterOfflineDialog(owner: Stage) {
        val fontManager = CustomFontManager.getInstance()
        val dialog = Dialog<ButtonType>()
        dialog.initOwner(owner)
        dialog.initModality(Modality.WINDOW_MODAL)
        dialog.initStyle(StageStyle.UNDECORATED)

        val contentBox = VBox(15.0)
        contentBox.alignment = Pos.CENTER
        contentBox.padding = javafx.geometry.Insets(20.0, 30.0, 20.0, 30.0)
        contentBox.style = "-fx-background-color: #fafafa;"

        val titleLabel = Label("打印机离线提示")
        titleLabel.font = fontManager.getCustomFont("BOLD", 16.0)
        titleLabel.style = "-fx-text-fill: #1a237e;"
        contentBox.children.add(titleLabel)

        val messageLabel = Label("检测到打印机离机，请检查打印机连接状态。")
        messageLabel.font = fontManager.getCustomFont("NORMAL", 14.0)
        messageLabel.style = "-fx-text-fill: #424242; -fx-wrap-text: true;"
        messageLabel.maxWidth = 400.0
        contentBox.children.add(messageLabel)

        val buttonBox = HBox(15.0)
        buttonBox.alignment = Pos.CENTER
        buttonBox.padding = javafx.geometry.Insets(15.0, 0.0, 0.0, 0.0)

        val okButton = Button("确定")
        okButton.prefWidth = 80.0
        okButton.prefHeight = 32.0
        okButton.font = fontManager.getCustomFont("NORMAL", 13.0)
        okButton.style =
            "-fx-background-color: #3949ab; -fx-text-fill: white; -fx-background-radius: 4; -fx-cursor: hand;"
        okButton.setOnAction {
            dialog.result = ButtonType.OK
            dialog.close()
        }
        buttonBox.children.add(okButton)

        val laterButton = Button("稍后提醒")
        laterButton.prefWidth = 80.0
        laterButton.prefHeight = 32.0
        laterButton.font = fontManager.getCustomFont("NORMAL", 13.0)
        laterButton.style =
            "-fx-background-color: #ffffff; -fx-text-fill: #3949ab; -fx-border-color: #3949ab; -fx-border-width: 1; -fx-background-radius: 4; -fx-cursor: hand;"
        // Only this button pauses the offline check, for 120 seconds. The OK button just closes
        // the dialog, so the next offline event shows it again.
        laterButton.setOnAction {
            log.info("[离线模式] 用户选择稍后提醒，暂停打印机离线检测 2 分钟")
            printStationService.pausePrinterOfflineCheck(2 * 60)
            dialog.result = ButtonType.CANCEL
            dialog.close()
        }
        buttonBox.children.add(laterButton)

        contentBox.children.add(buttonBox)

        dialog.dialogPane.content = contentBox
        dialog.dialogPane.style =
            "-fx-background-color: #fafafa; -fx-border-color: #c0c0c0; -fx-border-width: 1; -fx-background-radius: 8;"

        dialog.show()
    }

    // show/hide printer error dialog
    internal var previousDialog: Dialog<ButtonType>? = null

    @EventListener
    fun printerErrorEvent(event: PrinterErrorEvent) {
        // The listener acts only while showPrinterError is false. Once the close button has set it
        // to true, both show and hide events are ignored until the five-second timeline below
        // resets it.
        if (!systemService.showPrinterError) {

            Platform.runLater {

                if (event.show) {

                    // Any dialog recorded from an earlier event is closed first, so that at most
                    // one recorded error dialog stays up.
                    previousDialog?.let {
                        it.close()
                        it.hide()
                    }

                    val dialog = Dialog<ButtonType>()
                    dialog.initStyle(StageStyle.UNDECORATED)
                    dialog.initModality(Modality.WINDOW_MODAL)
                    dialog.dialogPane.style = "-fx-width: 10%; -fx-padding: 10%; -fx-font-size: 20px; -fx-text-fill: #ff0000; -fx-border-style: solid; -fx-border-width:1px; -fx-border-color:rgb(64,64,64)"
                    dialog.headerText = ""
                    
                    val titleLabel = Label("设备故障提示")
                    titleLabel.font = CustomFontManager.getInstance().getCustomFont("BOLD", 30.0)
                    titleLabel.style = "-fx-text-fill: #ff0000;"
                    val pane = dialog.dialogPane
                    val box = VBox()
                    box.children.add(titleLabel)
                    box.children.add(Label("\n"))
                    // The contact line is appended only when cellPhone is non-empty and differs
                    // from the fixed number in this check; otherwise only the apology text is
                    // shown.
                    if (systemService.cellPhone != "13000000000" && systemService.cellPhone.isNotEmpty()) {
                        box.children.add(
                            Label(
                                "您好，因为系统检测到打印机故障，不能提供打印服务。对由此造成的不便，我们深表歉意。\n\n如有问题请联系:" + systemService.cellPhone
                            )
                        )
                    } else {
                        box.children.add(
                            Label("您好，因为系统检测到打印机故障，不能提供打印服务。对由此造成的不便，我们深表歉意。")
                        )
                    }
                    box.style = "-fx-alignment: center;"
                    pane.content = box

                    // The first slideshow stage owns the dialog. With no slideshow up, a new Stage
                    // that is never shown serves as the owner.
                    if (adSetSceneList.isNotEmpty()) adSetSceneList.stream().findFirst()
                        .ifPresent { scene -> dialog.initOwner(scene.stage) }
                    else {
                        val stage = Stage()
                        dialog.initOwner(stage)
                    }
                    // Create button
                    val closeButton = ButtonType("关闭", ButtonBar.ButtonData.OK_DONE)
                    dialog.dialogPane.buttonTypes.add(closeButton)
                    // showAndWait blocks this runLater task in a nested event loop, so the code
                    // below runs only after the dialog has been dismissed.
                    val optional = dialog.showAndWait()
                    // Only a press of the close button records the dialog and raises the flag. Any
                    // other way of closing leaves previousDialog unchanged.
                    optional.ifPresent { result ->
                        if (result == closeButton) {
                            previousDialog = dialog
                            systemService.showPrinterError = true
                        }
                    }

                    // create a thread which will close the dialog after 5 seconds
                    Thread {
                        // After five seconds, onFinished acts only if previousDialog is non-null.
                        // It then closes both dialogs, clears the record and lowers the flag, so
                        // that later error events are handled again.
                        val timeline = Timeline(KeyFrame(javafx.util.Duration.seconds(5.0)))
                        timeline.onFinished = EventHandler {
                            previousDialog?.let {
                                it.close()
                                it.hide()
                                dialog.close()
                                dialog.hide()
                                systemService.showPrinterError = false
                                previousDialog = null
                            }
                        }
                        timeline.play()
                    }.start()

                } else {
                    // A hide event closes only the dialog recorded in previousDialog and forgets
                    // it.
                    previousDialog?.let {
                        it.close()
                        it.hide()
                        previousDialog = null
                    }
                }
            }
        }
    }

    // whether the home notice dialog is currently showing
    internal var isShowingHomeNoticeDialog = false

    @EventListener
    fun onHomeNoticeEvent(event: HomeNoticeEvent) {
        // 如果已经在显示弹窗，跳过重复请求
        if (isShowingHomeNoticeDialog) {
            // A notice that arrives while another is showing is logged and dropped, not queued.
            log.info("[HomeNotice] 弹窗正在显示中，跳过重复请求: ${event.message.message}")
            return
        }

        // Without a slideshow stage the notice is dropped, and the flag stays false.
        if (adSetSceneList.isNotEmpty()) {
            // The flag is set before posting to the FX thread, so a second event that arrives
            // before the dialog exists is already rejected.
            isShowingHomeNoticeDialog = true

            Platform.runLater {
                val dialog = Dialog<ButtonType>()
                dialog.initStyle(StageStyle.UNDECORATED)
                dialog.initModality(Modality.WINDOW_MODAL)
                dialog.initOwner(adSetSceneList[0].stage)
                dialog.dialogPane.prefWidth = 500.0
                dialog.dialogPane.style =
                    "-fx-padding: 30px; -fx-font-size: 24px; -fx-border-style: solid; -fx-border-width:1px; -fx-border-color:rgb(64,64,64)"
                dialog.headerText = "温馨提示"
                dialog.contentText = event.message.message
                // 设置对话框内容最大宽度，触发文字自动换行
                Platform.runLater {
                    dialog.dialogPane.lookup(".content.label")?.style = 
                        "-fx-wrap-text: true; -fx-max-width: 440px;"
                }

                // Create button
                val cancelRestartButtonType =
                    ButtonType(" 好的 ", ButtonBar.ButtonData.OK_DONE)
                dialog.dialogPane.buttonTypes.setAll(
                    cancelRestartButtonType
                )
                val cancelRestartButton = dialog.dialogPane.lookupButton(cancelRestartButtonType) as Button
                cancelRestartButton.prefWidth = 200.0

                // Clearing the flag here lets the next notice show once this one is dismissed by
                // hand.
                cancelRestartButton.addEventFilter(
                    ActionEvent.ACTION,
                    EventHandler<ActionEvent> {
                        isShowingHomeNoticeDialog = false
                        dialog.hide()
                    }
                )
                dialog.show()

                // duration.seconds counts whole seconds. For a 5-second duration, i runs 5, 4, 3,
                // 2, 1, 0, giving six one-second sleeps (about 6 seconds), and the button shows
                // the adset.ok message with each value in turn. A zero duration gets no countdown,
                // and the dialog stays until pressed.
                if (event.message.duration.seconds > 0) {
                    // create a thread which will close the dialog after duration seconds
                    Thread {
                        for (i in event.message.duration.seconds downTo 0) {
                            Thread.sleep(1000)
                            Platform.runLater {
                                cancelRestartButton.setText(
                                    I18nMessageUtils.getMessage(
                                        "adset.ok",
                                        *arrayOf(i)
                                    )
                                )
                            }
                        }

                        // delay time reached, hide the dialog
                        Platform.runLater {
                            // The isShowing check means a notice already closed by hand does not
                            // clear the flag a second time, which could belong to a newer notice
                            // by then.
                            if (dialog.isShowing) {
                                isShowingHomeNoticeDialog = false
                                dialog.hide()
                            }
                        }
                    }.start()
                }
            }

        }
    }

    override fun showAdSlideShowStages(primaryStage: Stage?) {
        // Setting this property to exactly "true" turns the slideshow off completely.
        if (System.getProperty("com.evtazo.joyspace.home.disableAdSlideShow", "false") == "true") {
            return
        }

        val adMediaDir = getAdMediaDir()
        if (adSetSceneList.isEmpty()) {
            val screens = Screen.getScreens()
            var index = 1
            val multiScreen = settingService.multiScreen
            for (screen in screens) {
                // Example with 3 screens: "13" puts stages on screens 1 and 3. "3" with only 2
                // screens fails the size test, and an empty value also goes to the else branch,
                // which shows only the first listed screen and returns. Screens are numbered from
                // 1 in Screen.getScreens order, and each screen is selected by a substring match
                // on its number.
                if (multiScreen.isNotEmpty() && (multiScreen.length != 1 || multiScreen.toInt() <= screens.size)) {
                    if (multiScreen.contains(index.toString())) {
                        // The primary screen reuses the application's primary stage when one is
                        // given, so no second window appears there.
                        val adSetStage = if (primaryStage != null && screen == Screen.getPrimary()) {
                            primaryStage
                        } else {
                            // create a new stage for the ad set on other screen
                            Stage()
                        }
                        showAdSliderShow(adSetStage, adMediaDir, screen)
                    }
                    index++
                } else {
                    val adSetStage = if (primaryStage != null && screen == Screen.getPrimary()) {
                        primaryStage
                    } else {
                        // create a new stage
                        Stage()
                    }
                    showAdSliderShow(adSetStage, adMediaDir, screen)
                    return
                }
            }
        } else {
            // Existing stages are kept and only given the current media directory and a restarted
            // playback. This is how a finished download takes effect.
            adSetSceneList.forEach { adSetScene ->
                adSetScene.controller.loadMediaDir(adMediaDir!!)
                adSetScene.controller.startMediaPlayback()
            }
        }

    }

    /**
     * The position and size are set before full screen is turned on, so the stage is already on
     * the target screen when it fills it. Always-on-top keeps the ads above other windows.
     */
    private fun initStageBounds(stage: Stage, screen: Screen) {
        val bounds = screen.bounds
        stage.isAlwaysOnTop = true
        stage.isIconified = false
        stage.x = bounds.minX
        stage.y = bounds.minY
        stage.width = bounds.width
        stage.height = bounds.height
        stage.isFullScreen = true
    }

    /**
     * Offline mode tries, in order, an adTemplate directory holding images, then the saved set's
     * images directory if it holds images, then ad/default filled from resources. Online mode uses
     * the saved set's images directory if it exists, and otherwise ad/images, which is created on
     * demand and may be empty.
     */
    private fun getAdMediaDir(): File {
        if (settingService.offlineMode) {
            log.info("[离线模式] 检查广告模板目录")
            
            val adTemplateDir = systemService.getFileInWorkingDir("adTemplate")
            // adTemplate is created even when empty, so an operator can drop images into it.
            if (!adTemplateDir.exists()) {
                adTemplateDir.mkdirs()
                log.info("[离线模式] 创建广告模板目录: {}", adTemplateDir.absolutePath)
            }
            
            val templateImages = getImagesFromDir(adTemplateDir)
            if (templateImages.isNotEmpty()) {
                log.info("[离线模式] 使用 adTemplate 目录下的 {} 张图片", templateImages.size)
                return adTemplateDir
            }
            
            if (_currentAdSet != null) {
                val adSetDir = getAdSetDir(_currentAdSet!!)
                val adImagesDir = File(adSetDir, "images")
                if (adImagesDir.exists() && getImagesFromDir(adImagesDir).isNotEmpty()) {
                    log.info("[离线模式] 使用现有广告目录")
                    return adImagesDir
                }
            }
            
            val defaultAdDir = setupDefaultAd()
            log.info("[离线模式] 使用默认广告")
            return defaultAdDir
        }
        
        return if (_currentAdSet != null) {
            val adSetDir = getAdSetDir(_currentAdSet!!)
            val adImagesDir = File(adSetDir, "images")
            if (adImagesDir.exists()) {
                adImagesDir
            } else {
                val dir = systemService.getFileInWorkingDir("ad", "images")
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                dir
            }
        } else {
            val dir = systemService.getFileInWorkingDir("ad", "images")
            if (!dir.exists()) {
                dir.mkdirs()
            }
            dir
        }
    }

    /**
     * The extension test compares lowercase names, so "AD.JPG" counts. Files are sorted by name,
     * and a missing directory or a null listing gives an empty list.
     */
    private fun getImagesFromDir(dir: File): List<File> {
        if (!dir.exists() || !dir.isDirectory) {
            return emptyList()
        }
        
        return dir.listFiles { file ->
            file.isFile && IMAGE_EXTENSIONS.any { ext ->
                file.name.lowercase().endsWith(ext)
            }
        }?.sortedBy { it.name }?.toList() ?: emptyList()
    }

    /**
     * 设置默认广告目录：
     * 如果默认广告目录 ad/default 下存在图片，直接返回。
     * 否则，从resources中复制所有的系统默认图片到该目录，返回。
     * @return 默认的ad照片所在的目录
     */
    private fun setupDefaultAd(): File {
        val defaultAdDir = systemService.getFileInWorkingDir("ad", "default")
        if (!defaultAdDir.exists()) {
            defaultAdDir.mkdirs()
        }
        
        // 检查目录下是否已有图片
        val existingImages = getImagesFromDir(defaultAdDir)
        // Images already present are reused, so the resources are copied only the first time or
        // after the directory has been emptied.
        if (existingImages.isNotEmpty()) {
            return defaultAdDir
        }
        
        // 从 resources 复制所有默认图片（支持多张图片）
        try {
            copyAllResourceImages(defaultAdDir)
        } catch (e: Exception) {
            log.error("Failed to setup default ad", e)
            // 如果复制失败，创建一个占位文件
            createPlaceholderImage(defaultAdDir)
        }
        
        return defaultAdDir
    }

    companion object {
        internal val log = LoggerFactory.getLogger(AdSetServiceImpl::class.java)

        /**
         * Used by getImagesFromDir. copyAllResourceImages matches against its own list with the
         * same five extensions.
         */
        private val IMAGE_EXTENSIONS = arrayOf(".jpg", ".jpeg", ".png", ".gif", ".bmp")
    }

    /**
     * 从 resources 目录复制所有默认广告图片
     * 根据屏幕方向选择使用横屏或竖屏广告
     * 如果没有复制到任何图片，复制单个 default.jpg
     */
    private fun copyAllResourceImages(targetDir: File) {
        val screen = Screen.getPrimary()
        val screenWidth = screen.visualBounds.width
        val screenHeight = screen.visualBounds.height
        // Portrait means the usable area is narrower than it is tall. A 1080x1920 screen picks the
        // vertical directory, and a square screen counts as landscape.
        val isPortrait = screenWidth < screenHeight
        
        val resourceDir = if (isPortrait) {
            "/images/localDefaultAd/vertical"
        } else {
            "/images/localDefaultAd"
        }
        
        log.info("屏幕方向: ${if (isPortrait) "竖屏" else "横屏"} (${screenWidth}x${screenHeight}), 使用资源目录: $resourceDir")
        
        val imageExtensions = listOf(".jpg", ".jpeg", ".png", ".gif", ".bmp")
        
        var copiedCount = 0
        // The URL protocol selects the copy strategy: "file" lists a real directory, "jar" scans
        // the archive entries, and anything else, including a missing resource, probes a fixed
        // list of names.
        val resourceUrl = this.javaClass.getResource(resourceDir)
        
        if (resourceUrl != null && resourceUrl.protocol == "file") {
            // 开发模式：资源在文件系统中
            val resourceFile = File(resourceUrl.toURI())
            if (resourceFile.isDirectory) {
                // Only plain files are copied, so the landscape directory's vertical subfolder is
                // never copied along with it. A failed copy is logged and the loop goes on with
                // the next file.
                resourceFile.listFiles { file ->
                    file.isFile && imageExtensions.any { file.name.endsWith(it, ignoreCase = true) }
                }?.forEach { sourceFile ->
                    val targetFile = File(targetDir, sourceFile.name)
                    try {
                        Files.copy(sourceFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                        log.info("Copied default ad image: {} -> {}", sourceFile.name, targetFile.absolutePath)
                        copiedCount++
                    } catch (e: IOException) {
                        log.error("Failed to copy image: ${sourceFile.name}", e)
                    }
                }
            }
        } else {
            // 生产模式：资源在 JAR 包内，扫描目录中的所有图片文件
            log.info("生产模式：资源在 JAR 包内，尝试扫描资源文件")
            if (resourceUrl != null && resourceUrl.protocol == "jar") {
                try {
                    val jarUri = resourceUrl.toURI()
                    // For a URI such as jar:file:/C:/app/home.jar!/images/localDefaultAd, the part
                    // before "!" is file:/C:/app/home.jar and the entry prefix is
                    // images/localDefaultAd. The next two lines strip "file:/" and URL-decode the
                    // rest, so %20 becomes a space.
                    val jarPath = jarUri.schemeSpecificPart.substringBefore("!")
                    val jarEntryPath = jarUri.schemeSpecificPart.substringAfter("!/")
                    
                    val rawJarPath = jarPath.substringAfter("file:/")
                    val decodedJarPath = java.net.URLDecoder.decode(rawJarPath, "UTF-8")
                    
                    val jarFile = java.io.File(decodedJarPath)
                    JarFile(jarFile).use { jar ->
                        val entries = jar.entries().asSequence()
                            .filter { !it.isDirectory }
                            .filter { it.name.startsWith(jarEntryPath) }
                            .filter { entry ->
                                // only image files directly inside the resource directory
                                val relativePath = entry.name.removePrefix(jarEntryPath).trimStart('/')
                                // Only direct children survive. With the landscape prefix,
                                // images/localDefaultAd/vertical/a.jpg leaves vertical/a.jpg,
                                // which contains "/" and is skipped.
                                !relativePath.contains("/") &&
                                    imageExtensions.any { ext -> relativePath.endsWith(ext, ignoreCase = true) }
                            }
                        
                        entries.forEach { entry ->
                            val fileName = entry.name.substringAfterLast("/")
                            val targetFile = File(targetDir, fileName)
                            jar.getInputStream(entry).use { input ->
                                Files.copy(input, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                                log.info("Copied default ad image from JAR: {} -> {}", fileName, targetFile.absolutePath)
                                copiedCount++
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any failure here, such as a bad path or an unreadable jar, ends the scan.
                    // Files already copied still count toward copiedCount.
                    log.error("从 JAR 包读取资源失败: $resourceDir", e)
                }
            } else {
                log.warn("无法扫描资源目录，使用回退方案")
                // 回退方案：尝试读取常见的文件名
                val possibleImageNames = listOf(
                    "ad_01.jpg", "ad_02.jpg", "ad_03.jpg", "ad_04.jpg", "ad_05.jpg",
                    "ad_01.png", "ad_02.png", "ad_03.png", "ad_04.png", "ad_05.png",
                    "default.jpg", "default.png"
                )
                
                // Each of the twelve names is tried, and a name with no resource behind it is
                // silently skipped.
                for (imageName in possibleImageNames) {
                    val resourcePath = "$resourceDir/$imageName"
                    val resourceStream = this.javaClass.getResourceAsStream(resourcePath)
                    if (resourceStream != null) {
                        val targetFile = File(targetDir, imageName)
                        try {
                            try {
                                Files.copy(resourceStream, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                                log.info("Copied default ad image: {} -> {}", imageName, targetFile.absolutePath)
                                copiedCount++
                            } catch (e: IOException) {
                                log.error("Failed to copy image: $imageName", e)
                            }
                        } finally {
                            // The stream is closed whether or not the copy succeeded, and a
                            // failure to close is ignored.
                            try {
                                resourceStream.close()
                            } catch (e: IOException) {
                                // ignore close failure
                            }
                        }
                    }
                }
            }
        }
        
        // When nothing was copied, one default.jpg is tried as a last resort. If that resource is
        // missing too, nothing is written and no exception reaches setupDefaultAd, so no
        // placeholder is created either.
        if (copiedCount == 0) {
            // 如果所有方式都失败，尝试复制单个 default 图片
            copySingleDefaultImage(targetDir, isPortrait)
        } else {
            log.info("Copied $copiedCount default ad images from $resourceDir")
        }
    }
    
    /**
     * 复制单个 default 图片
     */
    private fun copySingleDefaultImage(targetDir: File, isPortrait: Boolean) {
        // This matches the caller's orientation choice, so the fallback image comes from the same
        // directory.
        val resourceDir = if (isPortrait) {
            "/images/localDefaultAd/vertical"
        } else {
            "/images/localDefaultAd"
        }
        
        val defaultImageResource = this.javaClass.getResourceAsStream("$resourceDir/default.jpg")
        if (defaultImageResource != null) {
            val targetFile = File(targetDir, "default.jpg")
            try {
                try {
                    Files.copy(defaultImageResource, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                    log.info("Copied default ad image to {}", targetFile.absolutePath)
                } catch (e: IOException) {
                    log.error("Failed to copy default image", e)
                }
            } finally {
                try {
                    defaultImageResource.close()
                } catch (e: IOException) {
                    // ignore close failure
                }
            }
        }
    }

    /**
     * 创建占位文件（当所有尝试都失败时）
     */
    private fun createPlaceholderImage(targetDir: File) {
        val placeholderFile = File(targetDir, "placeholder.txt")
        try {
            placeholderFile.writeText("No default ad images available")
            log.warn("Created placeholder file as no default images found")
        } catch (e: Exception) {
            log.error("Failed to create placeholder", e)
        }
    }


    override fun startUpdateAdSet(adSetDTO: AdSetDTO) {
        if (settingService.offlineMode) {
            log.info("[离线模式] 跳过从服务器下载广告")
            return
        }

        // Offline mode returns above without downloading. Online, a request that arrives while
        // another download runs is dropped, not queued.
        if (!_updatingAdSet.get()) {
            _updatingAdSet.set(true)
            threadPoolManager.submitCommonTask {
                try {
                    // set the uuid
                    val uuid = UUID.randomUUID().toString()
                    // A fresh random id without hyphens (32 characters) gives every download its
                    // own directory name, even when id and updateTime repeat.
                    uuid.replace("-", "").also { adSetDTO.uuid = it }
                    downloadAdSet(adSetDTO)
                    // Rebuilds or reloads the slideshow from the new set on the FX thread. Before
                    // HomeApplication has set the primary stage, it shows the new set itself.
                    Platform.runLater {
                        if (systemService.primaryStage != null) showAdSlideShowStages(systemService.primaryStage)
                    }
                } catch (ex: Exception) {
                    // Any failure, whether in downloading, copying or saving, is only printed, and
                    // the previous set stays current.
                    Utils.printStackTrace(ex)
                } finally {
                    // The progress message is always removed and the guard always released, even
                    // after a failure.
                    eventPublisher.publishEvent(DeleteMessageEvent(group = "AdSetUpdateProgress"))
                    _updatingAdSet.set(false)
                }
            }
        }
    }

    override fun getAdSetDir(adSet: AdSetDTO): File {
        val dirPath = "ad"
        // For example, id 7 with updateTime "10:15:00" and uuid "ab12" gives ad/7_10-15-00_ab12.
        // Colons are replaced because Windows file names cannot contain them.
        val adSetDirName = "${adSet.id}_${adSet.updateTime.replace(':', '-')}_${adSet.uuid}"
        return systemService.getDirInWorkingDir(dirPath, adSetDirName)
    }

    override fun clearAdSetRecords() {
        // Only the record is cleared, and the image directories already on disk stay.
        _currentAdSet = null
        // remove the saved ad.json
        systemService.getFileInWorkingDir("ad", "ad.json").delete()
    }

    private fun downloadAdSet(adSetDTO: AdSetDTO) {
        log.info("Start download AdSet id=: ${adSetDTO.id}, updateTime=${adSetDTO.updateTime}")

        // Ad Set Image Root Directory
        val adSetRootDir = File(settingService.workingDir, "ad")

        // Ad Set Directory
        val adSetDir = getAdSetDir(adSetDTO)

        // Ad Set Image Directory
        val adSetImgDir = File(adSetDir, "images").also { it.mkdirs() }

        // get previous downloaded Ad Set (if exists) and copy Ad Image
        val oldAdSetDir = adSetRootDir.listFiles()?.firstOrNull { it != adSetDir }
        val oldAdSetImgDir = oldAdSetDir?.let { File(it, "images") }

        // progress messages
        val messages = arrayOf(
            Message(
                "AdSetUpdateTitle",
                "AdSetUpdateProgress",
                "正在更新轮播广告",
                messageType = MessageType.LOADING
            ),
            Message(
                "AdSetUpdateProgress",
                "AdSetUpdateProgress",
                "0",
                messageType = MessageType.PROGRESS
            )
        )
        // Each update event carries a loading title and a progress value under the same group,
        // which startUpdateAdSet deletes once the download finishes.
        eventPublisher.publishEvent(UpdateMessageEvent(*messages))
        val allImageFiles = arrayListOf<AdSetImageFileDTO>()
        allImageFiles.addAll(adSetDTO.imageFiles)
        allImageFiles.addAll(adSetDTO.joySpaceAdImageFiles)
        // Progress after each file is (index + 1) / total; with 4 files the values are 0.25, 0.5,
        // 0.75 and 1.0. An empty list skips the loop, so no division by zero happens.
        allImageFiles.forEachIndexed { progress, adImgFile ->
            val imgFileName = "${adImgFile.fileName}.${adImgFile.fileType}"
            val imgFile = resolveFileInDir(adSetImgDir, imgFileName)
            val oriImgFile =
                oldAdSetImgDir?.let { resolveFileInDir(it, imgFileName) }
            // A name that resolves outside the images directory is skipped, so that file is
            // neither copied nor downloaded.
            if (imgFile == null) {
                log.warn("Skip AdSet image file with invalid name: {}", imgFileName)
            } else if (oriImgFile != null && oriImgFile.exists()) {
                log.info("Copy AdSet image file ${oriImgFile.absolutePath} to ${imgFile.absolutePath}")
                // The old copy overwrites any partial file left in the new directory.
                oriImgFile.copyTo(imgFile, true)
            } else {
                // download Ad Image File
                log.info("Download AdSet image file ${adImgFile.fileName}.${adImgFile.fileType} to ${imgFile.absolutePath}")
                fileDownloadService.downloadFile(adImgFile.url, imgFile)
            }

            // progress messages
            val messages = arrayOf(
                Message(
                    "AdSetUpdateTitle",
                    "AdSetUpdateProgress",
                    "正在更新轮播广告",
                    messageType = MessageType.LOADING
                ),
                Message(
                    "AdSetUpdateProgress",
                    "AdSetUpdateProgress",
                    "${(progress + 1.0) / allImageFiles.size}",
                    messageType = MessageType.PROGRESS
                )
            )
            eventPublisher.publishEvent(UpdateMessageEvent(*messages))
        }

        // write JSON data to ad.json
        val adSetFile = systemService.getFileInWorkingDir("ad", "ad.json")
        // ad.json is written only after every image has been handled, so an exception earlier
        // leaves both the old ad.json and _currentAdSet in place.
        objectMapper.writeValue(adSetFile, adSetDTO)
        _currentAdSet = adSetDTO

        // 删除所有旧版本目录(不含adSetDir)
        adSetRootDir.listFiles()?.forEach { oldDir ->
            if (oldDir.isDirectory && oldDir != adSetDir) {
                oldDir.deleteRecursively()
            }
        }
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before the check. "a.jpg" becomes
     * baseDir/a.jpg and "sub/a.jpg" is allowed, while "../a.jpg" (outside the directory) and "."
     * (the directory itself) both return null.
     */
    private fun resolveFileInDir(baseDir: File, name: String): File? {
        val basePath = baseDir.canonicalFile.toPath()
        val filePath = File(baseDir, name).canonicalFile.toPath()
        return if (filePath != basePath && filePath.startsWith(basePath)) filePath.toFile() else null
    }

    /**
     * Voice events are passed to every slideshow controller. Nothing happens while no stage is
     * registered.
     */
    @EventListener
    fun onOpenMainPageVioce(event: OpenVoiceMessageEvent) {
        adSetSceneList.forEach {
            it.controller.onOpenVoice(event)
        }
    }

    @EventListener
    fun onOpenFinshPageVioce(event: OpenFinshVoiceMessageEvent) {
        adSetSceneList.forEach {
            it.controller.onOpenFinshVoice(event)
        }
    }

    @EventListener
    fun onDeleteMessage(event: DeleteMessageEvent) {
        adSetSceneList.forEach {
            it.controller.onDeleteMessage(event)
        }
    }

    @EventListener
    fun onUpdateMessage(event: UpdateMessageEvent) {
        // Messages with a non-zero duration get a timer task that deletes them from every
        // controller after that many milliseconds. Zero-duration messages stay until a
        // DeleteMessageEvent removes them.
        val ms = event.messages.filterNot { it.duration.isZero }
        for (msg in ms) {
            _timer.schedule(object : TimerTask() {
                override fun run() {
                    adSetSceneList.forEach {
                        it.controller.deleteMessage(msg)
                    }
                }
            }, msg.duration.toMillis())
        }

        // The update is forwarded after the deletions are scheduled, so every controller gets each
        // message.
        adSetSceneList.forEach {
            it.controller.onUpdateMessage(event)
        }
    }

    /**
     * The FXML controller comes from the Spring context through the controller factory, and
     * systemService is then set on it directly. Media is loaded before the scene is attached,
     * while showing and registering wait for the FX thread.
     */
    private fun showAdSliderShow(stage: Stage, adMediaDir: File, screen: Screen) {
        val context = HomeSpringApplication.getContext()
        val loader = FXMLLoader(AdSetServiceImpl::class.java.getResource("/fxml/AdSetScene.fxml"))
        loader.setControllerFactory { context.getBean(it) }
        val adSetScene = loader.load<StackPane>()
        val adSetSceneController = loader.getController<AdSetSceneController>()
        adSetSceneController.systemService = this.systemService

        adSetSceneController.loadMediaDir(adMediaDir)

        val scene = Scene(adSetScene)
        // ad scene should be transparent
        scene.fill = Paint.valueOf("#ffffff00")
        stage.scene = scene

        initStageBounds(stage, screen)

        Platform.runLater {
            stage.show()

            // Each shown stage overwrites fatherStage, so with several screens the last one shown
            // wins.
            Constant.fatherStage = stage

            // Minimizing happens only once the system reports itself initialized. Before that,
            // autoMini leaves the stage full screen.
            if (settingService.autoMini) {
                log.info("设置窗体最小化")
                if (systemService.initialized) {
                    stage.isFullScreen = false
                    stage.isIconified = true
                }
            }

            // The FXML must contain a VBox with id printerInfo, or this cast fails. It is visible
            // when the setting is "Yes", null or empty, and hidden for any other value.
            val printerInfo = scene.lookup("#printerInfo") as VBox
            log.debug("是否显示耗材信息为：${settingService.displayConsumablesInformation}")
            if (settingService.displayConsumablesInformation == "Yes" || settingService.displayConsumablesInformation.isNullOrEmpty()) {
                printerInfo.isVisible = true
            } else {
                printerInfo.isVisible = false
            }

            // Load QR Code image if not offline mode
            if (!settingService.offlineMode) {
                val qrCode = settingService.showQrCode
                // The QR code is shown only online, when the setting is not NO_QR_CODE and a file
                // named printStation_<id>.png exists in the current media directory.
                if (qrCode != "NO_QR_CODE") {
                    val printStationId = settingService.printStationId
                    val qrCodeImgFile = File(adMediaDir, "printStation_${printStationId}.png")
                    if (qrCodeImgFile.exists()) {
                        adSetSceneController.showQRCode(qrCodeImgFile, qrCode)
                    }
                }
            }

            adSetSceneController.startMediaPlayback()
            // The scene is registered only after it is shown and playing. Listeners and repeated
            // showAdSlideShowStages calls see the stage only from this point on.
            adSetSceneList.add(AdSetScene(stage, adSetSceneController))
        }
    }

    /**
     * The timer is cancelled first so that no pending deletion reaches a disposed controller. The
     * list is then cleared, so a later showAdSlideShowStages would build new stages.
     */
    @PreDestroy
    fun onDestroy() {
        log.info("AdSetServiceImpl 正在关闭...")
        _timer.cancel()
        adSetSceneList.forEach { scene ->
            scene.controller.dispose()
        }
        adSetSceneList.clear()
        log.info("AdSetServiceImpl 已关闭")
    }

}

/*
 * Boots a JavaFX stage in two phases: start() shows a loading label at once, and startBootApp then
 * gets the Spring context on a background thread. startBootApp queues updateDllFile on the shared
 * thread pool and posts all stage changes back to the FX thread through Platform.runLater. The
 * state it checks picks what lands on top of the ad slideshow: the init dialog, the offline
 * settings dialog, or nothing more. These checks are the init flag, offline mode, licence
 * validity, printer name and a private key file. A boot exception replaces the scene with an error
 * view showing the stack trace.
 */
package com.evtazo.joyspace.home

import com.evtazo.joyspace.home.config.ThreadPoolManager
import com.evtazo.joyspace.home.service.AdSetService
import com.evtazo.joyspace.home.service.ImageProcessService
import com.evtazo.joyspace.home.service.SettingService
import com.evtazo.joyspace.home.service.SystemService
import com.evtazo.joyspace.home.service.camera.base.LicenseService
import com.evtazo.joyspace.home.service.impl.SettingServicePreferenceImpl
import com.evtazo.joyspace.home.ui.showSettingDialog
import com.evtazo.joyspace.home.ui.StartUpErrorController
import com.evtazo.joyspace.home.util.FXMLHelper
import com.evtazo.joyspace.home.util.Utils

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.charset.Charset
import java.util.Properties
import java.util.prefs.Preferences

import javafx.application.Application
import javafx.application.Platform
import javafx.event.EventHandler
import javafx.fxml.FXMLLoader
import javafx.scene.Scene
import javafx.scene.control.Label
import javafx.scene.control.ProgressIndicator
import javafx.scene.layout.BorderPane
import javafx.scene.layout.Pane
import javafx.stage.Stage

import org.slf4j.LoggerFactory
import kotlin.io.use
import kotlin.io.writeText

class HomeApplication : Application() {

    private val log = LoggerFactory.getLogger(HomeApplication::class.java)

    /**
     * Runs on the FX application thread, which must return quickly, so the context lookup is
     * pushed to a separate thread.
     */
    override fun start(primaryStage: Stage) {


        primaryStage.title = "JoySpace Home"

        val progressIndicator = ProgressIndicator()
        progressIndicator.prefHeight = 30.0
        progressIndicator.prefWidth = 30.0
        val loadingLabel = Label("正在启动, 请稍候...")
        loadingLabel.graphic = progressIndicator

        val scene = Scene(BorderPane(loadingLabel))
        primaryStage.scene = scene
        primaryStage.width = 600.0
        primaryStage.height = 400.0


        // Hiding the primary stage ends the whole JVM, so background threads and the ad stages
        // cannot keep the process alive.
        primaryStage.onHidden = EventHandler {
            System.exit(0)
        }

        // The handler is set before show(), so it fires on this first showing, and the loading
        // label is painted before the slow context lookup begins.
        primaryStage.onShown = EventHandler {
            val thread = Thread { startBootApp(primaryStage) }
            thread.start()
        }
        primaryStage.show()

        // Closing hides the stage, which then reaches the onHidden handler above and exits.
        primaryStage.onCloseRequest = EventHandler {
            log.info("stage is closing ")
            primaryStage.close()

        }

    }

    /**
     * Runs off the FX thread, so every stage or dialog call is wrapped in Platform.runLater.
     */
    private fun startBootApp(primaryStage: Stage) {

        // Only exceptions thrown before the runLater block is queued reach this catch; code inside
        // that block runs later on the FX thread.
        try {
            val appContext = HomeSpringApplication.getContext()

            FXMLHelper.setApplicationContext(appContext)

            val systemService = appContext.getBean(SystemService::class.java)
            val threadPoolManager = appContext.getBean(ThreadPoolManager::class.java)

            // The file work runs alongside the UI branch below, and updateDllFile logs its own
            // failures instead of letting them reach this catch.
            threadPoolManager.submitCommonTask {
                updateDllFile()
            }

            val settingService = systemService.settingService
            Platform.runLater {

                var title = "JoySpace Home"
                // A station ID of zero or below is treated as unset and left out of the title.
                if (settingService.printStationId > 0) {
                    title += " / 自助机ID: " + settingService.printStationId
                }


                // The suffix is added only when the property parses as a positive integer: "57"
                // gives " / 版本号: b57", while "1.2" becomes -1 and "0" stays 0, so both are
                // skipped.
                val version = System.getProperty("com.evtazo.joyspace.home.version", "")
                if (version.isNotEmpty()) {
                    val versionNum = version.toIntOrNull() ?: -1
                    if (versionNum > 0) {
                        title += " / 版本号: b" + version
                    }

                }

                primaryStage.title = title

                // Stored before any dialog opens, so the services can reach the stage.
                systemService.primaryStage = primaryStage

                val adSetService = appContext.getBean(AdSetService::class.java)
                log.info("启动广告界面作为背景")
                // The slideshow is opened first as a background, and any dialog chosen below is
                // then shown over it.
                adSetService.showAdSlideShowStages(primaryStage)

                // Decision order: not initialized shows the init dialog. Offline with an invalid
                // licence shows the init dialog. Offline with no printer name shows settings
                // without a password check. Online without the key file shows the init dialog. Any
                // other case adds nothing.
                if (!systemService.initialized) {
                    log.info("系统未初始化，显示初始化对话框")
                    systemService.showInitDialog(primaryStage)
                } else {
                    log.info("系统已初始化，offlineMode=${settingService.offlineMode}")

                    if (settingService.offlineMode) {
                        val licenseService = appContext.getBean(LicenseService::class.java)
                        log.info("离线模式，许可证有效=${licenseService.isLicenseVaild}")

                        if (!licenseService.isLicenseVaild) {
                            log.info("[离线模式] 许可证无效，显示初始化对话框进行验证")
                            systemService.showInitDialog(primaryStage)
                        } else {
                            val requiredFieldsOk = checkOfflineRequiredFields(settingService)
                            log.info("离线模式必填项检查: printerName=${settingService.printerName}, password=${if (settingService.printStationPassword.isNullOrEmpty()) "空" else "已设置"}, 结果=$requiredFieldsOk")
                            if (!requiredFieldsOk) {
                                log.info("[离线模式] 必填项未填写，显示设置界面")
                                showSettingDialog(primaryStage, settingService, checkPassword = false, isOfflineRequired = true)
                            }
                        }
                    } else {
                        val hasValidInit = checkOnlineInitialized(settingService)
                        log.info("在线模式初始化检查: hasValidInit=$hasValidInit")
                        if (!hasValidInit) {
                            log.info("[在线模式] 未找到有效的初始化信息，显示初始化对话框")
                            systemService.showInitDialog(primaryStage)
                        }
                    }
                }
            }



        } catch (e: Exception) {
            Utils.printStackTrace(e)

            // The trace is rendered to a string as well, because the error screen needs it as
            // text.
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            e.printStackTrace(pw)

            showStartUpErr(primaryStage, sw.toString())
        }
    }

    private fun showStartUpErr(primaryStage: Stage, errorText: String) {


        Platform.runLater {

            // The FXML view replaces the loading scene in the same stage, and its controller
            // receives the trace text before the swap.
            val fxmlLoader = FXMLLoader(javaClass.getResource("/fxml/StartUpError.fxml"))

            val pane = fxmlLoader.load<Pane>()
            val controller = fxmlLoader.getController<StartUpErrorController>()


            controller.setErrorText(errorText)

            primaryStage.title = "启动失败"
            primaryStage.scene = Scene(pane)
        }

    }

    private fun checkOfflineRequiredFields(settingService: com.evtazo.joyspace.home.service.SettingService): Boolean {
        // The printer name is the only required field here; the password is logged by the caller
        // but not checked.
        return !settingService.printerName.isNullOrEmpty()
    }

    private fun checkOnlineInitialized(settingService: com.evtazo.joyspace.home.service.SettingService): Boolean {
        val workingDir = settingService.workingDir
        if (workingDir.isNullOrEmpty()) {
            return false
        }
        // The path is resolved under the working dir, so an unset working dir counts as not
        // initialized before any file check.
        val privKeyFile = File(workingDir, "security/priv.key")
        return privKeyFile.exists()
    }

    /**
     * The steps run in order, and the first exception skips the rest and is only logged.
     */
    private fun updateDllFile() {
        try {
            val appContext = HomeSpringApplication.getContext()
            val systemService = appContext.getBean(SystemService::class.java)
            val imageProcessService = appContext.getBean(ImageProcessService::class.java)
            imageProcessService.initCommonIccFiles()
            imageProcessService.initDefaultIccFiles()
            systemService.updateAllBinFiles()
            systemService.createResetBatchFiles()
            // parameters.raw holds the launch arguments. The safe cast yields null for any other
            // SettingService implementation, so conversion runs only when the settings are still
            // preference-backed.
            if (parameters.raw.contains("SettingInFile")) {
                if (systemService.settingService as? SettingServicePreferenceImpl != null) {
                    convertToFileSetting(systemService)
                }
            }

        } catch (e: Exception) {
            log.error("update dll file have a err:", e)
        }
    }

    // Moves the preference-based settings into settings.xml under the working dir and restarts
    private fun convertToFileSetting(systemService: SystemService) {

        // If the property is missing, exeDir is null, and File then resolves the marker name as a
        // plain relative path.
        val exeDir = System.getProperty("com.evtazo.joyspace.home.exedir", null)

        val launchWorkingDirSettingFile = File(exeDir, "JoySpaceHome.exe.workingdir")
        // Recreating the marker first works as a write check, and an IOException stops the
        // conversion before any preference is read.
        try {
            launchWorkingDirSettingFile.delete()
            launchWorkingDirSettingFile.createNewFile()
        } catch (e: IOException) {
            log.error("Convert to file setting failed, need to run as administrator", e)
            return
        }

        var workingDir = ""
        val prop = Properties()
        val pref = Preferences.userNodeForPackage(SettingService::class.java)
        val ss = pref.keys()
        // working_dir is kept out of the properties because it names the target folder and becomes
        // the marker's content; every other key is copied as a string.
        for (name in ss) {
            if (name == "working_dir") {
                workingDir = pref.get(name, "")
            } else {
                prop.setProperty(name, pref.get(name, ""))
            }

        }

        val settingFile = File(workingDir, "settings.xml")
        // use closes the stream even if storeToXML throws.
        FileOutputStream(settingFile).use { prop.storeToXML(it, null) }

        // Written after settings.xml exists, so the marker never points at a folder that lacks the
        // file.
        launchWorkingDirSettingFile.writeText(workingDir, Charset.defaultCharset())

        log.info("Converted to file setting success, restarting home")

        // A restart is needed for the new file-backed settings to be picked up.
        systemService.restartApplication()
    }
}

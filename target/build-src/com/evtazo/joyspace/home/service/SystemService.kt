package com.evtazo.joyspace.home.service

import java.io.File

import javafx.stage.Stage
import javafx.stage.Window

/**
 * Shared application state plus working-directory helpers. PHOTOME_PRINTER_MODEL_NAME has a
 * default getter, so every implementation returns "photome" unless it overrides it.
 */
interface SystemService {
    var initialized: Boolean

    var showPrinterError : Boolean

    var cellPhone: String

    var suspendScheduledTasks: Boolean;

    var primaryStage: Stage?

    val PHOTOME_PRINTER_MODEL_NAME: String
        get() = "photome"

    var ossEndpoint: String?
    var ossAccessKeyId: String?
    var ossAccessKeySecret: String?
    var ossBucketName: String?

    val settingService: SettingService

    fun getFileInWorkingDir(vararg nameComponents: Any): File
    fun getDirInWorkingDir(vararg nameComponents: Any): File
    fun readText(text: String)
    fun showInitDialog(owner: Window)
    fun createResetBatchFiles()
    fun checkBinFiles(vararg fileNames: String): Boolean
    fun updateAllBinFiles()
    fun updateBinFile(binFileName: String)
    fun restartApplication()
}

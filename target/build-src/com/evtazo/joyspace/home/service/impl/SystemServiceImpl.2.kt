package com.evtazo.joyspace.home.service.impl

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Advapi32Util.registryCreateKey
import com.sun.jna.platform.win32.Advapi32Util.registryGetStringValue
import com.sun.jna.platform.win32.Advapi32Util.registryKeyExists
import com.sun.jna.platform.win32.Advapi32Util.registrySetStringValue
import com.sun.jna.platform.win32.Advapi32Util.registryValueExists
import com.sun.jna.platform.win32.WinReg
import com.evtazo.joyspace.home.service.SettingService
import com.evtazo.joyspace.home.service.SystemService
import com.evtazo.joyspace.home.ui.HomeInitController
import com.evtazo.joyspace.home.util.FXMLHelper
import com.evtazo.joyspace.home.util.Utils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.TimeUnit
import javafx.scene.control.Dialog
import javafx.scene.control.DialogPane
import javafx.stage.Modality
import javafx.stage.Stage
import javafx.stage.StageStyle
import javafx.stage.Window
import kotlin.system.exitProcess
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class SystemServiceImpl: SystemService {

	companion object {
		private val log = LoggerFactory.getLogger(SystemServiceImpl::class.java)
	}

	@Autowired
	lateinit var prefSettingService: SettingService

	@Autowired
	lateinit var objectMapper: ObjectMapper

	private var _settingService: SettingService? = null

	override val settingService: SettingService
		get() {
			if (_settingService == null) {
				System.getProperty("com.evtazo.joyspace.home.workingdir", "")
				_settingService = prefSettingService
			}

			return _settingService!!
		}

	private var _primaryStage: Stage? = null

	private var _showPrinterError: Boolean = false

	override var showPrinterError: Boolean
		get() = _showPrinterError
		set(value) {_showPrinterError = value}


	override var cellPhone: String = "10000000000"

	override fun restartApplication() {
		// Runs off the calling thread because it sleeps up to 3 seconds and then ends the JVM. If
		// either the exedir or updatedir property is unset, nothing happens and the app keeps
		// running.
		Thread {
			val exeDir = System.getProperty("com.evtazo.joyspace.home.exedir", null)
			val updateDir = System.getProperty("com.evtazo.joyspace.home.updatedir", null)
			val exeFileName = System.getProperty("com.evtazo.joyspace.home.exefile", "JoySpaceHome.exe")

			if (exeDir != null && updateDir != null) {
				val batchFile = File(exeDir, exeFileName)
				val pb = ProcessBuilder(
						"""$exeDir/jre/bin/java.exe""".replace('/', File.separatorChar),
						"""-classpath""",
						"""$updateDir/lib/*""".replace('/', File.separatorChar),
						"com.evtazo.joyspace.home.service.impl.SystemServiceImplKt",
						"restart",
						"6000",
						batchFile.absolutePath
				)

				pb.redirectError(ProcessBuilder.Redirect.INHERIT)
				pb.redirectOutput(ProcessBuilder.Redirect.INHERIT)

				val proc = pb.start()
				// Waits at most 3 seconds for the helper, then exits with code 0 whether or not
				// the helper has finished.
				proc.waitFor(3, TimeUnit.SECONDS)
				exitProcess(0)
			}
		}.start()
	}

	override fun checkBinFiles(vararg fileNames: String): Boolean {
		// Returns false at the first missing name and logs only that one. An empty argument list
		// returns true.
		val binDir = File(settingService.workingDir, "bin")
		fileNames.forEach { fileName ->
			val binFile = File(binDir, fileName)
			if (!binFile.exists()) {
				log.warn("Missing system file bin/$fileName")
				return false
			}
		}
		return true
	}

	override fun updateBinFile(binFileName: String) {
		if (settingService.workingDir.isBlank()) {
			return
		}
		val binDir = File(settingService.workingDir, "bin")
		if (!binDir.exists()) {
			binDir.mkdirs()
		}

		val binFile = File(binDir, binFileName)
		var hasNewBinFile = false

		// Check resource in resources/exe directory
		var resourceStream = PrintOrderServiceImpl::class.java.getResourceAsStream("/exe/$binFileName")
		if (resourceStream == null) {
			resourceStream = Thread.currentThread().contextClassLoader.getResourceAsStream("exe/$binFileName")
		}

		if (resourceStream == null) {
			log.warn("UpdateBinFile, resource /exe/$binFileName not found in classpath")
			return
		}

		if (!binFile.exists()) {
			log.info("UpdateBinFile, binFileName=$binFileName, binFile exists=${binFile.exists()}")
			hasNewBinFile = true
		} else {
			// The earlier stream is left untouched so it can stay a presence check. streamDiff
			// consumes and closes both streams it is given.
			val compareStream = PrintOrderServiceImpl::class.java.getResourceAsStream("/exe/$binFileName") ?: Thread.currentThread().contextClassLoader.getResourceAsStream("exe/$binFileName")
			if (compareStream != null && streamDiff(FileInputStream(binFile), compareStream)) {
				log.info("UpdateBinFile, bin file $binFileName changed")
				hasNewBinFile = true
			}
		}

		// A fresh stream is opened here because any stream read during comparison is already at
		// its end.
		if (hasNewBinFile) {
			// Get fresh resource stream for copying
			val inputResourceStream = PrintOrderServiceImpl::class.java.getResourceAsStream("/exe/$binFileName")
				?: Thread.currentThread().contextClassLoader.getResourceAsStream("exe/$binFileName")

			if (inputResourceStream != null) {
				inputResourceStream.use { input ->
					binFile.parentFile.mkdirs()
					FileOutputStream(binFile).use { output ->
						input.copyTo(output)
						log.info("UpdateBinFile, bin file $binFileName updated")
					}
				}
			} else {
				log.error("UpdateBinFile, failed to get resource stream for $binFileName")
			}
		}
	}

	override fun updateAllBinFiles() {
		if (settingService.workingDir.isBlank()) {
			log.warn("updateAllBinFiles: workingDir is blank, skipping")
			return
		}
		val binDir = File(settingService.workingDir, "bin")
		if (!binDir.exists()) {
			binDir.mkdirs()
		}

		// Get all files from /exe directory
		val exeResourcePath = "exe/"
		val classLoader = Thread.currentThread().contextClassLoader

		try {
			val resources = classLoader.getResources(exeResourcePath)

			// A set, so a name present under several classpath roots is updated once.
			val fileSet = mutableSetOf<String>()

			while (resources.hasMoreElements()) {
				val url = resources.nextElement()
				log.info("updateAllBinFiles: scanning resource URL: $url")

				when (url.protocol) {
					"file" -> {
						val dir = java.io.File(url.toURI())
						if (dir.exists() && dir.isDirectory) {
							dir.walkTopDown()
								.filter{it.isFile}
								.forEach { file ->
									val relativePath = file.relativeTo(dir).path.replace("\\", "/")
									fileSet.add(relativePath)
								}
						}
					}
					"jar" -> {
						// For a URL like jar:file:/C:/app/x.jar!/exe/, path is
						// "file:/C:/app/x.jar!/exe/", which yields "/C:/app/x.jar". Decoding then
						// turns %20 into a space.
						val jarPath = url.path.substringAfter("file:").substringBefore("!")
						val decodedJarPath = java.net.URLDecoder.decode(jarPath, "UTF-8")
						java.util.jar.JarFile(decodedJarPath).use { jarFile ->
							jarFile.entries()
								.asSequence()
								.filter{!it.isDirectory}
								.filter{it.name.startsWith(exeResourcePath)}
								.forEach { entry ->
									val relativePath = entry.name.removePrefix(exeResourcePath)
									fileSet.add(relativePath)
								}
						}
					}
					else -> {
						log.warn("updateAllBinFiles: unsupported protocol ${url.protocol}")
					}
				}
			}

			log.info("updateAllBinFiles: found ${fileSet.size} files in /exe directory")

			var updatedCount = 0
			var skippedCount = 0

			fileSet.forEach { binFileName ->
				try {
					updateBinFile(binFileName)
					// Counts every name whose update did not throw, including unchanged files and
					// those with no resource.
					updatedCount++
				} catch (e: Exception) {
					log.error("updateAllBinFiles: failed to update $binFileName", e)
				}
			}

			log.info("updateAllBinFiles: completed, updated=$updatedCount, skipped=$skippedCount")
		} catch (e: Exception) {
			log.error("updateAllBinFiles: failed to scan /exe directory", e)
		}
	}

	override fun readText(text: String) {
		try {
			if (text != "") {
				val netVersions: Array<String>? = Advapi32Util.registryGetKeys(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\NET Framework Setup\\NDP")
				val ttsExeFileName = if (netVersions != null) {
					// Any v2* or v3* subkey under NDP selects TTS.exe; otherwise, or with no keys,
					// TTS_net4.exe is used.
					if (netVersions.any { s -> s.startsWith("v2") || s.startsWith("v3")}) {
						"TTS.exe"
					} else {
						"TTS_net4.exe"
					}
				} else {
					"TTS_net4.exe"
				}

				val ttsExe = File(settingService.workingDir + "\\bin\\" + ttsExeFileName)
				val pb = ProcessBuilder(ttsExe.absolutePath, text)
				val proc = pb.start()
				// Reads stdout to end-of-stream before waitFor, so a full pipe cannot stall the
				// child. Any non-blank output is logged as an error.
				val errorMsg = proc.inputStream.reader(Charsets.UTF_8).readText()
				if (errorMsg.isNotBlank()) {
					log.warn("Run TTS.exe output error message: $errorMsg")
				}
				proc.waitFor()
			}
		} catch (e: Exception) {
			Utils.printStackTrace(e)
		}
	}

	private var _suspendScheduledTasks: Boolean = false

	override var suspendScheduledTasks: Boolean
		get() {
			// Scheduled tasks stay suspended until initialized is true. Each read re-checks the
			// registry or the key file.
			return !initialized || _suspendScheduledTasks
		}
		set(value) {
			_suspendScheduledTasks = value
		}

	/**
	 * Returns true at the first differing byte, including when one stream ends before the other.
	 * That case compares -1 against a byte. Equal lengths and contents return false. Both streams
	 * are closed on return.
	 */
	private fun streamDiff(stream1: InputStream, stream2: InputStream): Boolean {
		var b1: Int
		var b2: Int

		stream1.buffered().use {bs1 ->
			stream2.buffered().use {bs2 ->
				do {
					b1 = bs1.read()
					b2 = bs2.read()

					if (b1 != b2) {
						return true
					}
				} while (b1 != -1 && b2 != -1)
			}
		}

		return false
	}

	override fun createResetBatchFiles() {
		if (settingService.workingDir.isBlank()) {
			return
		}

		val exeDir = System.getProperty("com.evtazo.joyspace.home.exedir", null)
		val updateDir = System.getProperty("com.evtazo.joyspace.home.updatedir", null)

		if (exeDir != null && updateDir != null) {
			val toolsDir = File(settingService.workingDir, "Tools")
			if (!toolsDir.exists()) {
				toolsDir.mkdirs()
			}

			val settingFile = File(settingService.workingDir, "settings.xml")

			val resetPasswordBatchFile = File(toolsDir, "重置密码.bat")
			resetPasswordBatchFile.writeText("""@echo off
"$exeDir\jre\bin\java.exe" -classpath "$updateDir\lib\*" com.evtazo.joyspace.home.service.impl.SystemServiceImplKt resetPassword "${settingFile.absolutePath}" 2> nul
pause""".replace("\n", "\r\n"), Charset.defaultCharset())

			val reInitBatchFile = File(toolsDir, "重新初始化.bat")
			reInitBatchFile.writeText("""@echo off
"$exeDir\jre\bin\java.exe" -classpath "$updateDir\lib\*" com.evtazo.joyspace.home.service.impl.SystemServiceImplKt reInit "${settingService.workingDir}" 2> nul
pause""".replace("\n", "\r\n"), Charset.defaultCharset())
		}
	}

	override fun showInitDialog(owner: Window) {
		val defaultServerUrl = settingService.defaultServerUrl
		// Asks only when the configured server differs from the default, and changes it only on
		// confirmation.
		if (settingService.serverUrl != defaultServerUrl && Utils.showConfirmDialog(owner, "请注意，您的域名设置不是悦印服务器的域名, 要更改为悦印服务器的域名吗?")) {
			settingService.serverUrl = defaultServerUrl
		}

		val loadResult = FXMLHelper.loadFXML(HomeInitController::class.java, "/fxml/HomeInit.fxml")
		val dp = loadResult.node as DialogPane
		val dlg = Dialog<Any>().apply {
			dialogPane = dp
			initOwner(owner)
			initModality(Modality.WINDOW_MODAL)
			initStyle(StageStyle.UNDECORATED)
			dialogPane.styleClass.add("undecorated")
		}

		dlg.show()
	}

	/**
	 * Serialised so concurrent initialized reads or writes do not create the key or value twice.
	 */
	@Synchronized
	private fun initRegKey() {
		if (!registryKeyExists(WinReg.HKEY_CURRENT_USER, "Software\\Uni-Colour\\JoySpaceHome")) {
			registryCreateKey(WinReg.HKEY_CURRENT_USER, "Software\\Uni-Colour\\JoySpaceHome")
		}

		// Written only when absent, so a stored "false" survives and a fresh install reads as
		// initialized.
		if (!registryValueExists(WinReg.HKEY_CURRENT_USER, "Software\\Uni-Colour\\JoySpaceHome", "Initialized")) {
			registrySetStringValue(WinReg.HKEY_CURRENT_USER, "Software\\Uni-Colour\\JoySpaceHome", "Initialized", "true")
		}
	}

	override var initialized: Boolean
		get() {
			val workingDirSysProp = System.getProperty("com.evtazo.joyspace.home.workingdir","")
			// A blank working dir, or the literal unexpanded %WORKINGDIR%, means registry mode.
			// Otherwise initialized means security/priv.key exists under the working dir.
			return if (workingDirSysProp == "" || workingDirSysProp == "%WORKINGDIR%") {
				initRegKey()
				"true" == registryGetStringValue(WinReg.HKEY_CURRENT_USER, "Software\\Uni-Colour\\JoySpaceHome", "Initialized")
			} else {
				Files.exists( Paths.get(workingDirSysProp, "security", "priv.key"))
			}
		}
		set(value) {
			val workingDirSysProp = System.getProperty("com.evtazo.joyspace.home.workingdir","")
			// Only registry mode stores the value. In working-dir mode the setter has no effect,
			// and the getter follows priv.key.
			if (workingDirSysProp == "" || workingDirSysProp == "%WORKINGDIR%") {
				initRegKey()
				registrySetStringValue(WinReg.HKEY_CURRENT_USER, "Software\\Uni-Colour\\JoySpaceHome", "Initialized", value.toString())
			}
		}

	override var primaryStage: Stage?
		get() {
			return _primaryStage
		}
		set(value) {
			_primaryStage = value
		}

	override fun getFileInWorkingDir(vararg nameComponents: Any): File {
		val workingDir = settingService.workingDir
		// Components are joined through toString, e.g. ("a", "b.txt") gives <workingDir>/a/b.txt.
		return File(workingDir, nameComponents.joinToString(File.separator))
	}

	override fun getDirInWorkingDir(vararg nameComponents: Any): File {
		val workingDir = settingService.workingDir
		val dir = File(workingDir, nameComponents.joinToString(File.separator))
		// Creates missing parents. The dir is returned even if mkdirs fails.
		dir.mkdirs()
		return dir
	}

	private var _ossEndpoint: String? = ""
	private var _ossAccessKeyId: String? = ""
	private var _ossAccessKeySecret: String? = ""
	private var _ossBucketName: String? = ""

	override var ossEndpoint: String?
		get() {
			return _ossEndpoint
		}
		set(value) {
			this._ossEndpoint = value
		}

	override var ossAccessKeyId: String?
		get() {
			return _ossAccessKeyId
		}
		set(value) {
			this._ossAccessKeyId = value
		}

	override var ossAccessKeySecret: String?
		get() {
			return _ossAccessKeySecret
		}
		set(value) {
			this._ossAccessKeySecret = value
		}

	override var ossBucketName: String?
		get() {
			return _ossBucketName
		}
		set(value) {
			this._ossBucketName = value
		}
}

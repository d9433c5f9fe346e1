/*
 * Prepares image files for printing and manages the ICC colour profiles used for that.
 * processImageFile takes one PrintProcess bean and runs commands on a single image id in a fixed
 * order: read, strip profiles, rotate, scale, centre-crop, then optional grayscale, sharpen,
 * optimize and colour transform, and finally write. ICC files live under workingDir/icc. Bundled
 * common and default profiles are copied there from classpath resources. A JSON map from
 * printer-name prefix to profile file names is loaded lazily and shared through a field. New
 * profiles can be downloaded from the server, and exiftool helpers write per-image ".icc.location"
 * and ".icc" side files.
 */
package com.evtazo.joyspace.home.service.impl

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.type.MapType
import com.fasterxml.jackson.databind.type.SimpleType
import com.fasterxml.jackson.databind.type.TypeFactory
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import com.evtazo.joyspace.home.service.FileDownloadService
import com.evtazo.joyspace.home.service.ImageProcessService
import com.evtazo.joyspace.home.service.PrintProcess
import com.evtazo.joyspace.home.service.SettingService
import com.evtazo.joyspace.home.service.SystemService
import com.evtazo.joyspace.home.util.Utils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.nio.file.Path
import kotlin.math.min
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.ApplicationContext
import org.springframework.stereotype.Component

/**
 * Spring component whose collaborators are field-injected. The two nullable maps are mutable state
 * kept on this one instance and shared by every call that reads them.
 */
@Component
class ImageProcessServiceImpl : ImageProcessService {

    companion object {
        private val log = LoggerFactory.getLogger(ImageProcessServiceImpl::class.java)
    }

    @Autowired
    lateinit var settingService: SettingService

    /**
     * Maps an ICC profile name, as exiftool reports it, to candidate file names. While it is null,
     * getICCProfileFileNames returns an empty list and initCommonIccFiles copies nothing.
     */
    private var iccProfileMap: Map<String, List<String>>? = null;

    /**
     * Maps a printer-name prefix to ICC file names under icc/default. It is filled by
     * initDefaultIccProfileMap. If that read throws an IOException, the field stays null and the
     * next call tries again.
     */
    private var iccDefaultProfileMap: Map<String, List<String>>? = null;

    @Autowired
    lateinit var applicationContext: ApplicationContext


    @Autowired
    lateinit var systemService: SystemService

    @Autowired
    lateinit var objectMapper: ObjectMapper

    @Autowired
    lateinit var fileDownloadService: FileDownloadService

    /**
     * The order of the list is the search order used by findIccFile: the Windows system colour
     * folder first, then workingDir/icc/common. The common folder is populated here before it is
     * returned.
     */
    private fun getICCProfileDirs(): List<File> {
        val iccDirs = ArrayList<File>()

        // 0. Windows 在XP上不支持，SHGetKnownFolderPath为Windows API，不存在此函数时会抛出异常
        try {
            // 1. System Dir: C:\WINDOWS\system32\spool\drivers\color, maybe not exists
            val systemDir = Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_System)
            // The relative path uses backslashes, so it only forms a valid folder under Windows
            // path rules.
            iccDirs.add(File(systemDir, "spool\\drivers\\color"))
        } catch (e: UnsatisfiedLinkError) {
            // When the native lookup is missing, the list holds only the common folder, and
            // profiles are resolved from the bundled copies alone.
            log.warn("SHGetKnownFolderPath not supported on WindowsXP, skip system icc file folder.")
        }

        // 2. Common Icc Dir: ${workingDir}/icc/common
        val workingDirIccDir = File(settingService.workingDir, "icc")
        val commonIccDir = File(workingDirIccDir, "common")
        iccDirs.add(commonIccDir)
        initCommonIccFiles()

        return iccDirs
    }

    /**
     * Copying happens only when icc/common does not exist yet. Once the folder exists, for example
     * after a run where nothing was copied, missing files are never copied again by this method.
     */
    override fun initCommonIccFiles() {
        val workingDirIccDir = File(settingService.workingDir, "icc")
        val commonIccDir = File(workingDirIccDir, "common")
        if (!commonIccDir.exists()) {
            log.info("Initializing common icc dir and files")
            commonIccDir.mkdirs()

            // All name lists are flattened together. A name listed under two keys is written once,
            // because the exists check skips the second occurrence.
            iccProfileMap?.values?.flatten()?.forEach { iccFileName ->
                val iccFile = File(commonIccDir, iccFileName)
                if (!iccFile.exists()) {
                    try {
                        // Each file is copied from the classpath resource of the same name. A
                        // failure is caught per file, so the remaining files are still attempted.
                        ImageProcessServiceImpl::class.java.getResourceAsStream("/icc/common/$iccFileName").use { input ->
                            FileOutputStream(iccFile).use { output ->
                                input!!.copyTo(output)
                                log.info("Copied $iccFileName to ${iccFile.absolutePath}")
                            }
                        }
                    } catch (e: Exception) {
                        Utils.printStackTrace(e)
                    }
                }
            }
        }
    }

    /**
     * Works like initCommonIccFiles but for icc/default. The default map is loaded first, because
     * this method may run before anything else has populated it.
     */
    override fun initDefaultIccFiles() {
        val workingDirIccDir = File(settingService.workingDir, "icc")
        val defaultIccDir = File(workingDirIccDir, "default")
        if (!defaultIccDir.exists()) {
            log.info("Initializing default icc dir and files")
            defaultIccDir.mkdirs()

            initDefaultIccProfileMap()

            iccDefaultProfileMap?.values?.flatten()?.forEach { iccFileName ->
                val iccFile = File(defaultIccDir, iccFileName)
                if (!iccFile.exists()) {
                    try {
                        ImageProcessServiceImpl::class.java.getResourceAsStream("/icc/default/$iccFileName").use { input ->
                            FileOutputStream(iccFile).use { output ->
                                input!!.copyTo(output)
                                log.info("Copied $iccFileName to ${iccFile.absolutePath}")
                            }
                        }
                    } catch (e: Exception) {
                        Utils.printStackTrace(e)
                    }
                }
            }
        }
    }

    /**
     * Every step edits the same image id inside one PrintProcess session, so order matters.
     * Rotation changes the width and height that scaling uses, and scaling sets the excess that
     * the crop removes. Errors from the optimize and colour steps propagate to the caller; only
     * the write step catches its own exception.
     */
    override fun processImageFile(
        srcImgFile: File, outputImgFile: File, outputWidthInPixel: Int,
        outputHeightInPixel: Int, imageOptimize: Boolean, disableColorTransform: Boolean,
        disableRotate: Boolean, disableResize: Boolean, isBlackAndWhite: Boolean,
        sharpen: String
    ) {
        log.info("Process Image File, from ${srcImgFile.absolutePath} to ${outputImgFile.absolutePath}")
        log.info(
            "Process Image File, size: $outputWidthInPixel x $outputHeightInPixel" +
                    ", imageOptimize: $imageOptimize, colorTransform: ${!disableColorTransform}, rotate: ${!disableRotate}, Resize: ${!disableResize}" +
                    ", blackAndWhite : $isBlackAndWhite, sharpen: $sharpen"
        )
        // use closes the process when the block ends, including on the early return after a failed
        // read.
        applicationContext.getBean(PrintProcess::class.java)
            .use {
                // Load image and get its information.
                val readImgRet = it.runCommand(ReadImageCommand(srcImgFile.absolutePath)) as ReadImageRet
                // A non-zero result or missing data ends processing, and no output file is
                // written.
                if (readImgRet.result != 0 || readImgRet.data == null) {
                    log.warn("ProcessImageFile failed, load image ${srcImgFile.absolutePath} failed")
                    return
                }
                val srcImgInfo = readImgRet.data!!
                val srcImgId = srcImgInfo.imageId

                // Remove all profile in the image
                it.runCommand(RemoveImageProfilesCommand(srcImgId))

                var srcImgWidth = srcImgInfo.width
                var srcImgHeight = srcImgInfo.height

                log.info("ProcessImageFile , load image : srcImgWidth = $srcImgWidth , srcImgHeight = $srcImgHeight ")

                // Rotation happens only when orientations disagree. For example, a 3000x4000
                // source (ratio 0.75) printed at 1800x1200 (ratio 1.5) is turned 90 degrees, and
                // the sizes become 4000x3000 from the returned data. A ratio of exactly 1.0 on
                // either side never triggers rotation.
                if (!disableRotate) {
                    // srcImg need rotate
                    val srcImgRatio = srcImgWidth.toDouble() / srcImgHeight.toDouble()
                    val destImgRatio = outputWidthInPixel.toDouble() / outputHeightInPixel.toDouble();
                    if (destImgRatio > 1.0 && srcImgRatio < 1.0
                        || destImgRatio < 1.0 && srcImgRatio > 1.0
                    ) {
                        // The new size is read from the command result, so a result without data
                        // throws here.
                        val rotateRet = it.runCommand(RotateImageCommand(srcImgId, 90.0, "white")) as ModifyImageRet
                        srcImgWidth = rotateRet.data!!.width
                        srcImgHeight = rotateRet.data!!.height
                    }
                }

                // resize Image
                if (!disableResize && (srcImgWidth != outputWidthInPixel || srcImgHeight != outputHeightInPixel)) {
                    // Using the smaller of the two ratios makes the image cover the target fully,
                    // and the crop then trims the overflow. For a 4000x3000 image going to
                    // 1800x1200: widScale is 2.222 and heiScale is 2.5, so scale is 2.222. That
                    // gives 1800 x 1350 (3000/2.222 + 0.5, truncated).
                    val widScale = srcImgWidth.toDouble() / outputWidthInPixel.toDouble()
                    val heiScale = srcImgHeight.toDouble() / outputHeightInPixel.toDouble()
                    val scale = min(widScale, heiScale)

                    // Adding 0.5 before toInt rounds positive values to the nearest pixel instead
                    // of truncating.
                    var resizeSrcImgWidth = (srcImgWidth.toDouble() / scale + 0.5).toInt()
                    var resizeSrcImgHeight = (srcImgHeight.toDouble() / scale + 0.5).toInt()

                    // The resize command is skipped when rounding leaves the size unchanged.
                    if (resizeSrcImgWidth != srcImgWidth || resizeSrcImgHeight != srcImgHeight) {
                        val resizeRet =
                            it.runCommand(
                                ResizeImageCommand(
                                    srcImgId,
                                    resizeSrcImgWidth,
                                    resizeSrcImgHeight
                                )
                            ) as ModifyImageRet
                        srcImgWidth = resizeRet.data!!.width
                        srcImgHeight = resizeRet.data!!.height
                    }
                }

                // crop image, get image by defs mid value
                if (srcImgWidth != outputWidthInPixel || srcImgHeight != outputHeightInPixel) {
                    // Offsets centre the crop window, and integer division drops half a pixel.
                    // Continuing the example, an excess height of 150 gives cropY 75 and cropX 0.
                    // This block also runs when resizing is disabled.
                    val cropX = (srcImgWidth - outputWidthInPixel) / 2
                    val cropY = (srcImgHeight - outputHeightInPixel) / 2
                    log.debug("cropX:$cropX,cropY:$cropY")
                    it.runCommand(CropImageCommand(srcImgId, cropX, cropY, outputWidthInPixel, outputHeightInPixel))
                }

                //Mode black and white image
                if (isBlackAndWhite) {
                    // Only the second argument differs from 100.0. Setting it to zero is what this
                    // step uses to produce the black-and-white result.
                    it.runCommand(ModulateImageCommand(srcImgId, 100.0, 0.0, 100.0))
                }

                // Sharpen image
                if ( sharpen.isNotBlank() && sharpen != "none" ) {
                    // The sharpen text is an optional leading 'a', then radius 'x' sigma. "a2x1"
                    // gives offset 1, indexX 2, radius 2, sigma 1 and flag true. "3x2" gives
                    // radius 3, sigma 2 and flag false. Text without 'x' or with non-numeric parts
                    // throws from substring or toInt.
                    var offset = if ( sharpen.get(0) == 'a' ) 1 else 0
                    var indexX = sharpen.indexOf( 'x' )
                    var radius = sharpen.substring( offset, indexX ).toInt()
                    var sigma = sharpen.substring( indexX + 1 ).toInt()

                    it.runCommand(SharpenImageCommand(srcImgId, radius, sigma, offset == 1))
                }

                // Optimize image
                if (imageOptimize) {
                    // The parameters file is read on every call, and enableOptimize inside it can
                    // switch the step off even when imageOptimize is true.
                    val params = getImageOptimizeParams()
                    if (params.enableOptimize) {
                        it.runCommand(OptimizeImageCommand(srcImgId, params))
                    }
                }

                if (!disableColorTransform) {
                    // Color transform image
                    val srcAndDstIccFilePath = getSrcAndDstIccFilePath(srcImgFile)

                    val colorMode = systemService.settingService.colorMode

                    log.info("srcAndDstIccFilePath size is ${srcAndDstIccFilePath.size}")
                    // The list is either empty or [source, destination], where the source entry is
                    // always an empty string. An empty list means no destination profile was
                    // chosen, so no transform runs.
                    if (srcAndDstIccFilePath.isNotEmpty()) {
                        val srcIccFilePath = srcAndDstIccFilePath[0]
                        val dstIccFilePath = srcAndDstIccFilePath[1]

                        log.info(
                            "iccFileType is ${systemService.settingService
                                .iccFileType} ,srcImgId is $srcImgId ,srcIccFilePath is $srcIccFilePath,dstIccFilePath is  $dstIccFilePath , color Mode is $colorMode"
                        )

                        it.runCommand(ColorTransformCommand(srcImgId, srcIccFilePath, dstIccFilePath, colorMode))
                    }
                }

                // Write result to output file
                try {
                    // The format is the output file's extension, so "out.jpg" is written as "jpg".
                    // A name without an extension passes an empty format.
                    val format = outputImgFile.extension
                    log.info("output file format is : $format")
                    it.runCommand(
                        WriteImageCommand(
                            srcImgId,
                            outputImgFile.absolutePath,
                            format,
                            true
                        )
                    )
                } catch (e: Exception) {
                    // Only the message is logged, so the caller cannot tell that the write failed.
                    log.error(e.localizedMessage)
                }
            }
    }

    /**
     * The destination is chosen by iccFileType. "NO_ICC" gives none. "DEFAULT" looks up the
     * printer prefix in the default map and needs the file to exist in icc/default. Any other
     * value uses the configured iccFilePath as given.
     */
    private fun getSrcAndDstIccFilePath(srcImgFile: File): List<String> {
        val workingDir = settingService.workingDir
        val workingDirIccDir = File(workingDir, "icc")
        val workingDirIccDefaultDir = File(workingDirIccDir, "default")
        
        val iccFileType = settingService.iccFileType
        val printerName = settingService.printerName

        log.info("ICC配置 - iccFileType: $iccFileType, printerName: $printerName")

        val dstIccFilePath =
            when (iccFileType) {
                "NO_ICC" -> {
                    // 不使用ICC文件
                    log.info("不使用ICC文件")
                    ""
                }

                "DEFAULT" -> {
                    // 使用默认ICC文件：从iccDefaultProfileMap中根据printerName查找对应的ICC文件
                    if (printerName.isBlank()) {
                        log.warn("打印机名称为空，无法确定默认ICC文件")
                        ""
                    } else {
                        // 获取默认ICC映射
                        initDefaultIccProfileMap()
                        
                        // 使用"-"分隔printerName，取第一部分作为查询键
                        val printerPrefix = printerName.split("-")[0]
                        // The prefix is everything before the first "-". For example, "ABC-01" is
                        // looked up as "ABC", and a name without "-" is looked up whole.
                        log.info("查找ICC文件 - printerName: $printerName, printerPrefix: $printerPrefix")
                        
                        val iccFileNames = iccDefaultProfileMap?.get(printerPrefix)
                        // Only the first file name in the list is used, even when more are listed
                        // for the prefix.
                        if (iccFileNames != null && iccFileNames.isNotEmpty()) {
                            // 取第一个ICC文件名
                            val iccFileName = iccFileNames[0]
                            val iccFile = File(workingDirIccDefaultDir, iccFileName)
                            // Existence is checked only in icc/default, which initDefaultIccFiles
                            // fills only when that folder did not exist.
                            if (iccFile.exists()) {
                                log.info("找到ICC文件: ${iccFile.absolutePath}")
                                iccFile.absolutePath
                            } else {
                                log.warn("ICC文件不存在: ${iccFile.absolutePath}")
                                ""
                            }
                        } else {
                            log.warn("未找到打印机 $printerName (prefix: $printerPrefix) 对应的ICC文件配置")
                            ""
                        }
                    }
                }

                else -> {
                    // 使用设置中指定的icc文件
                    settingService.iccFilePath
                }
            }

        // A null path throws here. A blank path, from any branch, yields an empty list.
        return if (dstIccFilePath!!.isNotBlank()) {
            listOf("", dstIccFilePath)
        } else {
            listOf()
        }
    }

    /**
     * 从服务器更新默认icc文件
     * @param newIccFileName 新ICC文件名
     */
    override fun updateDefaultIccFileFromServer(newIccFileName: String) {
        // The download goes to a ".tmp" name first and is renamed only on success, so a partial
        // download never sits under the final name that the exists checks below rely on.
        val serverUrl = settingService.serverUrl
        val workingDir = settingService.workingDir
        val workingDirIccDir = File(workingDir, "icc")
        val tempNewIccFile = File(workingDirIccDir, "$newIccFileName.tmp")
        val newIccFile = File(workingDirIccDir, newIccFileName)
        // This rejects names that resolve outside icc, such as "../x.icc", and an empty name,
        // which resolves to the folder itself.
        if (!isInsideDir(workingDirIccDir, newIccFile) || !isInsideDir(workingDirIccDir, tempNewIccFile)) {
            log.warn("Icc file name $newIccFileName does not resolve inside ${workingDirIccDir.absolutePath}, skip it")
            return
        }
        // A file already present under the final name is reused and not downloaded again.
        if (!newIccFile.exists()) {
            // download iccFile from server
            log.info("Download new icc file $newIccFileName to ${tempNewIccFile.absolutePath}")
            val downloadSuccess = fileDownloadService.downloadFile("$serverUrl/assets/icc/$newIccFileName", tempNewIccFile)
            if (downloadSuccess) {
                // The result of renameTo is not checked. If the rename fails, the exists check
                // below keeps the setting unchanged.
                tempNewIccFile.renameTo(newIccFile)
            } else {
                log.warn("Download new icc file $newIccFileName failed!")
            }
        }

        // The setting is updated whenever the file exists, whether it was downloaded now or
        // earlier.
        if (newIccFile.exists()) {
            // new icc file exists, set it default
            settingService.defaultIccFileName = newIccFileName
        }
    }

    /**
     * Canonical paths resolve "." and ".." before comparing. Path.startsWith compares whole name
     * elements, so "icc2/x" is not inside "icc". An IOException while resolving counts as outside.
     */
    private fun isInsideDir(baseDir: File, file: File): Boolean {
        return try {
            val basePath = baseDir.canonicalFile.toPath()
            val filePath = file.canonicalFile.toPath()
            filePath != basePath && filePath.startsWith(basePath)
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Asks exiftool for each image's embedded profile name as JSON. Each name is mapped to file
     * names through iccProfileMap and resolved against the profile folders. The path found is
     * written to "<image>.icc.location". Images with no name or no matching file get no location
     * file.
     */
    private fun createImageFileICCLinkFiles(inputImageFiles: List<File>) {
        log.info(
            "Start create image file icc link files, input files: ${
                inputImageFiles.joinToString {
                    it.absolutePath
                }
            }"
        )
        // Resolving the folders here also populates the common folder before any lookup.
        val iccFilesDirs = getICCProfileDirs()
        try {
            val workingDir = systemService.settingService.workingDir
            val binDir = File(workingDir, "bin")
            val exifExeFile = File(binDir, "exiftool.exe")
            val commandList = ArrayList<String>()
            commandList.add(exifExeFile.absolutePath)
            commandList.add("-ICCProfileName")
            commandList.add("-json")
            inputImageFiles.forEach {
                commandList.add(it.absolutePath)
            }
            val pb = ProcessBuilder(commandList)
            val process = pb.start()
            try {
                // Standard output is read fully before waitFor, so the child cannot block on a
                // full pipe while this thread waits for it to exit.
                process.inputStream.use { inputStream ->
                    val colType = TypeFactory.defaultInstance()
                        .constructCollectionLikeType(ArrayList::class.java, ICCProfileNameDTO::class.java)
                    val iccProfileNames: List<ICCProfileNameDTO> = objectMapper.readValue(inputStream, colType)

                    // Find the icc file of each image in the icc dirs
                    iccProfileNames.forEach { iccProfileName ->
                        if (iccProfileName.iccProfileName.isNotEmpty()) {
                            val iccFileNames = getICCProfileFileNames(iccProfileName.iccProfileName)
                            val iccFile = findIccFile(iccFileNames, iccFilesDirs)
                            if (iccFile != null) {
                                log.info(
                                    "Create icc link file for ${iccProfileName.sourceFile}" +
                                            ", file icc found, location: ${iccFile.absolutePath}"
                                )

                                // The location file is named after the source path that exiftool
                                // echoed back in its JSON.
                                val iccLocationFile = File("${iccProfileName.sourceFile}.icc.location")
                                iccLocationFile.writeText(iccFile.absolutePath)
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                // A parse failure is only logged, and waitFor still runs so the process is reaped.
                Utils.printStackTrace(e)
            }
            process.waitFor()
        } catch (e: Exception) {
            Utils.printStackTrace(e)
        }
    }

    /**
     * 获取一组图片文件的基本信息
     */
    override fun getImageFileBasicInfo(files: List<Path>): Map<Path, ImageFileBasicInfo> {
        // One PrintProcess serves every file. Each input path gets an entry, with an empty
        // ImageFileBasicInfo when the file is missing or the ping fails. Duplicate paths collapse
        // into one map key.
        return applicationContext.getBean(PrintProcess::class.java)
            .use {
                files.associateWith { file ->
                    val fileCheck = File(file.toAbsolutePath().toString())
                    if (!fileCheck.exists()) {
                        log.error("要打印的文件不存在 : ${file.toAbsolutePath()}")
                        return@associateWith ImageFileBasicInfo()
                    }
                    val pingImgRet =
                        it.runCommand(PingImageCommand(file.toAbsolutePath().toString())) as ImageFileBasicInfoRet
                    if (pingImgRet.result == 0 && pingImgRet.data != null) {
                        log.info("Get Image File Basic Info, from ${file.toAbsolutePath()}, ret: ${pingImgRet.data}")
                        return@associateWith pingImgRet.data!!
                    } else {
                        log.info("Get Image File Basic Info, from ${file.toAbsolutePath()}, failed.")
                        return@associateWith ImageFileBasicInfo()
                    }
                }
            }
    }

    /**
     * 获取指定打印机目前支持的纸张规格列表
     */
    override fun getSupportedPaperSizeList(printerName: String): List<PaperSize> {
        // The printer name is set first, and the paper-size query then runs in the same session. A
        // failed query gives an empty list.
        return applicationContext.getBean(PrintProcess::class.java).use {
            it.runCommand(SetPrinterNameCommand(printerName))

            val ret: SupportedPaperSizesRet =
                it.runCommand(GetSupportedPaperSizesCommand()) as SupportedPaperSizesRet
            return@use if (ret.result == 0 && ret.data != null) {
                ret.data!!
            } else {
                emptyList<PaperSize>()
            }
        }
    }

    /**
     * Images that already have a ".icc.location" file are skipped. For the rest, exiftool writes
     * the embedded profile bytes to "<dir><name>.<ext>.icc", so photo.jpg produces photo.jpg.icc
     * next to it.
     */
    private fun createImageFileICCFiles(inputImageFiles: List<File>) {
        val filePathList = ArrayList<String>()
        for (imgFile in inputImageFiles) {
            val iccLocFile = File(imgFile.parent, imgFile.name + ".icc.location")
            if (!iccLocFile.exists()) {
                filePathList.add(imgFile.absolutePath)
            }
        }
        if (filePathList.isNotEmpty()) {
            log.info("Start extract image file icc, input files: ${filePathList.joinToString()}")
            try {
                val workingDir = systemService.settingService.workingDir
                val binDir = File(workingDir, "bin")
                val exifExeFile = File(binDir, "exiftool.exe")
                val commandList = ArrayList<String>()
                commandList.add(exifExeFile.absolutePath)
                commandList.add("-ICCProfile")
                commandList.add("-b")
                commandList.add("-o")
                commandList.add("""%d%f.%e.icc""")
                commandList += filePathList
                val pb = ProcessBuilder(commandList)
                // Output goes to this JVM's console instead of a pipe, so waitFor cannot stall on
                // unread output.
                pb.inheritIO()
                val process = pb.start()
                process.waitFor()
            } catch (e: Exception) {
                Utils.printStackTrace(e)
            }
        }
    }

    /**
     * Only images with neither a ".icc.location" nor a ".icc" file are handled. Each of them gets
     * a location file pointing at the sRGB profile.
     */
    private fun createImageFileDefaultICCLinkFiles(inputImageFiles: List<File>) {
        val filePathList = ArrayList<String>()
        for (imgFile in inputImageFiles) {
            val iccLocFile = File(imgFile.parent, imgFile.name + ".icc.location")
            val iccFile = File(imgFile.parent, imgFile.name + ".icc")
            //如果icc location文件和icc文件都不存在，使用默认sRGB icc文件作为icc location文件
            if (!iccLocFile.exists() && !iccFile.exists()) {
                filePathList.add(imgFile.absolutePath)
            }
        }

        if (filePathList.isNotEmpty()) {
            log.info("Start create default sRGB icc link files, input files: ${filePathList.joinToString()}")
            val iccDirs = getICCProfileDirs()
            // 默认使用sRGB IEC61966-2.1 icc文件
            val iccFileNames = getICCProfileFileNames("sRGB IEC61966-2.1")
            // The profile is resolved once for all images. If it cannot be found, no location file
            // is written.
            val iccFile = findIccFile(iccFileNames, iccDirs)
            if (iccFile != null) {
                for (imgFilePath in filePathList) {
                    log.info(
                        "Create default sRGB icc link file for $imgFilePath" +
                                ", file icc found, location: ${iccFile.absolutePath}"
                    )

                    val iccLocationFile = File("${imgFilePath}.icc.location")
                    iccLocationFile.writeText(iccFile.absolutePath, Charset.defaultCharset())
                }
            }
        }
    }

    /**
     * File names form the outer loop and folders the inner one, so name order wins over folder
     * order. With names [a.icc, b.icc], where a.icc exists only in common and b.icc exists in the
     * system folder, common/a.icc is returned.
     */
    private fun findIccFile(iccFileNames: List<String>?, iccDirs: List<File>): File? {
        if (iccFileNames != null && iccFileNames.isNotEmpty()) {

            for (iccFileName in iccFileNames) {
                for (sysIccDir in iccDirs) {
                    val iccFile = File(sysIccDir, iccFileName)
                    if (iccFile.exists()) {
                        return iccFile
                    }
                }
            }
        }

        return null
    }

    private fun getICCProfileFileNames(iccProfileName: String): List<String> {
        // A null map or an unknown name both give an empty list, which makes findIccFile return
        // null.
        return iccProfileMap?.get(iccProfileName) ?: emptyList()
    }

    /**
     * The null check sits inside the lock, so concurrent callers parse the JSON at most once per
     * successful load.
     */
    @Synchronized
    private fun initDefaultIccProfileMap() {
        if (iccDefaultProfileMap == null) {
            try {
                ImageProcessServiceImpl::class.java.getResourceAsStream("/icc/ICCDefaultProfileMap.json").use { `is` ->
                    val listType: MapType = TypeFactory.defaultInstance()
                        .constructMapType(
                            HashMap::class.java,
                            SimpleType.constructUnsafe(String::class.java),
                            TypeFactory.defaultInstance().constructCollectionType(ArrayList::class.java, String::class.java)
                        )
                    iccDefaultProfileMap = objectMapper.readValue(`is`, listType)
                }
            } catch (e: IOException) {
                Utils.printStackTrace(e)
            }
        }
    }

    /**
     * A workingDir/ImageOptimizeParams.json file overrides the bundled resource. Otherwise the
     * resource is chosen by imageOptimizeMode: mode X reads "/ImageOptimizeParams_X.json". Read
     * errors are not caught here.
     */
    private fun getImageOptimizeParams(): PerfectlyClearParams {
        val workingDir = systemService.settingService.workingDir
        val autoColorIniFile = File(workingDir, "ImageOptimizeParams.json")
        return if (autoColorIniFile.exists()) {
            objectMapper.readValue(autoColorIniFile, PerfectlyClearParams::class.java)
        } else {
            val imageOptimizeMode = systemService.settingService.imageOptimizeMode
            objectMapper.readValue(
                ImageProcessServiceImpl::class.java.getResourceAsStream("/ImageOptimizeParams_$imageOptimizeMode.json"),
                PerfectlyClearParams::class.java
            )
        }
    }
}

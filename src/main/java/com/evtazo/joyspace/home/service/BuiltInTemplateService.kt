/*
 * Fills empty template folders under the configured working directory with bundled resources once
 * the Spring bean is constructed. initializeBuiltInTemplates checks both folders.
 * copyBuiltInTemplates chooses which folders to fill and sums the counts. copyResourcesFromJar
 * copies matching files from the running JAR or from a classes directory on disk. Failures are
 * logged at each level and never stop startup.
 */
package com.evtazo.joyspace.home.service

import java.io.File
import java.io.FileOutputStream
import java.net.URI
import java.net.URLDecoder
import java.util.jar.JarFile

import javax.annotation.PostConstruct

import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

/**
 * 内置模板初始化服务
 * 
 * 在系统启动时检查模板目录是否为空，如果为空则从resources中拷贝内置模板
 */
@Service
class BuiltInTemplateService {

    companion object {
        private val log = LoggerFactory.getLogger(BuiltInTemplateService::class.java)
        
        /**
         * 内置模板资源路径
         */
        private const val BUILTIN_TEMPLATE_PATH = "/templates/default/"
        
        /**
         * 模板目录相对路径
         */
        private const val TEMPLATE_PHOTO_DIR = "Templates/selfieLocal/templatePhoto"
        /**
         * Both folder paths are resolved relative to the working directory read from
         * settingService.
         */
        private const val PRODUCT_MESSAGE_DIR = "Templates/selfieLocal/productMessage"
    }
    
    /**
     * Field injection completes before the PostConstruct method runs, so settingService is set
     * when it is read.
     */
    @Autowired
    lateinit var settingService: SettingService
    

    
    /**
     * 系统启动时检查并初始化内置模板
     */
    @PostConstruct
    fun initializeBuiltInTemplates() {
        try {
            log.info("开始检查内置模板初始化...")
            
            val workingDir = settingService.workingDir
            // With no working directory, nothing is checked or copied.
            if (workingDir.isEmpty()) {
                log.warn("工作目录未配置，跳过内置模板初始化")
                return
            }
            
            // 检查模板目录是否为空
            val templatePhotoDir = File(workingDir, TEMPLATE_PHOTO_DIR)
            val productMessageDir = File(workingDir, PRODUCT_MESSAGE_DIR)
            
            // listFiles returns null for a non-directory or an I/O error, and null != false counts
            // that as empty. For example, a plain file at this path is treated as an empty folder.
            val isTemplatePhotoEmpty = !templatePhotoDir.exists() || templatePhotoDir.listFiles()?.isEmpty() != false
            val isProductMessageEmpty = !productMessageDir.exists() || productMessageDir.listFiles()?.isEmpty() != false
            
            // Only folders judged empty are refilled; a folder that already has files is left as
            // it is.
            if (isTemplatePhotoEmpty || isProductMessageEmpty) {
                log.info("检测到模板文件夹为空，开始拷贝内置模板...")
                copyBuiltInTemplates(workingDir, isTemplatePhotoEmpty, isProductMessageEmpty)
            } else {
                log.info("模板文件夹已有内容，跳过内置模板拷贝")
            }
            
        } catch (e: Exception) {
            // Exceptions rethrown by copyBuiltInTemplates end here, so a failed copy is logged
            // without aborting startup.
            log.error("内置模板初始化失败", e)
        }
    }
    
    /**
     * 拷贝内置模板文件
     */
    private fun copyBuiltInTemplates(workingDir: String, copyTemplatePhoto: Boolean, copyProductMessage: Boolean) {
        try {
            var copiedCount = 0
            
            // 拷贝模板图片文件
            if (copyTemplatePhoto) {
                val destDir = File(workingDir, TEMPLATE_PHOTO_DIR)
                // Only names ending in .png are copied, in any letter case, so photo.PNG
                // qualifies.
                val count = copyResourcesFromJar(
                    "templates/default/templatePhoto",
                    destDir
                ) { fileName ->
                    fileName.endsWith(".png", ignoreCase = true)
                }
                copiedCount += count
                log.info("已拷贝 $count 个内置模板图片")
            }
            
            // 拷贝产品消息文件
            if (copyProductMessage) {
                val destDir = File(workingDir, PRODUCT_MESSAGE_DIR)
                val count = copyResourcesFromJar(
                    "templates/default/productMessage",
                    destDir
                ) { fileName ->
                    true  // 拷贝所有文件
                }
                copiedCount += count
                log.info("已拷贝 $count 个内置产品消息文件")
            }
            
            log.info("内置模板初始化完成，共拷贝 $copiedCount 个文件")
            
        } catch (e: Exception) {
            log.error("拷贝内置模板失败", e)
            // Rethrown so that the caller's handler also logs the overall initialization failure.
            throw e
        }
    }
    
    /**
     * 从JAR包中拷贝资源文件
     */
    private fun copyResourcesFromJar(
        resourceDir: String, 
        destDir: File,
        filter: (String) -> Boolean
    ): Int {
        var count = 0
        
        // 确保目标目录存在
        if (!destDir.exists()) {
            destDir.mkdirs()
            log.info("创建目录: ${destDir.absolutePath}")
        }
        
        // 获取资源路径
        val classLoader = javaClass.classLoader
        // The path is looked up without a leading slash, as ClassLoader.getResource expects.
        val resourceUrl = classLoader.getResource(resourceDir)
        
        if (resourceUrl == null) {
            log.warn("内置模板资源路径不存在: $resourceDir")
            return 0
        }
        
        // A jar URL means the resources are packed in an archive and must be read as entries. A
        // file URL means they sit in a directory on disk. Any other protocol copies nothing and
        // returns 0.
        if (resourceUrl.protocol == "jar") {
            // 从JAR包中读取
            val jarPath = resourceUrl.toURI().schemeSpecificPart
            // For jar:file:/app/x.jar!/templates/default/templatePhoto, jarFileName becomes
            // file:/app/x.jar and entryPath becomes templates/default/templatePhoto.
            val jarFileName = jarPath.substringBefore("!")
            val entryPath = resourceUrl.toURI().schemeSpecificPart.substringAfter("!/")
            
            try {
                // The file: prefix is cut and percent escapes are decoded, so /my%20apps/x.jar
                // becomes /my apps/x.jar before the File is built.
                val jarFile = JarFile(File(URI("file", URLDecoder.decode(jarFileName.substringAfter("file:"), "UTF-8"), null)))
                jarFile.use { jar ->
                    val entries = jar.entries()
                    while (entries.hasMoreElements()) {
                        val entry = entries.nextElement()
                        val entryName = entry.name
                        
                        // The prefix test also accepts entries in nested folders, which are
                        // written directly into destDir under their last name segment.
                        if (!entry.isDirectory && entryName.startsWith(entryPath)) {
                            val fileName = entryName.substringAfterLast("/")
                            if (filter(fileName)) {
                                val destFile = File(destDir, fileName)
                                
                                // FileOutputStream replaces any existing file of the same name.
                                jar.getInputStream(entry).use { input ->
                                    FileOutputStream(destFile).use { output ->
                                        input.copyTo(output)
                                    }
                                }
                                count++
                                log.debug("已拷贝: $fileName")
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // On an error, the files copied so far still count and are returned.
                log.error("从 JAR 包读取资源失败: $resourceDir", e)
            }
        } else if (resourceUrl.protocol == "file") {
            // 从文件系统中读取
            val sourceDir = File(resourceUrl.toURI())
            if (sourceDir.exists() && sourceDir.isDirectory) {
                sourceDir.listFiles()?.forEach { sourceFile ->
                    if (sourceFile.isFile && filter(sourceFile.name)) {
                        val destFile = File(destDir, sourceFile.name)
                        // Existing destination files are overwritten, matching the JAR branch.
                        sourceFile.copyTo(destFile, overwrite = true)
                        count++
                        log.debug("已拷贝: ${sourceFile.name}")
                    }
                }
            }
        }
        
        // The number of files written into destDir by whichever branch ran.
        return count
    }
    
}

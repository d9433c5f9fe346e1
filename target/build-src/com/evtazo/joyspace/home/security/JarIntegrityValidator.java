package com.evtazo.joyspace.home.security;

import java.io.File;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks that the running JAR is signed and that its classes and listed resources can be read
 * through signature verification.
 */
public class JarIntegrityValidator {

    private static final Logger log = LoggerFactory.getLogger(JarIntegrityValidator.class);

    // 关键类列表（需要验证的类）
    private static final Set<String> CRITICAL_CLASSES = new HashSet<>(Arrays.asList(
            "com/evtazo/joyspace/home/HomeApplication",
            "com/evtazo/joyspace/home/HomeSpringApplication",
            "com/evtazo/joyspace/home/security/StringEncryptor",
            "com/evtazo/joyspace/home/security/EncryptedStrings",
            "com/evtazo/joyspace/home/security/JarIntegrityValidator",
            "com/evtazo/joyspace/home/service/camera/base/LicenseService",
            "com/evtazo/joyspace/home/service/camera/base/impl/LicenseServiceImpl"
    ));

    // 关键资源文件列表（需要验证的资源文件）
    private static final Set<String> CRITICAL_RESOURCES = new HashSet<>(Arrays.asList(
            "i18n/messages.properties",
            "i18n/messages_zh_CN.properties",
            "i18n/messages_en_US.properties",
            "i18n/messages_ar_AR.properties",
            "texts/user_agreement.txt"
    ));

    /**
     * 验证 JAR 文件完整性
     *
     * @return true 如果验证通过，false 如果验证失败
     */
    public static boolean validateJarIntegrity() {
        try {
            // 获取当前运行的 JAR 文件路径
            String jarPath = getJarPath();
            // A null path means the class was not loaded from a .jar file, so validation passes
            // and nothing is checked.
            if (jarPath == null) {
                // 非 JAR 运行模式（开发环境），跳过验证
                log.info("非 JAR 运行模式（可能是开发环境），跳过完整性验证");
                return true;
            }

            log.info("正在验证 JAR 文件完整性: {}", jarPath);

            // 验证 JAR 签名
            File jarFile = new File(jarPath);
            if (!jarFile.exists()) {
                log.warn("JAR 文件不存在: {}", jarPath);
                return false;
            }
            boolean signatureValid = verifyJarSignature(jarFile);
            if (!signatureValid) {
                log.error("JAR 签名验证失败！文件可能已被篡改");
                return false;
            }

            log.info("JAR 文件完整性验证通过");
            return true;
        } catch (Exception e) {
            log.error("JAR 完整性验证异常", e);
            return false;
        }
    }

    /**
     * 获取当前运行的 JAR 文件路径
     */
    private static String getJarPath() {
        try {
            ProtectionDomain pd = JarIntegrityValidator.class.getProtectionDomain();
            CodeSource cs = pd.getCodeSource();
            if (cs == null) {
                return null;
            }

            // The location path is percent-encoded (a space appears as %20), so it is decoded
            // before being used as a file path.
            String path = cs.getLocation().getPath();
            // 解码 URL 编码的路径
            path = java.net.URLDecoder.decode(path, "UTF-8");

            // 如果路径以 .jar 结尾，说明是 JAR 运行
            if (path.endsWith(".jar")) {
                return path;
            }

            // 否则可能是开发环境（classes 目录）
            return null;
        } catch (Exception e) {
            // Any failure here is treated as not running from a JAR, which makes
            // validateJarIntegrity return true.
            return null;
        }
    }

    /**
     * 验证 JAR 文件签名和完整性
     */
    private static boolean verifyJarSignature(File jarFile) {
        // Passing true turns on signature verification. A digest mismatch then surfaces as a
        // SecurityException while an entry is read, and is caught below.
        try (JarFile jf = new JarFile(jarFile, true)) {
            // 验证 JAR 是否已签名（签名文件存在）
            Enumeration<JarEntry> entries = jf.entries();
            boolean hasSignedEntry = false;
            int signedClassCount = 0;
            int totalClassCount = 0;
            int signedResourceCount = 0;
            int totalResourceCount = 0;

            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }

                String entryName = entry.getName();
                boolean isClass = entryName.endsWith(".class");
                boolean isCriticalResource = CRITICAL_RESOURCES.contains(entryName);

                // 只验证 class 文件和关键资源文件
                if (isClass || isCriticalResource) {
                    try (InputStream is = jf.getInputStream(entry)) {
                        // 读取文件内容以验证哈希
                        byte[] buffer = new byte[8192];
                        // The stream must be drained to the end. The digest check runs only at end
                        // of stream, and getCodeSigners returns null until the entry is fully
                        // read.
                        while (is.read(buffer) != -1) {
                            // 验证文件可以被正常读取（未被损坏）
                        }
                    }

                    // Signers are only meaningful here because the entry was just read completely.
                    CodeSigner[] signers = entry.getCodeSigners();
                    if (signers != null && signers.length > 0) {
                        hasSignedEntry = true;
                        if (isClass) {
                            signedClassCount++;
                        } else {
                            signedResourceCount++;
                        }
                    }

                    if (isClass) {
                        totalClassCount++;
                    } else {
                        totalResourceCount++;
                    }
                }
            }

            // 如果 JAR 未签名，验证失败
            if (!hasSignedEntry) {
                // Reached when no class and no critical resource carries a signer.
                log.warn("JAR 文件未签名或签名无效");
                return false;
            }

            // 验证关键资源文件是否都已签名（防止资源文件被修改）
            if (totalResourceCount > 0 && signedResourceCount < totalResourceCount) {
                // Every critical resource present must be signed. Unsigned classes are only
                // counted, and a resource missing from the JAR is not an error.
                log.error("关键资源文件签名验证失败: {}/{} 已签名", signedResourceCount, totalResourceCount);
                return false;
            }

            log.info("JAR 签名验证通过: class 文件 {}/{}, 资源文件 {}/{}", signedClassCount, totalClassCount, signedResourceCount, totalResourceCount);
            return true;
        } catch (SecurityException e) {
            log.error("JAR 签名验证失败: {}", e.getMessage());
            return false;
        } catch (java.io.IOException e) {
            log.error("读取 JAR 文件失败", e);
            return false;
        }
    }

    /**
     * 验证关键类签名
     */
    public static boolean verifyCriticalClasses() {
        try {
            // Always returns true unless an unexpected exception occurs. Unsigned classes are only
            // logged, missing ones are logged at debug, and Class.forName also initializes each
            // class.
            for (String className : CRITICAL_CLASSES) {
                String fullClassName = className.replace('/', '.');
                try {
                    Class<?> clazz = Class.forName(fullClassName);
                    // 验证类是否被签名
                    CodeSigner[] signers = clazz.getProtectionDomain().getCodeSource().getCodeSigners();
                    if (signers == null || signers.length == 0) {
                        log.warn("关键类 {} 未签名", fullClassName);
                        // 只记录警告，不返回 false
                    }
                } catch (ClassNotFoundException e) {
                    log.debug("类 {} 未找到，跳过验证", fullClassName);
                }
            }
            return true;
        } catch (Exception e) {
            log.error("验证关键类签名失败", e);
            return false;
        }
    }

    /**
     * 计算 JAR 文件哈希值
     */
    public static String calculateJarHash(File jarFile) {
        // Opened without verification, so this hash does not depend on signatures.
        try (JarFile jf = new JarFile(jarFile)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            Enumeration<JarEntry> entries = jf.entries();
            
            // 收集所有需要验证的文件并排序（确保哈希计算的一致性）
            java.util.List<String> filePaths = new java.util.ArrayList<>();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                if (!entry.isDirectory() && (name.endsWith(".class") || CRITICAL_RESOURCES.contains(name))) {
                    filePaths.add(name);
                }
            }
            // Sorting makes the hash independent of entry order in the archive. Only file contents
            // are hashed, not entry names.
            java.util.Collections.sort(filePaths);
            
            // 按排序后的顺序计算哈希
            for (String path : filePaths) {
                JarEntry entry = jf.getJarEntry(path);
                try (InputStream is = jf.getInputStream(entry)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = is.read(buffer)) != -1) {
                        md.update(buffer, 0, read);
                    }
                }
            }
            
            byte[] hash = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // Each byte becomes two lowercase hex digits, so byte -1 gives "ff" and the
                // 32-byte SHA-256 gives 64 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            log.error("计算 JAR 哈希失败", e);
            // Callers receive null on any failure.
            return null;
        }
    }
}

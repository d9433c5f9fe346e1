/*
 * Finds, under a root directory, folders whose name equals a target string ignoring case, and
 * collects the path of the single photo in each one's images subfolder. scanUniquePhoto walks the
 * tree with Files.walkFileTree. Its visitor skips listed system names and hidden folders, and
 * hands each matching folder to getUniquePhotoFromImagesDir. That helper accepts a folder only
 * when images holds exactly one file with a listed suffix. The suffix set is static state that the
 * file filter reads on every scan; addPhotoSuffix replaces it with a new unmodifiable set through
 * reflection, so scans started later see the added suffixes.
 */
package com.evtazo.joyspace.home.util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 照片扫描工具类（不可实例化）
 * <p>功能：
 * 1. 递归扫描指定盘符/目录下的名为 targetStr 的主文件夹
 * 2. 检查主文件夹下是否存在 images 子文件夹
 * 3. 校验 images 中是否仅包含一张照片文件
 * 4. 返回唯一合法照片的绝对路径字符串
 * </p>
 *
 */

public final class PhotoScanUtil {

    private static final Logger log = LoggerFactory.getLogger(PhotoScanUtil.class);

    /**
     * 私有构造方法，禁止外部实例化
     */
    private PhotoScanUtil() {
        // Throws even when the constructor is reached through reflection, so no instance can
        // exist; the message text is looked up by key.
        throw new AssertionError(I18nMessageUtils.getMessage("error.util.class.instantiate"));
    }

    /**
     * 支持的照片文件后缀（小写）
     * 默认：jpg/jpeg、png、bmp、gif
     * 可通过反射修改
     */
    private static volatile Set<String> PHOTO_SUFFIX = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("jpg", "jpeg", "png", "bmp", "gif"))
    );

    /**
     * 不需要扫描的系统默认目录
     */
    private static final Set<String> SKIP_DIRS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    "System Volume Information",
                    "$RECYCLE.BIN",
                    "temp",
                    "tmp",
                    ".git",
                    ".svn"
            ))
    );

    /**
     * images 子文件夹的固定名称
     */
    private static final String IMAGES_SUB_DIR_NAME = "images";

    /**
     * 核心方法：扫描指定路径下的目标文件夹，返回唯一照片的绝对路径
     *
     * @param rootDirPath 扫描的根路径
     *                    - 传盘符（如 "C:\\"）：扫描整个C盘
     *                    - 传子路径（如 "D:\\projects\\joyspace"）：仅扫描该目录下的所有文件夹
     * @param targetStr 要匹配的目标文件夹名称（忽略大小写，不支持模糊匹配）
     * @param isRecursive 是否递归扫描子目录。true 表示递归扫描，false 表示仅检查根目录本身
     * @return 符合条件的（主文件夹名称等于targetStr、images下仅1张照片）的所有文件夹的照片绝对路径列表
     * @throws IllegalArgumentException 若传入的根路径不是有效的目录
     */
    public static List<String> scanUniquePhoto(String rootDirPath, String targetStr, boolean isRecursive) {
        // 1. 结果集合
        List<String> photoPathList = new ArrayList<>();

        // 2. 校验根路径的有效性
        Path rootPath = Paths.get(rootDirPath);
        // These checks run before the walk so a bad path fails at once with the path in the
        // message. Without them, a missing root would go to visitFileFailed, be logged and give an
        // empty list, and a plain file as root would also give an empty list.
        if (!Files.exists(rootPath)) {
            throw new IllegalArgumentException(I18nMessageUtils.getMessage("error.root.dir.not.exist") + rootDirPath);
        }
        if (!Files.isDirectory(rootPath)) {
            throw new IllegalArgumentException(I18nMessageUtils.getMessage("error.path.not.directory") + rootDirPath);
        }

        // An IOException thrown out of the walk, for example one from Files.isHidden, stops the
        // whole scan and is rethrown wrapped in a RuntimeException; unreadable single entries are
        // handled in visitFileFailed instead.
        try {
            // 3. 递归遍历文件树
            Files.walkFileTree(rootPath, new SimpleFileVisitor<Path>() {

                /**
                 * 进入目录前的回调：过滤系统目录、匹配目标文件夹
                 */
                @Override
                @NotNull
                public FileVisitResult preVisitDirectory(@NotNull Path dir, @NotNull BasicFileAttributes attrs)
                        throws IOException {
                    // 3.1 跳过系统默认目录和隐藏目录（盘符根目录没有文件名）
                    Path fileName = dir.getFileName();
                    // A drive root such as C:\ has no file name, so it is given the empty string
                    // and is never skipped by name.
                    String dirName = fileName == null ? "" : fileName.toString();
                    // Names in SKIP_DIRS are compared case-sensitively, so "tmp" is skipped but
                    // "Tmp" is not. The root itself goes through this check as well, so a hidden
                    // or listed root yields an empty list.
                    if (SKIP_DIRS.contains(dirName) || Files.isHidden(dir)) {
                        return FileVisitResult.SKIP_SUBTREE; // 跳过该目录及子目录
                    }

                    // 3.2 匹配目标主文件夹名称
                    if (dirName.equalsIgnoreCase(targetStr)) {
                        // 3.2 检查该目标文件夹下是否有images文件夹，并尝试从中获取唯一照片
                        String photoPath = getUniquePhotoFromImagesDir(dir.toFile());
                        // A match does not stop the descent. With isRecursive true, a matched
                        // folder's subfolders, images included, are still walked, so nested
                        // matches are found too. With false, every directory returns SKIP_SUBTREE,
                        // so only the root itself is compared: root D:\projects\joyspace with
                        // target "joyspace" yields at most one path.
                        if (photoPath != null) {
                            // walkFileTree runs the visitor on the calling thread, so the captured
                            // ArrayList is only touched by one thread.
                            photoPathList.add(photoPath);
                        }
                    }

                    // 3.3. 根据递归标志决定后续操作
                    // 若不递归，则跳过当前目录的子树（不再深入该目录内部）
                    // 若递归，则继续遍历子目录（正常流程）
                    return isRecursive ? FileVisitResult.CONTINUE : FileVisitResult.SKIP_SUBTREE;
                }

                /**
                 * 访问文件失败的回调：跳过该文件，继续遍历
                 */
                @Override
                @NotNull
                public FileVisitResult visitFileFailed(@NotNull Path file, @NotNull IOException exc) {
                    // Entries that cannot be read, including directories that cannot be opened,
                    // are logged and passed over instead of ending the scan.
                    log.warn("访问文件失败，跳过：{}，原因：{}", file, exc.getMessage());
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            // 遍历失败抛出运行时异常（统一异常处理）
            throw new RuntimeException(I18nMessageUtils.getMessage("error.scan.directory.failed"), e);
        }

        // 4. 返回结果
        return Collections.unmodifiableList(photoPathList);
    }

    /**
     * 辅助方法：从目标主文件夹中获取images子文件夹里的唯一照片
     * @param targetDir 目标主文件夹
     * @return 唯一照片路径，无合法照片返回null
     */
    private static String getUniquePhotoFromImagesDir(File targetDir) {
        // 1. 定位images子文件夹
        File imagesDir = new File(targetDir, IMAGES_SUB_DIR_NAME);
        // Absence and "is a file" are checked separately only so the log says which case applies;
        // both give null.
        if (!imagesDir.exists()) {
            log.warn("主文件夹下无images子文件夹：{}", targetDir.getAbsolutePath());
            return null;
        }
        if (!imagesDir.isDirectory()) {
            log.warn("存在名为images的文件，但非文件夹：{}", imagesDir.getAbsolutePath());
            return null;
        }

        // 2. 筛选images目录下的照片
        File[] photoFiles = imagesDir.listFiles((dir, name) -> {
            // 仅过滤出「概念上的照片文件」
            String lowerName = name.toLowerCase();
            // Only the text after the last dot of the lower-cased name counts, so "a.JPG" passes
            // and "a.png.txt" fails.
            int dotIndex = lowerName.lastIndexOf('.');
            // Names without a dot, or ending in one such as "photo.", are rejected; ".png" has
            // suffix "png" and passes.
            if (dotIndex == -1 || dotIndex == lowerName.length() - 1) {
                return false; // 无后缀/后缀在末尾，非照片
            }
            String suffix = lowerName.substring(dotIndex + 1);
            // PHOTO_SUFFIX is read on each call, so suffixes added by addPhotoSuffix apply to
            // every later scan.
            return PHOTO_SUFFIX.contains(suffix);
        });
        // 处理无访问权限导致photoFiles为null的情况
        if (photoFiles == null) {
            // listFiles returns null when the folder cannot be read or an I/O error occurs.
            log.warn("无权限访问images文件夹：{}", imagesDir.getAbsolutePath());
            return null;
        }
        // 3. 检查照片数量（必须仅1张）
        if (photoFiles.length == 0) {
            // Zero photos and two or more both give null, so a folder holding a.jpg and b.png is
            // rejected rather than one being chosen.
            log.warn("images文件夹下无照片文件：{}", imagesDir.getAbsolutePath());
            return null;
        } else if (photoFiles.length > 1) {
            log.warn("images文件夹下照片数量>1，无法确定唯一文件：{}", imagesDir.getAbsolutePath());
            return null;
        }

        // 4. 返回唯一照片的绝对路径
        return photoFiles[0].getAbsolutePath();
    }

    /**
     * 扩展方法：新增照片后缀（动态修改不可变集合）
     * @param suffixes 要新增的后缀（如 "tiff"、"webp"，不带 .）
     */
    public static void addPhotoSuffix(String... suffixes) {
        // A null or empty array leaves the set unchanged.
        if (suffixes == null || suffixes.length == 0) {
            return;
        }
        // 复制原集合，添加新后缀
        Set<String> mutableSuffix = new HashSet<>(PHOTO_SUFFIX);
        // Null and empty entries are skipped, duplicates merge in the set, and each entry is
        // lower-cased to match the lower-cased suffix that the file filter compares. Suffixes are
        // passed without the dot, e.g. "webp".
        for (String suffix : suffixes) {
            if (suffix != null && !suffix.isEmpty()) {
                mutableSuffix.add(suffix.toLowerCase()); // 统一转小写
            }
        }
        // 反射重新赋值
        try {
            // The string must equal the field's name, or NoSuchFieldException is rethrown as a
            // RuntimeException. The new set is built on a copy and published whole through the
            // volatile field, so a reader sees either the old set or the new one.
            Field field = PhotoScanUtil.class.getDeclaredField("PHOTO_SUFFIX");
            field.setAccessible(true); // 突破private限制
            field.set(null, Collections.unmodifiableSet(mutableSuffix));
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(I18nMessageUtils.getMessage("error.add.photo.format.failed"), e);
        }
    }
}

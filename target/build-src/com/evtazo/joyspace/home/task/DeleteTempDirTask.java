package com.evtazo.joyspace.home.task;

import com.evtazo.joyspace.home.service.SettingService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * description : 启动时及定时删除 Temp、PrintOrder 内创建时间大于12小时的文件夹
 */
@Component
public class DeleteTempDirTask implements ApplicationRunner {

    private final Logger logger = LoggerFactory.getLogger(DeleteTempDirTask.class);

    // 设定文件过期时间：12小时（单位：小时），超过此时间视为过期
    private final int expireHours = 12;

    @Resource
    SettingService settingService;

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // 1. 首次启动执行清理
        logger.info("===== 应用启动，开始执行首次文件夹清理任务 =====");

        // Backslash separators make this a Windows path. Startup runs the same two cleanups as the
        // hourly job.
        String scanPath = settingService.getWorkingDir() + "\\Temp";
        // 执行清理，过期时间为12小时
        cleanupExpiredFolders(scanPath);

        String printOrderPath = settingService.getWorkingDir() + "\\PrintOrder";
        cleanupExpiredFolders(printOrderPath);

        logger.info("===== 首次清理任务执行完成 =====");
    }

    /**
     * 定时任务方法：每小时执行一次（整点执行，cron表达式为0分0秒，每时）
     */
    @Scheduled(cron = "0 0 * * * ?")
    public void doTask() {
        // 扫描工作目录下的 Temp 文件夹
        String scanPath = settingService.getWorkingDir() + "\\Temp";
        // 执行清理，过期时间为12小时
        cleanupExpiredFolders(scanPath);

        String printOrderPath = settingService.getWorkingDir() + "\\PrintOrder";
        cleanupExpiredFolders(printOrderPath);
    }

    /**
     * cameraTemp 目录清理：每2小时执行一次，删除创建超过1小时的文件
     * 只删除文件，保留目录结构；跳过被占用的文件
     */
    @Scheduled(cron = "0 0 0/2 * * ?")
    public void cleanupCameraTemp() {
        // cameraTemp is itself a subfolder of Temp. The hourly folder cleanup therefore deletes
        // the whole folder once its own creation time is more than 12 hours old.
        String cameraTempPath = settingService.getWorkingDir() + "\\Temp\\cameraTemp";
        long expireHours = 1L;
        // For a run at 14:00, files created before 13:00 are removed.
        long expireMillis = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(expireHours);

        File tempDir = new File(cameraTempPath);
        if (!tempDir.exists()) {
            return;
        }

        // Only files directly inside cameraTemp are considered; its subfolders and their contents
        // are left alone.
        File[] files = tempDir.listFiles(File::isFile);
        if (files == null || files.length == 0) {
            return;
        }

        int deletedCount = 0;
        for (File file : files) {
            try {
                BasicFileAttributes attr = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
                // Age is judged by creation time, so a file rewritten recently but created long
                // ago still counts as expired.
                if (attr.creationTime().toMillis() < expireMillis) {
                    if (file.delete()) {
                        deletedCount++;
                    } else {
                        logger.warn("cameraTemp 文件被占用，跳过删除：{}", file.getAbsolutePath());
                    }
                }
            } catch (Exception e) {
                logger.error("处理 cameraTemp 文件 {} 时发生异常：", file.getAbsolutePath(), e);
            }
        }

        if (deletedCount > 0) {
            logger.info("cameraTemp 定时清理完成，删除 {} 个过期文件", deletedCount);
        }
    }

    /**
     * 核心方法：扫描指定文件夹下创建时间超过12小时的文件夹并删除
     *
     * @param scanPath              需扫描的文件夹路径（如"D:/temp" 或Linux路径）
     */
    public void cleanupExpiredFolders(String scanPath) {
        logger.info("===== 开始执行过期文件夹清理任务 =====");

        // 1. 验证扫描路径是否有效
        File rootFolder = new File(scanPath);
        if (!rootFolder.exists()) {
            logger.warn("扫描的根文件夹不存在：{}", scanPath);
            return;
        }
        if (!rootFolder.isDirectory()) {
            logger.error("配置的路径不是文件夹：{}", scanPath);
            return;
        }

        // 2. 遍历根文件夹下的所有子文件夹（只处理文件夹，跳过文件）
        File[] subFolders = rootFolder.listFiles(File::isDirectory);
        // listFiles returns null on an I/O error, which is handled the same as an empty folder.
        if (subFolders == null || subFolders.length == 0) {
            logger.info("根文件夹下无待扫描的子文件夹：{}", scanPath);
            return;
        }

        // 3. 计算过期阈值（当前时间 - 过期时长）：用于判断创建时间是否远旧于该阈值
        long expireMillis = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(expireHours);
        int deletedCount = 0;

        for (File folder : subFolders) {
            try {
                // 4. 获取文件夹的创建时间（转换为毫秒时间戳）
                BasicFileAttributes attr = Files.readAttributes(folder.toPath(), BasicFileAttributes.class);
                long createTime = attr.creationTime().toMillis();

                // 5. 判断：创建时间 < 过期阈值（即远旧于阈值）→ 删除
                if (createTime < expireMillis) {
                    logger.info("发现过期文件夹（创建时间：{}）：{}", new Date(createTime), folder.getAbsolutePath());

                    // 6. 递归删除文件夹及所有内容（避免文件不为空导致删除失败）
                    deleteFolder(folder);
                    deletedCount++;
                    logger.info("成功删除过期文件夹：{}", folder.getAbsolutePath());
                }
            } catch (Exception e) {
                // A failure on one folder is logged, and the loop moves on to the rest.
                logger.error("处理文件夹 {} 时发生异常：", folder.getAbsolutePath(), e);
            }
        }

        logger.info("===== 清理任务执行完成，共删除 {} 个过期文件夹 =====", deletedCount);
    }

    /**
     * 辅助方法：递归删除文件夹及所有内容（包括子文件、子文件夹）
     *
     * @param folder 需删除的文件夹
     */
    private void deleteFolder(File folder) {
        // 递归删除文件夹内所有文件和子文件夹
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteFolder(file); // 递归删除子文件夹
                } else {
                    // 删除文件（若文件被占用则跳过，不影响整体流程）
                    if (file.delete()) {
                        logger.debug("删除文件：{}", file.getAbsolutePath());
                    } else {
                        logger.warn("无法删除文件（可能被占用）：{}", file.getAbsolutePath());
                    }
                }
            }
        }
        // 删除空文件夹
        if (folder.delete()) {
            logger.debug("删除空文件夹：{}", folder.getAbsolutePath());
        } else {
            logger.warn("无法删除文件夹（可能非空或权限不足）：{}", folder.getAbsolutePath());
        }
    }

}

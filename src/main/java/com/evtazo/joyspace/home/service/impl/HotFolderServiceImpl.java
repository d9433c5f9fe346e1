/*
 * Watches configured folders for newly created image files and turns each batch of finished files
 * into a print order. init reads the folder list from HotFolders.json in the working directory,
 * starts a daemon thread running processEvents on a WatchService, and registers each active
 * folder. updateHotFolders replaces that list, saves it and registers the folders again. Creation
 * events and the scan in startWatch both call submitCheck, which keeps one HotFolderChecker per
 * folder in hotFolderCheckerMap and runs it on the cached pool. Each checker polls its folder once
 * a second, and startWatch, stopWatch, submitCheck and the checker's self-removal all lock on the
 * service instance.
 */
package com.evtazo.joyspace.home.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionLikeType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.evtazo.joyspace.home.model.HotFolder;
import com.evtazo.joyspace.home.service.HotFolderService;
import com.evtazo.joyspace.home.service.PrintOrderService;
import com.evtazo.joyspace.home.service.SettingService;
import com.evtazo.joyspace.home.service.SystemService;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HotFolderServiceImpl implements HotFolderService {

    private Logger log = LoggerFactory.getLogger(HotFolderServiceImpl.class);

    // 支持的文件类型匹配器
    private static final PathMatcher SUPPORTED_FILE_TYPE_MATCHER =
            FileSystems.getDefault().getPathMatcher("glob:**.{jpg,jpeg,tif,tiff,bmp,png}");

    @Autowired
    public HotFolderServiceImpl(SystemService systemService, ObjectMapper objectMapper, PrintOrderService printOrderService) {
        this.systemService = systemService;
        this.objectMapper = objectMapper;
        this.printOrderService = printOrderService;
    }

    /**
     * A cached pool gives each running checker its own thread, and every one of those threads has
     * the same name.
     */
    private ExecutorService checkerExecutor =
            Executors.newCachedThreadPool(r -> new Thread(r, "HotFolder Checker Thread"));
    /**
     * Set once in init; updateHotFolders changes the contents of this list in place instead of
     * replacing it.
     */
    private List<HotFolder> hotFolders;

    // WatchService 相关字段
    private WatchService watcher;
    /**
     * Volatile so the watcher thread sees the false written by destroy; while that thread is
     * blocked in take, closing the watcher is what actually ends the loop.
     */
    private volatile boolean running = true;

    // 用于映射 WatchKey 到 HotFolder 和检查器的映射关系
    private Map<WatchKey, HotFolder> watchKeyHotFolderMap = new HashMap<>();
    /**
     * Reverse of watchKeyHotFolderMap; startWatch, stopWatch and an invalid key reset update the
     * two maps together.
     */
    private Map<HotFolder, WatchKey> hotFolderWatchKeyMap = new HashMap<>();
    /**
     * Holds a folder only while its checker is running; the checker removes its own entry when it
     * stops.
     */
    private Map<HotFolder, HotFolderChecker> hotFolderCheckerMap = new HashMap<>();

    private final SystemService systemService;

    private final ObjectMapper objectMapper;

    private final PrintOrderService printOrderService;

    @PostConstruct
    void init() {
        // A missing config file gives an empty folder list. A file that fails to parse is only
        // logged and also gives an empty folder list.
        File hotFolderCfgFile = new File(systemService.getSettingService().getWorkingDir(), "HotFolders.json");
        try {
            if (hotFolderCfgFile.exists()) {
                CollectionLikeType listType =
                        TypeFactory.defaultInstance().constructCollectionLikeType(ArrayList.class, HotFolder.class);
                try {
                    hotFolders = objectMapper.readValue(hotFolderCfgFile, listType);
                } catch (IOException e) {
                    log.error("初始化热文件夹失败", e);
                    hotFolders = new ArrayList<>();
                }
            } else {
                hotFolders = new ArrayList<>();
            }
            // 初始化 WatchService
            watcher = FileSystems.getDefault().newWatchService();

            // 启动事件处理线程
            Thread watcherThread = new Thread(this::processEvents, "HotFolder Watcher Thread");
            // Daemon so this blocking thread does not keep the JVM alive; it starts before any
            // folder is registered, and take simply waits until one is.
            watcherThread.setDaemon(true);
            watcherThread.start();

            // 初始化 WatchKey 到 HotFolder 的映射关系
            for (HotFolder hotFolder : hotFolders) {
                if (hotFolder.isActive()) {
                    startWatch(hotFolder);
                }
            }
        } catch (IOException e) {
            log.error("初始化热文件夹失败", e);
        }
    }

    /**
     * Writes the whole current list; a write failure is only logged, and the in-memory list keeps
     * the change.
     */
    private void saveToFile() {
        SettingService settingService = systemService.getSettingService();
        String workingDir = settingService.getWorkingDir();
        File hotFolderCfgFile = new File(workingDir, "HotFolders.json");
        CollectionLikeType listType =
                TypeFactory.defaultInstance().constructCollectionLikeType(ArrayList.class, HotFolder.class);
        try {
            objectMapper.writeValue(hotFolderCfgFile, hotFolders);
        } catch (IOException e) {
            log.error("保存热文件夹配置失败", e);
        }
    }

    @Override
    public synchronized List<HotFolder> getHotFolders() {
        // Returns a copy so callers cannot change the internal list, though the HotFolder objects
        // themselves are shared.
        return new ArrayList<>(hotFolders);
    }

    /**
     * A folder whose path does not exist is skipped silently and stays unwatched until the next
     * updateHotFolders. Only creation events are registered, so later growth of existing files is
     * seen only by the checker's polling.
     */
    private synchronized void startWatch(HotFolder hotFolder) {
        // 注册热文件夹到 WatchService
        Path hotFolderPath = Paths.get(hotFolder.getPath());

        if (!Files.exists(hotFolderPath, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }

        try {
            WatchKey key = hotFolderPath.register(watcher, StandardWatchEventKinds.ENTRY_CREATE);
            watchKeyHotFolderMap.put(key, hotFolder);
            hotFolderWatchKeyMap.put(hotFolder, key);
        } catch (IOException e) {
            log.error("注册热文件夹监控失败：{}", hotFolderPath, e);
        }

        // 检查现有文件
        try {
            // Calls submitCheck once per existing entry, but submitCheck starts only the first
            // checker; an empty folder starts none.
            Files.list(hotFolderPath).forEach(child -> submitCheck(hotFolder));
        } catch (IOException e) {
            log.error("列出热文件夹内容失败：{}", hotFolderPath, e);
        }
    }

    /**
     * Cancelling the key stops further events, but a checker already running for this folder keeps
     * going until it reaches its own stop state.
     */
    private synchronized void stopWatch(HotFolder hotFolder) {
        WatchKey key = hotFolderWatchKeyMap.get(hotFolder);
        if (key != null) {
            hotFolderWatchKeyMap.remove(hotFolder);
            watchKeyHotFolderMap.remove(key);
            key.cancel();
        }
    }

    private void processEvents() {
        while (running) {
            WatchKey key;
            try {
                // 阻塞等待事件
                key = watcher.take();
            } catch (InterruptedException | ClosedWatchServiceException x) {
                // Reached when destroy closes the watcher while take is blocked, or when the
                // thread is interrupted.
                return;
            }

            // A key with no mapping, such as one just cancelled by stopWatch, is skipped without
            // being reset.
            HotFolder hotFolder = watchKeyHotFolderMap.get(key);
            if (hotFolder == null) {
                continue;
            }

            for (WatchEvent<?> event : key.pollEvents()) {
                WatchEvent.Kind<?> kind = event.kind();

                if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                    @SuppressWarnings("unchecked")
                    WatchEvent<Path> ev = (WatchEvent<Path>) event;
                    // The resolved path is only logged; the checker scans the whole folder, not
                    // this one file.
                    Path path = Paths.get(hotFolder.getPath()).resolve(ev.context());
                    log.info("HotFolder " + hotFolder.getPath() + " WatchEvent, path: " + path);

                    submitCheck(hotFolder);
                }
            }

            // The key must be reset before it delivers further events; it is invalid once
            // cancelled or once the directory is gone, and then both mappings are dropped.
            boolean valid = key.reset();
            if (!valid) {
                watchKeyHotFolderMap.remove(key);
                hotFolderWatchKeyMap.remove(hotFolder);
            }
        }
    }

    // 提交检查请求
    private synchronized void submitCheck(HotFolder hotFolder) {
        // If a checker is already running, nothing else is needed, because it walks the whole
        // folder every second and will find the new file in either mode.
        HotFolderChecker checker = hotFolderCheckerMap.get(hotFolder);
        if (checker == null) {
            checker = new HotFolderChecker(hotFolder);
            hotFolderCheckerMap.put(hotFolder, checker);

            checkerExecutor.execute(checker);
        }
    }

    @Override
    public void updateHotFolders(List<? extends HotFolder> hotFolders) {
        // Every current folder is unwatched before the list is replaced, so folders removed from
        // the new list stop producing events; running checkers are not stopped here.
        this.hotFolders.forEach(this::stopWatch);
        this.hotFolders.clear();
        this.hotFolders.addAll(hotFolders);
        saveToFile();
        this.hotFolders.stream().filter(HotFolder::isActive).forEach(this::startWatch);
    }

    /**
     * Tracks one file's last seen size and the time that size last changed; -1 in either field
     * means not yet measured.
     */
    private static class FileInfo {

        private static final Logger log = LoggerFactory.getLogger(FileInfo.class);

        private Path file;
        private long lastChangeTime = -1;
        private long fileSize = -1;

        public FileInfo(Path file) {
            this.file = file;
        }

        /**
         * The first measurement, or any size change, restarts the clock. If the size cannot be
         * read it stays -1, so every later call restarts the clock again.
         */
        void updateChangeTime() {
            long newFileSize = -1;
            try {
                newFileSize = Files.size(file);
            } catch (IOException e) {
                log.error("获取文件大小失败：{}", file, e);
            }
            if (fileSize == -1 || newFileSize != fileSize) {
                fileSize = newFileSize;
                lastChangeTime = System.currentTimeMillis();
            }
        }

        /**
         * A file counts as finished when its size has been stable for delay seconds and it can
         * also be opened read-write. Example: delay 5, last change at 10000 ms, curTime 15000 ms
         * gives 5000 >= 5000, so the open is tried.
         */
        boolean isFileChangeStopped(long curTime, int delay) {
            if (lastChangeTime != -1) {
                if (curTime - lastChangeTime >= delay * 1000) {
                    // Opening in rw mode tests whether the file can be written; if the open fails,
                    // the file stays pending and is tried again on the next poll.
                    try(RandomAccessFile stream = new RandomAccessFile(file.toFile(), "rw")) {
                        return true;
                    } catch (Exception e) {
                        log.debug("文件不可写：{}", file, e);
                    }
                }
            }
            return false;
        }

        public Path getFile() {
            return file;
        }
    }

    /**
     * States of a checker: wait for all files to settle, then wait for the emptied folder to stay
     * idle, then exit.
     */
    private enum CheckMode {

        CHECK_FILE_CHANGE_STOPPED,
        CHECK_DIR_IDLE,
        STOP_CHECKER
    }

    /**
     * Runs one pass of the state machine per second on its own pool thread; fileInfoMap, checkMode
     * and dirIdleStartTime are private to one run.
     */
    private class HotFolderChecker implements Runnable {

        private final HotFolder hotFolder;
        private final Path hotFolderPath;
        private HashMap<Path, FileInfo> fileInfoMap = new HashMap<>();
        private CheckMode checkMode = CheckMode.CHECK_FILE_CHANGE_STOPPED;
        private long dirIdleStartTime;

        public HotFolderChecker(HotFolder hotFolder) {
            this.hotFolder = hotFolder;
            hotFolderPath = Paths.get(hotFolder.getPath());
        }

        @Override
        public void run() {
            // 开始检查前先等待
            try {
                // Gives the first writes a second to land before the first scan.
                Thread.sleep(1000); // 等待1秒钟
            } catch (InterruptedException e) {
                log.error("线程睡眠中断", e);
                Thread.currentThread().interrupt();
            }
            log.info("HotFolder {} Checker start run.", hotFolder.getPath());
            while (true) {
                if (checkMode == CheckMode.CHECK_FILE_CHANGE_STOPPED) {
                    checkFileChangeStop();
                } else if (checkMode == CheckMode.CHECK_DIR_IDLE) {
                    checkDirIdle();
                }
                // Tested separately from the branches above, so a STOP_CHECKER set by either check
                // exits in the same iteration.
                if (checkMode == CheckMode.STOP_CHECKER) {
                    log.info("HotFolder " + hotFolder.getPath() + " Checker stopped.");
                    // 从 checkerMap 中移除自己
                    synchronized(HotFolderServiceImpl.this) {
                        hotFolderCheckerMap.remove(hotFolder);
                    }
                    break;
                }
                // 添加检查间隔
                try {
                    Thread.sleep(1000); // 每秒检查一次
                } catch (InterruptedException e) {
                    log.error("线程睡眠中断", e);
                    Thread.currentThread().interrupt();
                }
            }
        }

        /**
         * Any supported file found sends the checker back to settle-checking. Otherwise, once
         * deleteDirDelay seconds have passed since idling began (for example 30 s after a start at
         * 100000 ms, so at 130000 ms), the folder is emptied and the checker ends. Files of other
         * types do not count as activity and are deleted too.
         */
        private void checkDirIdle() {
            try {
                if (Files.walk(hotFolderPath).anyMatch(this::isSupportedFileType)) {
                    log.info("HotFolder " + hotFolder.getPath() + " new file found, restart check.");
                    checkMode = CheckMode.CHECK_FILE_CHANGE_STOPPED;
                } else if (System.currentTimeMillis() - dirIdleStartTime >= hotFolder.getDeleteDirDelay() * 1000) {
                    log.info("HotFolder " + hotFolder.getPath() + " idle, empty folder.");
                    emptyHotFolder();
                    checkMode = CheckMode.STOP_CHECKER;
                }
            } catch (Exception e) {
                log.error("检查目录空闲失败", e);
            }
        }

        /**
         * Deletes every file and subdirectory but keeps the root folder itself, so its watch
         * registration stays in place.
         */
        private void emptyHotFolder() {
            try {
                Files.walkFileTree(hotFolderPath, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        Files.delete(file);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                        Files.delete(file);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                        if(exc == null) {
                            if (!dir.equals(hotFolderPath)) {
                                Files.delete(dir);
                            }
                            // directory iteration completed successfully
                            return FileVisitResult.CONTINUE;
                        } else {
                            // directory iteration failed for some reason
                            throw exc;
                        }
                    }
                });
            } catch (IOException e) {
                log.error("清空热目录失败", e);
            }
        }

        private void checkFileChangeStop() {
            try {
                // Adds newly appeared files and refreshes the size of every tracked file; a walk
                // failure is logged, and the files already tracked are still judged.
                Files.walk(hotFolderPath)
                        .filter(this::isSupportedFileType)
                        .forEach(p -> fileInfoMap.computeIfAbsent(p, FileInfo::new).updateChangeTime());
            } catch (IOException e) {
               log.error("检查文件变化失败", e);
            }
            // Files removed or moved since the last poll are dropped, so they cannot hold back the
            // batch.
            fileInfoMap.keySet().removeIf(p -> !Files.exists(p, LinkOption.NOFOLLOW_LINKS));

            if (fileInfoMap.isEmpty()) {
                log.info("HotFolder " + hotFolder.getPath() + ", no file of supported type found, stop checker.");
                checkMode = CheckMode.STOP_CHECKER;
                return;
            }

            long curTime = System.currentTimeMillis();
            // The batch is all or nothing: one file still growing or not writable delays the order
            // for every file.
            boolean allFileChangeStopped =
                    fileInfoMap.values().stream().allMatch(fi -> fi.isFileChangeStopped(curTime,hotFolder.getDelay()));

            if (allFileChangeStopped) {
                printOrderService.createHotFolderPrintOrder(hotFolder, fileInfoMap.values().stream()
                        .map(FileInfo::getFile)
                        .collect(Collectors.toList()));
                fileInfoMap.clear();
            }

            // True after a batch has been sent; the idle clock starts at the moment the mode
            // switches.
            if (fileInfoMap.isEmpty()) {
                checkMode = CheckMode.CHECK_DIR_IDLE;
                dirIdleStartTime = System.currentTimeMillis();
            }
        }

        private boolean isSupportedFileType(Path file) {
            // NOFOLLOW_LINKS means a symbolic link is never counted, even when its name matches
            // the image glob.
            return Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) && SUPPORTED_FILE_TYPE_MATCHER.matches(file);
        }

        /**
         * Starts tracking a path and measures it right away; a path already tracked keeps its
         * existing timing.
         */
        public synchronized void addPath(Path path) {
            if (!fileInfoMap.containsKey(path)) {
                FileInfo fileInfo = new FileInfo(path);
                fileInfoMap.put(path, fileInfo);
                fileInfo.updateChangeTime();
            }
        }
    }

    @PreDestroy
    public void destroy() {
        log.info("HotFolderServiceImpl 正在关闭...");
        running = false;

        // 关闭WatchService
        if (watcher != null) {
            try {
                // Closing the watcher makes a take that is blocked on the watcher thread throw,
                // which ends that thread.
                watcher.close();
            } catch (IOException e) {
                log.error("关闭 WatchService 失败", e);
            }
        }

        // 关闭线程池
        if (checkerExecutor != null && !checkerExecutor.isShutdown()) {
            // shutdownNow interrupts the threads of any checkers that are still running.
            checkerExecutor.shutdownNow();
        }

        // 清理资源
        watchKeyHotFolderMap.clear();
        hotFolderWatchKeyMap.clear();
        hotFolderCheckerMap.clear();

        log.info("HotFolderServiceImpl 已关闭");
    }
}

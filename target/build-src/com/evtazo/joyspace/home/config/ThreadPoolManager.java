package com.evtazo.joyspace.home.config;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * 线程池管理器 - 管理不同类型的异步任务
 * - 图像处理线程池
 * - 网络IO线程池
 * - 常规业务线程池
 * - 定时任务调度器
 */
@Configuration
public class ThreadPoolManager implements DisposableBean {
    
    private static final Logger log = LoggerFactory.getLogger(ThreadPoolManager.class);
    
    // 不同用途的线程池
    private ExecutorService imageProcessingExecutor;
    private ExecutorService networkExecutor;  
    private ExecutorService commonExecutor;
    private ScheduledExecutorService monitorExecutor;
    private ThreadPoolTaskScheduler taskScheduler;
    
    /**
     * 构造函数 - 初始化线程池
     */
    public ThreadPoolManager() {
        // Pools must exist before monitoring starts: the monitor task has no initial delay and
        // reads all three pool fields on its first run. Both steps run in the constructor, before
        // Spring injects or calls anything.
        initializeThreadPools();
        startMonitoring();
    }
    
    /**
     * 初始化各种线程池
     */
    private void initializeThreadPools() {
        // 图像处理线程池
        imageProcessingExecutor = new ThreadPoolExecutor(
            2,                                    // 核心线程数
            4,                                    // 最大线程数  
            30L, TimeUnit.SECONDS,               // 空闲线程超时时间
            new LinkedBlockingQueue<>(100),       // 任务队列，容量100
            new CustomThreadFactory("image-processing"),
            new ThreadPoolExecutor.CallerRunsPolicy()  // 拒绝策略：调用者运行
        );
        
        // 网络IO线程池
        networkExecutor = new ThreadPoolExecutor(
            4,                                    // 核心线程数
            8,                                    // 最大线程数
            30L, TimeUnit.SECONDS,               // 空闲线程超时时间
            new LinkedBlockingQueue<>(200),       // 任务队列，容量200
            new CustomThreadFactory("network"),
            new ThreadPoolExecutor.CallerRunsPolicy()
        );
        
        // 常规业务线程池
        commonExecutor = new ThreadPoolExecutor(
            3,                                    // 核心线程数
            6,                                    // 最大线程数
            60L, TimeUnit.SECONDS,               // 空闲线程超时时间
            new LinkedBlockingQueue<>(150),       // 任务队列，容量150
            new CustomThreadFactory("common-business"),
            new ThreadPoolExecutor.CallerRunsPolicy()
        );
        
        // 监控调度器: 定期检查线程池状态
        monitorExecutor = Executors.newScheduledThreadPool(1, new CustomThreadFactory("pool-monitor"));
        
        // 定时任务调度器
        taskScheduler = new ThreadPoolTaskScheduler();
        // Setters take effect only if called before initialize(). initialize() must run before any
        // schedule call, because AsyncDelayUtil schedules on this instance.
        taskScheduler.setPoolSize(8);  // 8个线程处理调度任务
        taskScheduler.setThreadNamePrefix("scheduled-task-");
        // On destroy, waits up to 30 seconds for running scheduled tasks.
        taskScheduler.setWaitForTasksToCompleteOnShutdown(true);
        taskScheduler.setAwaitTerminationSeconds(30);
        taskScheduler.setRemoveOnCancelPolicy(true);  // 取消时移除任务
        taskScheduler.setErrorHandler(throwable -> log.error("Scheduled task error: ", throwable));
        taskScheduler.initialize();
    }
    
    /**
     * 启动监控任务
     */
    private void startMonitoring() {
        // The catch keeps the task alive: scheduleAtFixedRate stops all later runs once a run
        // throws.
        monitorExecutor.scheduleAtFixedRate(() -> {
            try {
                monitorThreadPool("imageProcessing", imageProcessingExecutor);
                monitorThreadPool("network", networkExecutor);  
                monitorThreadPool("common", commonExecutor);
            } catch (Exception e) {
                log.error("线程池监控异常", e);
            }
        }, 0, 30, TimeUnit.SECONDS);  // 每30秒检查一次
    }
    
    /**
     * 监控线程池状态
     */
    private void monitorThreadPool(String poolName, ExecutorService executor) {
        // Pools grow past core size only once the queue is full. For example, the image pool stays
        // at 2 threads until 100 tasks are queued. After that, with 4 running and 100 queued,
        // CallerRunsPolicy runs the next task on the submitting thread, which blocks that caller.
        if (executor instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
            
            // These counts are approximate snapshots taken without locking.
            int activeCount = pool.getActiveCount();
            int queueSize = pool.getQueue().size();
            long completedTasks = pool.getCompletedTaskCount();
            int poolSize = pool.getPoolSize();
            int maxPoolSize = pool.getMaximumPoolSize();
            
            log.debug("线程池{}状态: 活跃线程={}, 队列大小={}, 已完成任务={}, 当前线程数={}/{}", 
                poolName, activeCount, queueSize, completedTasks, poolSize, maxPoolSize);
            
            // 检查线程池健康状态
            double utilization = (double) activeCount / maxPoolSize;
            // With these maximums, the ratio exceeds 0.9 only when every thread is active. For
            // example, image 3/4 = 0.75 and network 7/8 = 0.875, so only 4/4 and 8/8 warn.
            if (utilization > 0.9) {
                log.warn("线程池{}负载过高: 利用率{} (>90%)", poolName, utilization);
            }
            
            // The threshold is fixed, not scaled to capacity: it is half of the image queue (100)
            // and a quarter of the network queue (200).
            if (queueSize > 50) {
                log.warn("线程池{}队列积压: 队列大小{} (>50)", poolName, queueSize);
            }
            
            if (activeCount == maxPoolSize && queueSize > 0) {
                log.warn("线程池{}可能阻塞: 所有线程忙碌且队列有积压", poolName);
            }
        }
    }
    
    /**
     * 图像处理线程池Bean
     */
    @Bean("imageProcessingExecutor")
    public ExecutorService imageProcessingExecutor() {
        return imageProcessingExecutor;
    }
    
    /**
     * 网络IO线程池Bean  
     */
    @Bean("networkExecutor")
    public ExecutorService networkExecutor() {
        return networkExecutor;
    }
    
    /**
     * 定时任务调度器Bean
     */
    @Bean("taskScheduler") 
    public ThreadPoolTaskScheduler taskScheduler() {
        return taskScheduler;
    }
    
    /**
     * 提交图像处理任务
     */
    public void submitImageTask(Runnable task) {
        // Exceptions from execute'd tasks reach the factory's uncaught-exception handler. Under
        // saturation, this call runs the task on the caller's thread.
        imageProcessingExecutor.execute(task);
    }
    
    /**
     * 提交网络IO任务
     */
    public void submitNetworkTask(Runnable task) {
        networkExecutor.execute(task);
    }
    
    /**
     * 提交常规业务任务
     */
    public void submitCommonTask(Runnable task) {
        commonExecutor.execute(task);
    }
    
    /**
     * 提交图像处理任务（带返回值）
     */
    public <T> Future<T> submitImageTask(Callable<T> task) {
        // The cast holds because the constructor always assigns a ThreadPoolExecutor. Exceptions
        // thrown by the task are kept in the Future, not logged.
        return ((ThreadPoolExecutor) imageProcessingExecutor).submit(task);
    }
    
    /**
     * 提交网络IO任务（带返回值）
     */
    public <T> Future<T> submitNetworkTask(Callable<T> task) {
        return ((ThreadPoolExecutor) networkExecutor).submit(task);
    }
    
    /**
     * 提交常规业务任务（带返回值）
     */
    public <T> Future<T> submitCommonTask(Callable<T> task) {
        return ((ThreadPoolExecutor) commonExecutor).submit(task);
    }
    
    /**
     * 获取线程池状态统计
     */
    public ThreadPoolStats getStats(String poolName) {
        // The returned stats carry the name as passed, not normalised.
        ExecutorService executor = getExecutorByName(poolName);
        if (executor instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
            return new ThreadPoolStats(
                poolName,
                pool.getActiveCount(),
                pool.getQueue().size(),
                pool.getCompletedTaskCount(),
                pool.getPoolSize(),
                pool.getMaximumPoolSize()
            );
        }
        return null;
    }
    
    private ExecutorService getExecutorByName(String name) {
        // Matching ignores case, so "imageProcessing" also matches. Unknown names fall through to
        // the common pool, and a null name throws NullPointerException.
        switch (name.toLowerCase()) {
            case "imageprocessing":
                return imageProcessingExecutor;
            case "network":
                return networkExecutor;
            case "common":
            default:
                return commonExecutor;
        }
    }
    
    /**
     * 优雅关闭线程池
     */
    @Override
    public void destroy() throws Exception {
        // Pools shut down one after another. In the worst case that is
        // (5+10)+(10+10)+(15+10)+(20+10) = 90 seconds, plus up to 30 for the scheduler.
        log.info("开始优雅关闭线程池管理器...");
        
        // 先关闭监控器
        shutdownExecutor(monitorExecutor, "monitor", 5);
        
        // 关闭各个业务线程池
        shutdownExecutor(commonExecutor, "common", 10);
        shutdownExecutor(networkExecutor, "network", 15);  
        shutdownExecutor(imageProcessingExecutor, "imageProcessing", 20);
        
        // 关闭定时任务调度器
        if (taskScheduler != null) {
            taskScheduler.destroy();
        }
        
        log.info("线程池管理器关闭完成");
    }
    
    private void shutdownExecutor(ExecutorService executor, String name, int timeoutSeconds) {
        // The isShutdown check makes a repeated destroy a no-op for pools that are already
        // stopping.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
            try {
                if (!executor.awaitTermination(timeoutSeconds, TimeUnit.SECONDS)) {
                    log.warn("线程池{}强制关闭", name);
                    // shutdownNow interrupts running tasks and drops queued ones. Tasks that
                    // ignore interrupts can outlive the second wait.
                    executor.shutdownNow();
                    
                    // 再等待一段时间
                    if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                        log.error("线程池{}关闭失败", name);
                    }
                }
            } catch (InterruptedException e) {
                log.warn("线程池{}关闭被中断", name);
                executor.shutdownNow();
                // With the flag restored, the pools shut down after this one hit an immediate
                // InterruptedException in awaitTermination, so each goes straight to shutdownNow.
                Thread.currentThread().interrupt();
            }
        }
    }
    
    /**
     * 自定义线程工厂
     */
    private static class CustomThreadFactory implements ThreadFactory {
        private final String namePrefix;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        
        CustomThreadFactory(String namePrefix) {
            this.namePrefix = namePrefix;
        }
        
        @Override
        public Thread newThread(@NotNull Runnable r) {
            // The counter starts at 1 per factory, e.g. "network-1", "network-2".
            Thread thread = new Thread(r, namePrefix + "-" + threadNumber.getAndIncrement());
            // Non-daemon threads keep the JVM alive until destroy shuts the pools down.
            thread.setDaemon(false);
            thread.setUncaughtExceptionHandler((t, e) -> {
                log.error("线程{}发生未捕获异常", t.getName(), e);
            });
            return thread;
        }
    }
    
    /**
     * 线程池统计信息
     */
    public static class ThreadPoolStats {
        /**
         * An immutable snapshot; its values do not follow later pool changes.
         */
        private final String name;
        private final int activeCount;
        private final int queueSize;
        private final long completedTasks;
        private final int currentPoolSize;
        private final int maxPoolSize;
        
        public ThreadPoolStats(String name, int activeCount, int queueSize, 
                              long completedTasks, int currentPoolSize, int maxPoolSize) {
            this.name = name;
            this.activeCount = activeCount;
            this.queueSize = queueSize;
            this.completedTasks = completedTasks;
            this.currentPoolSize = currentPoolSize;
            this.maxPoolSize = maxPoolSize;
        }
        
        // Getters
        public String getName() { return name; }
        public int getActiveCount() { return activeCount; }
        public int getQueueSize() { return queueSize; }
        public long getCompletedTasks() { return completedTasks; }
        public int getCurrentPoolSize() { return currentPoolSize; }
        public int getMaxPoolSize() { return maxPoolSize; }
        
        @Override
        public String toString() {
            return String.format("ThreadPoolStats{name='%s', active=%d, queue=%d, completed=%d, size=%d/%d}",
                    name, activeCount, queueSize, completedTasks, currentPoolSize, maxPoolSize);
        }
    }
}

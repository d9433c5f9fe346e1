package com.evtazo.joyspace.home.config.util;

import com.evtazo.joyspace.home.config.ThreadPoolManager;

import java.time.Instant;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 异步延迟工具类 - 提供非阻塞的延迟和定时功能
 * 基于TaskScheduler和CompletableFuture实现，不使用Thread.sleep
 */
@Component
public class AsyncDelayUtil {
    
    @Autowired
    private ThreadPoolManager threadPoolManager;
    
    /**
     * 非阻塞延迟执行
     * @param delay 延迟时间
     * @param unit 时间单位
     * @return CompletableFuture，延迟后完成
     */
    public CompletableFuture<Void> delay(long delay, TimeUnit unit) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        
        // 计算目标时间
        long delayNanos = unit.toNanos(delay);
        // toNanos saturates at Long.MAX_VALUE for huge delays. A zero or negative delay gives a
        // past instant, so the task is scheduled to run at once.
        Instant targetTime = Instant.now().plusNanos(delayNanos);
        
        // 使用TaskScheduler进行延迟，避免阻塞线程池
        threadPoolManager.taskScheduler().schedule(() -> future.complete(null), targetTime);
        
        return future;
    }
    
    /**
     * 异步延迟后执行任务
     * @param supplier 要执行的任务
     * @param delay 延迟时间
     * @param unit 时间单位
     * @return CompletableFuture，任务执行完成
     */
    public <T> CompletableFuture<T> supplyAfterDelay(
            Supplier<T> supplier, long delay, TimeUnit unit) {
        
        // thenApply/thenRun run on the scheduler thread that completes the future, so a slow
        // supplier or runnable holds one of its 8 threads.
        return delay(delay, unit)
                .thenApply(v -> supplier.get());
    }
    
    /**
     * 异步延迟后执行任务（无返回值）
     * @param runnable 要执行的任务
     * @param delay 延迟时间
     * @param unit 时间单位
     * @return CompletableFuture，任务执行完成
     */
    public CompletableFuture<Void> runAfterDelay(
            Runnable runnable, long delay, TimeUnit unit) {
        
        return delay(delay, unit)
                .thenRun(runnable);
    }
    
    /**
     * 异步轮询检查条件
     * @param condition 检查条件
     * @param successCondition 成功条件  
     * @param intervalMs 轮询间隔（毫秒）
     * @param timeoutMs 超时时间（毫秒）
     * @param <T> 结果类型
     * @return CompletableFuture，条件满足时完成
     */
    public <T> CompletableFuture<T> pollUntil(
            Supplier<T> condition,
            Predicate<T> successCondition, 
            long intervalMs, 
            long timeoutMs) {
        
        CompletableFuture<T> future = new CompletableFuture<>();
        // Holds only the fixed start time and is never updated.
        AtomicLong startTime = new AtomicLong(System.currentTimeMillis());
        
        // The first check runs synchronously on the calling thread. Later checks run on scheduler
        // threads, so the stack does not grow across retries.
        pollRecursive(condition, successCondition, intervalMs, timeoutMs, startTime, future);
        
        return future;
    }
    
    private <T> void pollRecursive(
            Supplier<T> condition,
            Predicate<T> successCondition,
            long intervalMs,
            long timeoutMs,
            AtomicLong startTime,
            CompletableFuture<T> future) {
        
        // 检查超时
        if (System.currentTimeMillis() - startTime.get() > timeoutMs) {
            // Timeout is checked only before each attempt, so total time can exceed timeoutMs by
            // one interval plus one check. With timeoutMs 0, one check still runs.
            future.completeExceptionally(new TimeoutException("Polling timeout"));
            return;
        }
        
        try {
            // 执行条件检查
            T result = condition.get();
            
            if (successCondition.test(result)) {
                // 条件满足，完成Future
                future.complete(result);
            } else {
                // 条件不满足，安排下次检查
                threadPoolManager.taskScheduler().schedule(
                    () -> pollRecursive(condition, successCondition, intervalMs, timeoutMs, startTime, future),
                    Instant.now().plusMillis(intervalMs)
                );
            }
        } catch (Exception e) {
            // An exception from the condition or the predicate ends polling at once, without
            // retrying.
            future.completeExceptionally(e);
        }
    }
}

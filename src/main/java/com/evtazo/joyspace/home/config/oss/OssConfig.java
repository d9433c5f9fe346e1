/*
 * Switches on Spring's retry and async proxies and defines the executor bean named
 * ossUploadExecutor, which @Async methods select by that name.
 */
package com.evtazo.joyspace.home.config.oss;

import java.util.concurrent.Executor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.retry.annotation.EnableRetry;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Turns on the @Retryable and @Async annotations of OssUploadServiceImpl and gives its @Async
 * methods the executor they name.
 */
@Configuration
@EnableRetry
@EnableAsync
public class OssConfig {

    @Bean("ossUploadExecutor")
    public Executor ossUploadExecutor() {
        // Only the thread name prefix is set, so Spring's default pool settings apply and tasks
        // queue behind a single core thread.
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setThreadNamePrefix("oss-upload-");
        return executor;
    }
}

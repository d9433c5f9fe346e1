package com.evtazo.joyspace.home.service.impl;

import com.evtazo.joyspace.home.component.AiProductGridCell;
import com.evtazo.joyspace.home.component.AiProductHBoxCell;
import com.evtazo.joyspace.home.model.Constant;
import com.evtazo.joyspace.home.util.FxUtils;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 应用关闭服务 - 负责清理资源
 */
@Service
public class ApplicationShutdownService {

    private static final Logger log = LoggerFactory.getLogger(ApplicationShutdownService.class);

    @PreDestroy
    public void shutdown() {
        log.info("========== 应用正在关闭，开始清理资源 ==========");

        // 1. 关闭 FxUtils 资源
        FxUtils.shutdown();
        
        // 2. 清理 Constant 静态资源
        try {
            Constant.shutdown();
        } catch (Exception e) {
            log.error("清理 Constant 静态资源失败", e);
        }
        
        // 3. 关闭 AiProductHBoxCell 中的线程池
        try {
            AiProductHBoxCell.shutdown();
        } catch (Exception e) {
            log.error("清理 AiProductHBoxCell 线程池失败", e);
        }
        
        // 4. 关闭 AiProductGridCell 中的线程池
        try {
            AiProductGridCell.shutdown();
        } catch (Exception e) {
            log.error("清理 AiProductGridCell 线程池失败", e);
        }

        log.info("========== 资源清理完成 ==========");
    }
}

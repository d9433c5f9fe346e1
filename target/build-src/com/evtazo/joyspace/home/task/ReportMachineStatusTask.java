package com.evtazo.joyspace.home.task;

import com.evtazo.joyspace.home.service.PrintStationService;
import com.evtazo.joyspace.home.service.SettingService;
import com.evtazo.joyspace.home.util.AddressUtil;
import com.evtazo.joyspace.home.util.OkHttpUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ReportMachineStatusTask {

    private static final Logger log = LoggerFactory.getLogger(ReportMachineStatusTask.class);

    @Resource
    private SettingService settingService;

    @Resource
    private PrintStationService printStationService;

    /**
     * The first run is 60 s after startup. Each later run starts 6 hours (21,600,000 ms) after the
     * previous one finishes.
     */
    @Scheduled(initialDelay = 60000, fixedDelay = 21600000)
    void reportMachineStatus() {
        if (settingService.getOfflineMode()) {
            log.info("[离线模式] 跳过地理位置上报");
            return;
        }
        log.info("开始执行地理信息上传任务");
        String serverUrl = settingService.getServerUrl();
        String sessionId = printStationService.getSessionId();
        // The IP lookup runs before the server URL and session checks. serverUrl must be non-null
        // for the isEmpty check.
        String ipAddress = AddressUtil.getAddressByIp();
        if (serverUrl.isEmpty() || sessionId == null || sessionId.isEmpty()) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("sessionId", sessionId);
        params.put("ipAddress", ipAddress);
        // The post is asynchronous, so this method returns before the outcome is known.
        OkHttpUtil.doPostAsync(serverUrl + "/homeApi/v2/printStation/updatePositionIPAddress", params, new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                log.error("上传地理位置失败: {}", e.getMessage());
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                // This runs for any HTTP status, so a non-2xx reply is logged here as well.
                log.info("上传地理位置成功,时间为：{}", System.currentTimeMillis());
            }
        });
    }
}

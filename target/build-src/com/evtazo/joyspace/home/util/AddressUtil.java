package com.evtazo.joyspace.home.util;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.evtazo.joyspace.home.HomeSpringApplication;
import com.evtazo.joyspace.home.service.SettingService;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddressUtil {
    private static final Logger log = LoggerFactory.getLogger(AddressUtil.class);


    /**
     * 依次尝试多个服务获取公网IP地址
     *
     * @return 公网IP地址，全部失败时返回空字符串
     */
    private static String getPublicIp() {
        // Services are tried in this order, and the first non-empty response wins. A response
        // without the expected field yields null, not the next service.
        String[] services = {"https://api.ipify.org?format=json", "https://httpbin.org/ip", "https://api.myip.com"};

        for (String service : services) {
            try {
                String response = OkHttpUtil.doGet(service, new HashMap<>());
                if (response != null && !response.isEmpty()) {
                    JSONObject jsonObject = JSON.parseObject(response);
                    if (service.contains("ipify")) {
                        return jsonObject.getString("ip");
                    } else if (service.contains("httpbin")) {
                        // httpbin reports the address under "origin" rather than "ip".
                        return jsonObject.getString("origin");
                    } else if (service.contains("myip")) {
                        return jsonObject.getString("ip");
                    }
                }
            } catch (Exception e) {
                log.error("服务 {} 请求失败: {}", service, e.getMessage());
            }
        }
        return "";

    }

    /**
     * Lookup order is offline check, then ip9, then public IP plus ip-api. Every failure path
     * returns an empty string, never null.
     */
    public static String getAddressByIp() {
        try {
            // 检查是否为离线模式
            if (isOfflineMode()) {
                log.info("[离线模式] 跳过 IP 地址查询");
                return I18nMessageUtils.getMessage("network.offline.mode");
            }

            //先使用ip9的接口获取IP地址信息，如果获取不到，再使用备用的接口
            String address = getAddressByIp9();
            if (!address.isEmpty()) {
                return address;
            }

            // 首先获取公网IP地址
            String ip = getPublicIp();
            if (ip == null || ip.isEmpty()) {
                return "";
            }

            // 使用ip-api.com提供的免费API获取地理信息
            String url = "http://ip-api.com/json/" + ip + "?lang=zh-CN";
            String response = OkHttpUtil.doGet(url, new HashMap<>());

            if (response == null || response.isEmpty()) {
                return "";
            }

            JSONObject jsonObject = JSON.parseObject(response);
            String status = jsonObject.getString("status");

            // Any status other than "success" gives an empty result.
            if (!"success".equals(status)) {
                return "";
            }

            // 构建地址信息
            String country = jsonObject.getString("country"); // 国家
            String region = jsonObject.getString("regionName"); // 省份/地区
            String city = jsonObject.getString("city"); // 城市

            String district = jsonObject.getString("district"); // 县级地址

            // 构建完整地址
            return country + region + city;
        } catch (Exception e) {
            log.error("获取地理位置信息失败: {}", e.getMessage());
            return "";
        }
    }

    /**
     * 通过ip9这个接口获取地址信息
     *
     * @return 地址信息字符串，格式为“国家省份城市县级地址”，错误时返回空字符串
     */
    private static String getAddressByIp9() {
        try {
            // 使用ip9提供的免费API获取地理信息
            String url = "https://ip9.com.cn/get";
            String response = OkHttpUtil.doGet(url, new HashMap<>());
            if (response == null || response.isEmpty()) {
                return "";
            }

            JSONObject jsonObject = JSON.parseObject(response);
            int code = jsonObject.getIntValue("ret");
            // Only ret 200 is accepted. A missing "data" object throws and is caught below, giving
            // an empty string.
            if (code != 200) {
                return "";
            }
            JSONObject data = jsonObject.getJSONObject("data");
            // 构建地址信息
            String country = data.getString("country"); // 国家
            String region = data.getString("prov"); // 省份/地区
            String city = data.getString("city"); // 城市
            // 增加县级地址信息
            String area = data.getString("area"); // 县级地址
            // 构建完整地址
            return country + region + city + area;
        } catch (Exception e) {
            log.error("淘宝IP服务请求失败: {}", e.getMessage());
            return "";
        }
    }

    /**
     * 检查系统是否为离线模式
     * @return 是否为离线模式
     */
    private static boolean isOfflineMode() {
        // If the Spring context or bean is unavailable, the system is treated as online.
        try {
            // 从Spring容器中获取SettingService
            SettingService settingService =
                HomeSpringApplication.getContext().getBean(SettingService.class);
            return settingService.getOfflineMode();
        } catch (Exception e) {
            // 如果获取失败，默认不是离线模式
            return false;
        }
    }

}

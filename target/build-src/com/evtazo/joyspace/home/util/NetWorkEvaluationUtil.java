package com.evtazo.joyspace.home.util;

import com.evtazo.joyspace.home.model.network.NetworkEvaluationResult;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * 网络质量评估工具类
 * 核心功能：
 * 1. 检测本地设备公网连通性
 * 2. 测试与目标主机的TCP连接（端口连通性）
 * 3. 测试HTTP响应时间（针对80/443端口）
 * 4. 判定网络质量等级（EXCELLENT-BAD）
 */
public class NetWorkEvaluationUtil {
    // 连接/响应超时时间（毫秒）
    private static final int TEST_TIMEOUT = 5000;

    // 公网测试目标（判断本地是否有公网连接，多IP容错）
    private static final String[] PUBLIC_HOSTS = {
            "www.baidu.com:80",
            "223.5.5.5:53",    // 阿里公共DNS
            "114.114.114.114:53"  // 114公共DNS
    };

    /**
     * 网络质量综合评估
     * @param targetHost 目标主机（域名/IP）
     * @param targetPort 目标端口
     * @return 网络评估结果
     */
    public static NetworkEvaluationResult evaluate(String targetHost, int targetPort) {
        NetworkEvaluationResult result = new NetworkEvaluationResult();
        
        // 1. 检查本地公网连通性
        boolean localAvailable = checkPublicHosts();
        result.setLocalNetworkAvailable(localAvailable);
        
        // Without public connectivity the target is never probed, so the TCP time, reachability
        // and HTTP time keep their defaults.
        if (!localAvailable) {
            result.setQualityLevel(NetworkEvaluationResult.QualityLevel.BAD);
            result.setConclusion(I18nMessageUtils.getMessage("network.local.unavailable"));
            return result;
        }

        // 2. 测试与目标主机的TCP连接时间
        long tcpConnectTime = testTcpConnect(targetHost, targetPort);
        result.setTcpConnectTime(tcpConnectTime);
        // -1 is the failure value from testTcpConnect, so any measured time counts as reachable,
        // even 0 ms.
        result.setTargetReachable(tcpConnectTime != -1);
        
        // 3. 测试HTTP响应时间（仅针对80/443端口）
        long httpResponseTime = -1;
        // The HTTP time is only recorded and never affects the grade below. On other ports the
        // field keeps its default.
        if (targetPort == 80 || targetPort == 443) {
            String protocol = targetPort == 443 ? "https" : "http";
            httpResponseTime = testHttpResponse(protocol + "://" + targetHost);
            result.setHttpResponseTime(httpResponseTime);
        }
        
        if (!result.isTargetReachable()) {
            result.setQualityLevel(NetworkEvaluationResult.QualityLevel.BAD);
            result.setConclusion(I18nMessageUtils.getMessage("network.target.unreachable"));
        } else if (tcpConnectTime > 3000) {
            result.setQualityLevel(NetworkEvaluationResult.QualityLevel.BAD);
            result.setConclusion(String.format(I18nMessageUtils.getMessage("network.quality.bad"), tcpConnectTime));
        } else if (tcpConnectTime > 1000) {
            result.setQualityLevel(NetworkEvaluationResult.QualityLevel.POOR);
            result.setConclusion(String.format(I18nMessageUtils.getMessage("network.quality.poor"), tcpConnectTime));
        } else if (tcpConnectTime > 500) {
            result.setQualityLevel(NetworkEvaluationResult.QualityLevel.GOOD);
            result.setConclusion(String.format(I18nMessageUtils.getMessage("network.quality.good"), tcpConnectTime));
        } else {
            result.setQualityLevel(NetworkEvaluationResult.QualityLevel.EXCELLENT);
            result.setConclusion(String.format(I18nMessageUtils.getMessage("network.quality.excellent"), tcpConnectTime));
        }
        
        return result;
    }

    /**
     * 测试公网连通性（任一公网主机可连通即返回true）
     */
    private static boolean checkPublicHosts() {
        for (String hostPort : PUBLIC_HOSTS) {
            // Each entry must be "host:port" with exactly one colon and a numeric port after it.
            String[] parts = hostPort.split(":");
            String host = parts[0];
            int port = Integer.parseInt(parts[1]);
            
            // The loop stops at the first host that connects. It returns false only after every
            // host has failed, each failure possibly taking the full 5 s timeout.
            if (testTcpConnect(host, port) != -1) {

                return true;
            }
        }
        return false;
    }

    /**
     * 测试TCP连接时间
     * @return 连接时间（毫秒），-1表示连接失败
     */
    private static long testTcpConnect(String host, int port) {
        try (Socket socket = new Socket()) {
            // The clock starts before InetSocketAddress is built, so host-name resolution time is
            // included in the result.
            long startTime = System.currentTimeMillis();
            socket.connect(new InetSocketAddress(host, port), TEST_TIMEOUT);
            return System.currentTimeMillis() - startTime;
        } catch (IOException e) {
            // Every IO failure maps to -1, including timeouts and unresolved hosts.
            return -1;
        }
    }

    /**
     * 测试HTTP响应时间
     * @return 响应时间（毫秒），-1表示请求失败
     */
    private static long testHttpResponse(String urlStr) {
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("HEAD"); // 只请求头部，减少数据传输
            conn.setConnectTimeout(TEST_TIMEOUT);
            conn.setReadTimeout(TEST_TIMEOUT);
            
            // getResponseCode opens the connection itself, so this time includes connecting, TLS
            // for https and the HEAD round trip.
            long startTime = System.currentTimeMillis();
            int responseCode = conn.getResponseCode();
            long responseTime = System.currentTimeMillis() - startTime;
            
            // 仅2xx/3xx状态码视为正常
            return (responseCode >= 200 && responseCode < 400) ? responseTime : -1;
        } catch (IOException e) {
            return -1;
        }
    }
}

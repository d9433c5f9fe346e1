package com.evtazo.joyspace.home.model.network;

/**
 * Mutable result holder with no validation. Unset fields read false, 0 or null, so a time of 0 ms
 * cannot be told apart from one never measured.
 */
public class NetworkEvaluationResult {
    /**
     * Levels are declared best to worst, so ordinal 0 is EXCELLENT and 3 is BAD; reordering them
     * changes ordinal() and compareTo results.
     */
    public enum QualityLevel {
        EXCELLENT, GOOD, POOR, BAD
    }
    
    private boolean localNetworkAvailable;      // 本地网络是否可用
    private boolean targetReachable;            // 目标地址是否可达
    private long tcpConnectTime;                // TCP连接耗时(毫秒)
    private long httpResponseTime;              // HTTP接口响应时间(毫秒)
    private String conclusion;                  // 网络质量结论
    private QualityLevel qualityLevel;          // 网络质量等级
    
    // Getters and Setters
    public boolean isLocalNetworkAvailable() {
        return localNetworkAvailable;
    }

    public void setLocalNetworkAvailable(boolean localNetworkAvailable) {
        this.localNetworkAvailable = localNetworkAvailable;
    }

    public boolean isTargetReachable() {
        return targetReachable;
    }

    public void setTargetReachable(boolean targetReachable) {
        this.targetReachable = targetReachable;
    }

    public long getTcpConnectTime() {
        return tcpConnectTime;
    }

    public void setTcpConnectTime(long tcpConnectTime) {
        this.tcpConnectTime = tcpConnectTime;
    }

    public long getHttpResponseTime() {
        return httpResponseTime;
    }

    public void setHttpResponseTime(long httpResponseTime) {
        this.httpResponseTime = httpResponseTime;
    }

    public String getConclusion() {
        return conclusion;
    }

    public void setConclusion(String conclusion) {
        this.conclusion = conclusion;
    }

    public QualityLevel getQualityLevel() {
        return qualityLevel;
    }

    public void setQualityLevel(QualityLevel qualityLevel) {
        this.qualityLevel = qualityLevel;
    }
}

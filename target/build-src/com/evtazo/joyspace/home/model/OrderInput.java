package com.evtazo.joyspace.home.model;

import java.util.List;

public class OrderInput {

    private String sessionId;

    private Integer printStationId;

    private List<OrderItemInput> orderItems;

    /**
     * Defaults to true; the other reference fields start null.
     */
    private Boolean cameraOrder = true;
    private List<Long> taskItemIds;

    /**
     * Primitive, so it reads 0 when never set, while downloadType may be null.
     */
    private int printType;

    private Integer downloadType;

    public Integer getDownloadType() {
        return downloadType;
    }

    public void setDownloadType(Integer downloadType) {
        this.downloadType = downloadType;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<Long> getTaskItemIds() {
        return taskItemIds;
    }

    public void setTaskItemIds(List<Long> taskItemIds) {
        this.taskItemIds = taskItemIds;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Boolean getCameraOrder() {
        return cameraOrder;
    }

    public void setCameraOrder(Boolean cameraOrder) {
        this.cameraOrder = cameraOrder;
    }

    public Integer getPrintStationId() {
        return printStationId;
    }

    public void setPrintStationId(Integer printStationId) {
        this.printStationId = printStationId;
    }

    public List<OrderItemInput> getOrderItems() {
        return orderItems;
    }

    public void setOrderItems(List<OrderItemInput> orderItems) {
        this.orderItems = orderItems;
    }

    public int getPrintType() {
        return printType;
    }

    public void setPrintType(int printType) {
        this.printType = printType;
    }
}

/*
 * A mutable bean filled through its setters; the two hex getters format the numeric ids for
 * display and matching.
 */
package com.evtazo.joyspace.home.service.camera.detect;

/**
 * One USB imaging device as the system lists it. A vendor id of 0 means none was found.
 */
public class UsbDeviceInfo {
    private String friendlyName;
    private String instanceId;
    private String status;
    /**
     * The ids are plain ints, so a value above 0xFFFF prints with more than four hex digits.
     */
    private int vendorId;
    private int productId;

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getVendorId() {
        return vendorId;
    }

    public void setVendorId(int vendorId) {
        this.vendorId = vendorId;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public String getVendorIdHex() {
        // Upper-case hex padded to at least four digits: 255 gives 00FF and 0 gives 0000. A
        // negative int prints as its 32-bit two's complement, so -1 gives FFFFFFFF.
        return String.format("%04X", vendorId);
    }

    public String getProductIdHex() {
        return String.format("%04X", productId);
    }
}

package com.evtazo.joyspace.home.service.camera.detect;

import com.evtazo.joyspace.home.service.camera.CameraBrand;

/**
 * Immutable snapshot of one detected device paired with its resolved brand.
 */
public class DetectedCamera {
    private final CameraBrand brand;
    private final String friendlyName;
    private final int vendorId;
    private final int productId;
    private final String instanceId;
    private final String status;
    private final boolean professional;

    public DetectedCamera(CameraBrand brand, String friendlyName, int vendorId, 
                          int productId, String instanceId, String status) {
        this.brand = brand;
        this.friendlyName = friendlyName;
        this.vendorId = vendorId;
        this.productId = productId;
        this.instanceId = instanceId;
        this.status = status;
        // Fixed at construction from the brand. brand must be non-null here.
        this.professional = brand.isProfessionalCamera();
    }

    /**
     * Copies the device fields as they stand at detection time.
     */
    public static DetectedCamera from(UsbDeviceInfo deviceInfo, CameraBrand brand) {
        return new DetectedCamera(
                brand,
                deviceInfo.getFriendlyName(),
                deviceInfo.getVendorId(),
                deviceInfo.getProductId(),
                deviceInfo.getInstanceId(),
                deviceInfo.getStatus()
        );
    }

    public CameraBrand getBrand() {
        return brand;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public int getVendorId() {
        return vendorId;
    }

    public int getProductId() {
        return productId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getStatus() {
        return status;
    }

    public boolean isProfessional() {
        return professional;
    }

    public String getVendorIdHex() {
        // Zero-padded uppercase, e.g. 255 becomes "00FF". Values above 0xFFFF print more than four
        // digits.
        return String.format("%04X", vendorId);
    }

    public String getProductIdHex() {
        return String.format("%04X", productId);
    }

    public boolean isReady() {
        // Case-insensitive match, so "ok" also counts. A null status gives false.
        return "OK".equalsIgnoreCase(status) || "OK".equals(status);
    }

    @Override
    public String toString() {
        // Ids are shown as VID:PID hex, e.g. "00FF:0A10".
        return "DetectedCamera{" +
                "brand=" + brand.getChineseName() +
                ", friendlyName='" + friendlyName + '\'' +
                ", vid:pid=" + getVendorIdHex() + ":" + getProductIdHex() +
                ", professional=" + professional +
                ", status='" + status + '\'' +
                '}';
    }
}

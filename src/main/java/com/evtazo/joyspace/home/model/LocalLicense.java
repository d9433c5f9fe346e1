/*
 * A plain Jackson bean of seven string fields, read and written through its getters and setters.
 * The NON_NULL rule covers every field, so a licence with some fields never set writes only the
 * ones it has, and reading such JSON back leaves the rest null.
 */
package com.evtazo.joyspace.home.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The offline licence, stored encrypted as JSON in Security/localLicense.key. keySalt and iv stand
 * in the file's clear header, not in the JSON, so null fields are left out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LocalLicense {
    private String licenseId;
    private String licensePhone;
    private String deviceId;
    private String userName;
    private String userType;
    /**
     * These two are written like any other field when set; only a null value keeps them out of the
     * JSON.
     */
    private String keySalt;
    private String iv;

    public String getLicenseId() {
        return licenseId;
    }

    public void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }

    public String getLicensePhone() {
        return licensePhone;
    }

    public void setLicensePhone(String licensePhone) {
        this.licensePhone = licensePhone;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getKeySalt() {
        return keySalt;
    }

    public void setKeySalt(String keySalt) {
        this.keySalt = keySalt;
    }

    public String getIv() {
        return iv;
    }

    public void setIv(String iv) {
        this.iv = iv;
    }
}

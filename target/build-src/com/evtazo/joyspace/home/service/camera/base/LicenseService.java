package com.evtazo.joyspace.home.service.camera.base;

/**
 * Licence checks and generation, by SMS code or by account, password and role.
 */
public interface LicenseService

{

    boolean isLicenseVaild();

    String getDeviceId();

    boolean sendSmsCode(String phoneNumber);

    boolean verifyLogin(String phoneNumber, String code);

    boolean verifyLogin(String account, String pwd, String phoneNumber, int role);

    boolean generateLicense(String code);

    boolean generateLicense(String pwd, String token, int role);

    void clearLicense();

}

package com.evtazo.joyspace.home.service;

/**
 * Encrypts strings to raw bytes; both decrypt methods return plain text.
 */
public interface AesEncryptService {

    byte[] encrypt(String data);

    String decrypt(byte[] data);

    String decryptFromFile(String filePath);

}

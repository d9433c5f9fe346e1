package com.evtazo.joyspace.home.service.impl;

import com.evtazo.joyspace.home.service.AesEncryptService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AesEncryptServiceImpl implements AesEncryptService {

    private static final Logger logger = LoggerFactory.getLogger(AesEncryptServiceImpl.class);

    // AES密钥
    private static final String AES_KEY = "YOUR_AES_KEY_16B";

    @Override
    public byte[] encrypt(String data) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);

            return cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            logger.error("AES加密失败", e);
            throw new RuntimeException("AES加密失败: " + e.getMessage(), e);
        }
    }

    @Override
    public String decrypt(byte[] encryptedData) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);

            byte[] decryptedBytes = cipher.doFinal(encryptedData);
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.error("AES解密失败", e);
            throw new RuntimeException("AES解密失败: " + e.getMessage(), e);
        }
    }

    @Override
    public String decryptFromFile(String filePath) {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                throw new RuntimeException("文件不存在: " + filePath);
            }

            byte[] encryptedData = Files.readAllBytes(file.toPath());
            return decrypt(encryptedData);
        } catch (Exception e) {
            logger.error("从文件解密失败: {}", filePath, e);
            throw new RuntimeException("从文件解密失败: " + e.getMessage(), e);
        }
    }
}

package com.evtazo.joyspace.home.service.camera.base.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.system.oshi.OshiUtil;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evtazo.joyspace.home.model.LocalLicense;
import com.evtazo.joyspace.home.service.SettingService;
import com.evtazo.joyspace.home.service.camera.base.LicenseService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.slf4j.Slf4j;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.springframework.stereotype.Service;

import oshi.hardware.HardwareAbstractionLayer;

@Slf4j
@Service
public class LicenseServiceImpl implements LicenseService {

    @Resource
    private SettingService settingsService;

    @Resource
    private ObjectMapper objectMapper;

    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int GCM_TAG_LENGTH = 128;
    private static final int GCM_IV_LENGTH = 12;
    private static final String PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int PBKDF2_ITERATIONS = 100000;
    private static final int PBKDF2_KEY_LENGTH = 256;
    private static final int PBKDF2_SALT_LENGTH = 32;
    private static final String HMAC_ALGORITHM = "HmacSHA512";

    private static final String LOACL_LICENSE_FILE_NAME = "Security/localLicense.key";

    private static final String OFFLINE_AUTH_BASE_URL = "https://auth-service.example";

    private static final OkHttpClient AUTH_CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private String doAuthRequestWithJson(String url, String jsonBody) throws IOException {
        MediaType json = MediaType.get("application/json; charset=utf-8");
        Request request = new Request.Builder()
                .post(RequestBody.create(json, jsonBody))
                .url(url)
                .build();

        // Try-with-resources closes the response, so the body must be fully read inside the block.
        // A non-2xx status throws, and callers turn that into false.
        try (Response response = AUTH_CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP error: " + response.code());
            }
            ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("Response body is null");
            }
            return body.string();
        }
    }

    @Override
    public boolean isLicenseVaild() {
        try {
            File licenseFile = new File(settingsService.getWorkingDir(), LOACL_LICENSE_FILE_NAME);

            if (!licenseFile.exists()) {
                log.warn("License 文件不存在");
                return false;
            }

            LocalLicense localLicense = readEncryptedLicense(licenseFile);
            if (localLicense == null) {
                log.warn("License 解析失败，内容为空");
                return false;
            }

            if (!verifySignature(localLicense)) {
                log.warn("License 签名验证失败");
                return false;
            }

            // The device ID is recomputed from current hardware rather than trusted from the file.
            if (!Objects.equals(localLicense.getDeviceId(), getDeviceId())) {
                log.warn("License 设备ID不匹配");
                return false;
            }

            return true;
        } catch (Exception e) {
            log.error("License 验证异常：", e);
            return false;
        }
    }

    @Override
    public boolean sendSmsCode(String phoneNumber) {
        try {
            log.info("发送短信验证码到手机号: {}", phoneNumber);

            Map<String, Object> params = new HashMap<>();
            params.put("phone", phoneNumber);
            String jsonBody = JSON.toJSONString(params);

            String url = OFFLINE_AUTH_BASE_URL + "/homeApi/sendPhoneCode";
            String response = doAuthRequestWithJson(url, jsonBody);

            log.info("发送短信验证码响应: {}", response);

            if (StrUtil.isBlank(response)) {
                log.error("发送短信验证码失败: 响应为空");
                return false;
            }

            // Non-JSON text makes parseObject throw, which the outer catch reports as failure.
            JSONObject jsonObject = JSON.parseObject(response);
            Integer code = jsonObject.getInteger("code");

            // Success is decided by the JSON "code" field being 200, not by the HTTP status alone.
            // A missing code counts as failure.
            if (code != null && code == 200) {
                log.info("发送短信验证码成功");
                return true;
            } else {
                String message = jsonObject.getString("message");
                log.error("发送短信验证码失败: {}", message);
                return false;
            }
        } catch (Exception e) {
            log.error("发送短信验证码异常", e);
            return false;
        }
    }

    @Override
    public boolean verifyLogin(String phoneNumber, String code) {
        // Delegates with no user name and user type 0, so neither field is sent.
        return verifyLogin(phoneNumber, code, null, 0);
    }

    @Override
    public boolean verifyLogin(String phoneNumber, String code, String userName, int userTypeCode) {
        try {
            log.info("验证手机号登录: phone={}, userName={}, userTypeCode={}", phoneNumber, userName, userTypeCode);

            Map<String, Object> params = new HashMap<>();
            params.put("phone", phoneNumber);
            params.put("code", code);
            // Binds the login check to this machine's hardware-derived ID.
            params.put("deviceId", getDeviceId());

            // Optional fields are omitted when null, empty or not positive, rather than sent as
            // empty values.
            if (userName != null && !userName.isEmpty()) {
                params.put("userName", userName);
            }
            if (userTypeCode > 0) {
                params.put("userType", userTypeCode);
            }

            String jsonBody = JSON.toJSONString(params);

            String url = OFFLINE_AUTH_BASE_URL + "/homeApi/checkCode";
            String response = doAuthRequestWithJson(url, jsonBody);

            log.info("验证登录响应: {}", response);

            if (StrUtil.isBlank(response)) {
                log.error("验证登录失败: 响应为空");
                return false;
            }

            JSONObject jsonObject = JSON.parseObject(response);
            Integer respCode = jsonObject.getInteger("code");

            if (respCode != null && respCode == 200) {
                log.info("验证登录成功");
                return true;
            } else {
                String message = jsonObject.getString("message");
                log.error("验证登录失败: {}", message);
                return false;
            }
        } catch (Exception e) {
            log.error("验证登录异常", e);
            return false;
        }
    }

    @Override
    public boolean generateLicense(String phoneNumber) {
        // Delegates with no user name and user type 0, which is stored as null.
        return generateLicense(phoneNumber, null, 0);
    }

    @Override
    public boolean generateLicense(String phoneNumber, String userName, int userTypeCode) {
        try {

            // 每次生成新的密钥盐和 IV
            byte[] salt = generateRandomBytes(PBKDF2_SALT_LENGTH);
            byte[] iv = generateRandomBytes(GCM_IV_LENGTH);

            LocalLicense localLicense = new LocalLicense();
            localLicense.setDeviceId(getDeviceId());
            localLicense.setLicensePhone(phoneNumber);
            localLicense.setUserName(userName);
            // A userTypeCode of 0 or less is stored as null, which generateSignature treats as
            // "0".
            localLicense.setUserType(userTypeCode > 0 ? String.valueOf(userTypeCode) : null);
            localLicense.setKeySalt(Base64.getEncoder().encodeToString(salt));
            localLicense.setIv(Base64.getEncoder().encodeToString(iv));

            // The signature is computed before licenseId is set, and generateSignature does not
            // read licenseId. The same value is recomputed when verifying.
            String signature = generateSignature(localLicense, salt);
            localLicense.setLicenseId(signature);

            File licenseFile = new File(settingsService.getWorkingDir(), LOACL_LICENSE_FILE_NAME);
            writeEncryptedLicense(licenseFile, localLicense, salt, iv);

            log.info("License 生成成功");
            return true;
        } catch (Exception e) {
            log.error("License 生成失败：", e);
            return false;
        }
    }

    @Override
    public void clearLicense() {
        try {
            File licenseFile = new File(settingsService.getWorkingDir(), LOACL_LICENSE_FILE_NAME);
            if (licenseFile.exists()) {
                // The result of delete is not checked. Errors are logged only, never thrown to the
                // caller.
                licenseFile.delete();
                log.info("已删除 License 文件: {}", licenseFile.getAbsolutePath());
            }
        } catch (Exception e) {
            log.error("License 文件删除失败：", e);
        }
    }

    @Override
    public String getDeviceId() {
        // Hashing the fingerprint keeps raw hardware serials out of the license and out of server
        // requests.
        String fingerprint = getMachineFingerprint();
        return sha256Short(fingerprint);
    }

    /**
     * 计算字符串的 SHA-256 哈希值（取前128位）
     *
     * @param input 输入字符串
     * @return 哈希值（十六进制字符串）
     */
    private String sha256Short(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hexString = new StringBuilder();
            // 取前16个字节（128位）
            for (int i = 0; i < 16; i++) {
                hexString.append(String.format("%02x", hash[i]));
            }
            return hexString.toString();
        } catch (Exception e) {
            log.error("SHA-256 计算失败", e);
            throw new RuntimeException("SHA-256 计算失败", e);
        }
    }

    /**
     * Format is "cpu|board|disk". Any hardware change, or a lookup that flips between a real value
     * and its fallback, changes the device ID and the encryption keys. Existing license files then
     * stop decrypting.
     */
    private String getMachineFingerprint() {
        String cpuInfo = getSafeCpuInfo();
        String boardSerial = getSafeBoardSerial();
        String diskSerial = getSafeDiskSerial();

        StringBuilder sb = new StringBuilder();
        sb.append(cpuInfo).append("|").append(boardSerial).append("|").append(diskSerial);

        return sb.toString();
    }

    /**
     * Signs deviceId|phone|userName|userType|fingerprint. A null userName signs as "" and a null
     * userType as "0". licenseId is not part of the signed data, so it can hold the result.
     */
    private String generateSignature(LocalLicense localLicense, byte[] salt) {
        try {
            String userName = localLicense.getUserName() != null ? localLicense.getUserName() : "";
            String userType = localLicense.getUserType() != null ? localLicense.getUserType() : "0";
            String dataToSign = localLicense.getDeviceId() + "|" +
                    localLicense.getLicensePhone() + "|" +
                    userName + "|" +
                    userType + "|" +
                    getMachineFingerprint();

            // The HMAC key comes from the machine fingerprint plus the license salt. A license
            // copied to other hardware yields a different key and fails verification.
            SecretKey hmacKey = deriveHmacKey(getMachineFingerprint(), salt);
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            mac.init(hmacKey);

            // HmacSHA512 gives 64 bytes, so the signature is 128 hex characters.
            byte[] hmacBytes = mac.doFinal(dataToSign.getBytes(StandardCharsets.UTF_8));
            StringBuilder hexString = new StringBuilder();
            for (byte b : hmacBytes) {
                hexString.append(String.format("%02x", b));
            }
            return hexString.toString();
        } catch (Exception e) {
            log.error("生成签名失败", e);
            throw new RuntimeException("生成签名失败", e);
        }
    }

    private boolean verifySignature(LocalLicense localLicense) {
        if (localLicense == null) {
            return false;
        }

        String keySalt = localLicense.getKeySalt();
        if (StrUtil.isBlank(keySalt)) {
            log.warn("License 缺少密钥盐");
            return false;
        }

        try {
            byte[] salt = Base64.getDecoder().decode(keySalt);
            String expectedSignature = generateSignature(localLicense, salt);
            return expectedSignature.equals(localLicense.getLicenseId());
        } catch (Exception e) {
            log.error("签名验证异常", e);
            return false;
        }
    }

    private String getSafeCpuInfo() {
        try {
            HardwareAbstractionLayer hardware = OshiUtil.getHardware();
            String vendor = hardware.getProcessor().getProcessorIdentifier().getVendor();
            String name = hardware.getProcessor().getProcessorIdentifier().getName();
            return vendor + " " + name;
        } catch (Exception e) {
            return "CPU_INFO_UNAVAILABLE";
        }
    }

    private String getSafeDiskSerial() {
        try {
            HardwareAbstractionLayer hardware = OshiUtil.getHardware();
            // Uses the first disk OSHI reports. An empty disk list throws and falls back to the
            // placeholder.
            return hardware.getDiskStores().get(0).getSerial();
        } catch (Exception e) {
            return "DISK_SERIAL_UNAVAILABLE";
        }
    }

    private String getSafeBoardSerial() {
        try {
            String serial = OshiUtil.getSystem().getSerialNumber();
            // Only the first 6 characters of the board serial go into the fingerprint. For
            // example, "ABC123XYZ" becomes "ABC123".
            return StrUtil.isBlank(serial) ? "BOARD_SERIAL_UNAVAILABLE" : serial.substring(0, Math.min(6, serial.length()));
        } catch (Exception e) {
            return "BOARD_SERIAL_UNAVAILABLE";
        }
    }

    private byte[] generateRandomBytes(int length) {
        byte[] bytes = new byte[length];
        SECURE_RANDOM.nextBytes(bytes);
        return bytes;
    }

    /**
     * Uses 100000 PBKDF2 iterations per call. A single validity check derives two keys, one AES
     * and one HMAC, from the same salt.
     */
    private SecretKey deriveAesKey(String password, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS, PBKDF2_KEY_LENGTH);
        SecretKeyFactory factory = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM);
        byte[] keyBytes = factory.generateSecret(spec).getEncoded();
        return new SecretKeySpec(keyBytes, ALGORITHM);
    }

    private SecretKey deriveHmacKey(String password, byte[] salt) throws Exception {
        // 512 bits matches the HmacSHA512 block-sized key, unlike the 256-bit AES key.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS, 512);
        SecretKeyFactory factory = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM);
        byte[] keyBytes = factory.generateSecret(spec).getEncoded();
        return new SecretKeySpec(keyBytes, HMAC_ALGORITHM);
    }

    private LocalLicense readEncryptedLicense(File licenseFile) {
        try {
            if (!licenseFile.exists()) {
                return null;
            }

            String fileContent = new String(Files.readAllBytes(licenseFile.toPath()), StandardCharsets.UTF_8).trim();

            if (fileContent.isEmpty()) {
                return null;
            }

            // The file holds three colon-separated fields: salt, IV and ciphertext. Standard
            // Base64 never contains ':', so any other part count means the file is malformed.
            String[] parts = fileContent.split(":");

            if (parts.length != 3) {
                log.error("License 文件格式无效");
                return null;
            }

            byte[] salt = Base64.getDecoder().decode(parts[0]);
            byte[] iv = Base64.getDecoder().decode(parts[1]);
            String encryptedData = parts[2];

            // decryptStr throws on a wrong key or a failed GCM tag check, and the outer catch
            // turns that into null. This blank check only catches an empty plaintext.
            String jsonContent = decryptStr(encryptedData, salt, iv);
            if (StrUtil.isBlank(jsonContent)) {
                log.error("License 解密失败");
                return null;
            }

            LocalLicense license = objectMapper.readValue(jsonContent, LocalLicense.class);

            // 设置密钥盐和 IV，用于签名验证
            license.setKeySalt(parts[0]);
            license.setIv(parts[1]);

            return license;
        } catch (Exception e) {
            log.error("读取 License 文件失败", e);
            return null;
        }
    }


    private void writeEncryptedLicense(File licenseFile, LocalLicense localLicense, byte[] salt, byte[] iv) {
        try {
            // 确保父目录存在
            File parentDir = licenseFile.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                boolean created = parentDir.mkdirs();
                if (!created) {
                    log.error("创建 License 目录失败: {}", parentDir.getAbsolutePath());
                    throw new RuntimeException("创建 License 目录失败: " + parentDir.getAbsolutePath());
                }
                log.info("创建 License 目录成功: {}", parentDir.getAbsolutePath());
            }

            // 创建不包含 keySalt 和 iv 的副本，避免在文件中重复存储
            LocalLicense encryptLicense = new LocalLicense();
            encryptLicense.setLicenseId(localLicense.getLicenseId());
            encryptLicense.setLicensePhone(localLicense.getLicensePhone());
            encryptLicense.setDeviceId(localLicense.getDeviceId());
            encryptLicense.setUserName(localLicense.getUserName());
            encryptLicense.setUserType(localLicense.getUserType());

            // 序列化 License 对象为 JSON
            String jsonContent = objectMapper.writeValueAsString(encryptLicense);
            String encryptedContent = encryptStr(jsonContent, salt, iv);

            String fileContent = Base64.getEncoder().encodeToString(salt) + ":" +
                    Base64.getEncoder().encodeToString(iv) + ":" +
                    encryptedContent;

            // Default options create or truncate the file, so a new license replaces any previous
            // one.
            Files.write(licenseFile.toPath(), fileContent.getBytes(StandardCharsets.UTF_8));
            log.info("写入 License 文件成功");
        } catch (Exception e) {
            log.error("写入 License 文件失败", e);
            throw new RuntimeException("写入 License 文件失败", e);
        }
    }


    private String encryptStr(String plainText, byte[] salt, byte[] iv) {
        try {
            SecretKey secretKey = deriveAesKey(getMachineFingerprint(), salt);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Uses a 128-bit tag with a 12-byte IV. The tag is appended to the ciphertext, so
            // decryption fails on any altered byte.
            GCMParameterSpec gcmSpec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmSpec);

            byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(cipherText);
        } catch (Exception e) {
            log.error("加密失败", e);
            throw new RuntimeException("加密失败", e);
        }
    }

    private String decryptStr(String cipherText, byte[] salt, byte[] iv) {
        try {
            SecretKey secretKey = deriveAesKey(getMachineFingerprint(), salt);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            GCMParameterSpec gcmSpec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec);

            byte[] plainText = cipher.doFinal(Base64.getDecoder().decode(cipherText));
            return new String(plainText, StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.error("解密失败", e);
            throw new RuntimeException("解密失败", e);
        }
    }
}

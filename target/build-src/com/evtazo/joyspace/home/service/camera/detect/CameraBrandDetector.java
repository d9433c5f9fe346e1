package com.evtazo.joyspace.home.service.camera.detect;

import com.evtazo.joyspace.home.service.camera.CameraBrand;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CameraBrandDetector {
    private static final Logger log = LoggerFactory.getLogger(CameraBrandDetector.class);

    /**
     * Vendor id to brand lookup. Ids missing from this map are dropped during detection.
     * addVendorMapping can extend it at runtime.
     */
    private static final Map<Integer, CameraBrand> VID_TO_BRAND_MAP = new HashMap<>();
    /**
     * Four hex digits after the prefix. Only the first match in a string is used.
     */
    private static final Pattern VID_PATTERN = Pattern.compile("VID_([A-Fa-f0-9]{4})");
    private static final Pattern PID_PATTERN = Pattern.compile("PID_([A-Fa-f0-9]{4})");

    static {
        VID_TO_BRAND_MAP.put(0x04A9, CameraBrand.CANON);
        VID_TO_BRAND_MAP.put(0x04B0, CameraBrand.NIKON);
        VID_TO_BRAND_MAP.put(0x054C, CameraBrand.SONY);
        VID_TO_BRAND_MAP.put(0x04CB, CameraBrand.FUJIFILM);
        VID_TO_BRAND_MAP.put(0x07B4, CameraBrand.WEBCAM);
        VID_TO_BRAND_MAP.put(0x04DA, CameraBrand.WEBCAM);
        VID_TO_BRAND_MAP.put(0x04B8, CameraBrand.WEBCAM);
    }

    /**
     * Launches a fresh system query on every call; nothing is cached. Any failure is logged and
     * yields the cameras gathered so far, often an empty list, never an exception.
     */
    public List<DetectedCamera> detectCameras() {
        log.info("开始检测连接的相机设备...");
        
        List<DetectedCamera> cameras = new ArrayList<>();
        
        try {
            List<UsbDeviceInfo> devices = queryImageDevices();
            
            for (UsbDeviceInfo device : devices) {
                CameraBrand brand = identifyBrand(device.getVendorId());
                if (brand != null) {
                    DetectedCamera camera = DetectedCamera.from(device, brand);
                    cameras.add(camera);
                    log.info("检测到相机: {} ({}) - VID: {}, PID: {}",
                               device.getFriendlyName(),
                               brand.getChineseName(),
                               device.getVendorIdHex(),
                               device.getProductIdHex());
                }
            }
            
            // Sorting puts professional brands first, so the index-0 and findFirst lookups below
            // prefer them.
            cameras.sort(this::compareCameraPriority);
            
        } catch (Exception e) {
            log.error("检测相机设备失败", e);
        }
        
        log.info("相机检测完成，共检测到 {} 台相机", cameras.size());
        return cameras;
    }

    /**
     * Runs a full detection, then takes the highest-priority professional camera.
     */
    public Optional<DetectedCamera> detectFirstProfessionalCamera() {
        return detectCameras().stream()
                .filter(DetectedCamera::isProfessional)
                .findFirst();
    }

    /**
     * Takes the head of the sorted list, so a professional camera wins over a webcam when both are
     * present.
     */
    public Optional<DetectedCamera> detectFirstAvailableCamera() {
        List<DetectedCamera> cameras = detectCameras();
        if (cameras.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(cameras.get(0));
    }

    /**
     * Returns null for a vendor id with no mapping. Callers treat null as "not a camera".
     */
    public CameraBrand identifyBrand(int vendorId) {
        return VID_TO_BRAND_MAP.get(vendorId);
    }

    /**
     * Each call runs a full detection.
     */
    public boolean isBrandConnected(CameraBrand brand) {
        return detectCameras().stream()
                .anyMatch(camera -> camera.getBrand() == brand);
    }

    public Optional<DetectedCamera> getCameraByBrand(CameraBrand brand) {
        return detectCameras().stream()
                .filter(camera -> camera.getBrand() == brand)
                .findFirst();
    }

    /**
     * Only status OK devices of class Camera or Image are returned. Hardware ids are joined with
     * '|' so a VID can still be found when the instance id lacks one.
     */
    private List<UsbDeviceInfo> queryImageDevices() {
        List<UsbDeviceInfo> devices = new ArrayList<>();
        
        try {
            String command = "Get-PnpDevice -Class Camera,Image | " +
                    "Where-Object { $_.Status -eq 'OK' } | " +
                    "ForEach-Object { " +
                    "  $device = $_; " +
                    "  $props = Get-PnpDeviceProperty -InstanceId $device.InstanceId " +
                    "    -KeyName @('DEVPKEY_Device_HardwareIds','DEVPKEY_Device_FriendlyName') " +
                    "    -ErrorAction SilentlyContinue; " +
                    "  [PSCustomObject]@{ " +
                    "    FriendlyName = $device.FriendlyName; " +
                    "    InstanceId = $device.InstanceId; " +
                    "    Status = $device.Status; " +
                    "    HardwareIds = ($props | Where-Object { $_.KeyName -eq 'DEVPKEY_Device_HardwareIds' }).Data -join '|'; " +
                    "  } " +
                    "} | ConvertTo-Json -Depth 3";
            
            ProcessBuilder pb = new ProcessBuilder("powershell", "-Command", command);
            // Merging stderr into stdout means one read drains the process. Reading it fully
            // before waitFor keeps a filled pipe from blocking the child.
            pb.redirectErrorStream(true);
            Process process = pb.start();
            
            String output = readStream(process.getInputStream());
            int exitCode = process.waitFor();
            
            // A non-zero exit or blank output gives an empty list. The WMIC fallback runs only
            // when an exception is thrown.
            if (exitCode == 0 && output != null && !output.trim().isEmpty()) {
                devices = parsePowerShellOutput(output);
            }
            
        } catch (Exception e) {
            log.warn("PowerShell 查询失败，尝试备用方法: {}", e.getMessage());
            devices = queryWmiFallback();
        }
        
        return devices;
    }

    /**
     * WMIC does not report status, so every row is recorded as OK.
     */
    private List<UsbDeviceInfo> queryWmiFallback() {
        List<UsbDeviceInfo> devices = new ArrayList<>();
        
        try {
            String command = "wmic path Win32_PnPEntity where \"PNPClass='Camera' or PNPClass='Image'\" " +
                    "get DeviceID,Name /format:csv";
            
            Process process = Runtime.getRuntime().exec(command);
            String output = readStream(process.getInputStream());
            
            devices = parseWmicOutput(output);
            
        } catch (Exception e) {
            log.error("WMIC 查询也失败", e);
        }
        
        return devices;
    }

    private List<UsbDeviceInfo> parsePowerShellOutput(String output) {
        List<UsbDeviceInfo> devices = new ArrayList<>();
        
        try {
            String json = output.trim();
            
            // ConvertTo-Json emits a bare object for a single device and an array for several.
            if (json.startsWith("[")) {
                parseJsonArray(json, devices);
            } else if (json.startsWith("{")) {
                parseJsonObject(json, devices);
            }
            
        } catch (Exception e) {
            log.warn("解析 PowerShell 输出失败: {}", e.getMessage());
        }
        
        return devices;
    }

    private void parseJsonArray(String json, List<UsbDeviceInfo> devices) {
        String[] objects = json.split("\\},\\s*\\{");
        
        for (String obj : objects) {
            parseJsonObject(obj, devices);
        }
    }

    private void parseJsonObject(String json, List<UsbDeviceInfo> devices) {
        try {
            String friendlyName = extractJsonValue(json, "FriendlyName");
            String instanceId = extractJsonValue(json, "InstanceId");
            String status = extractJsonValue(json, "Status");
            String hardwareIds = extractJsonValue(json, "HardwareIds");
            
            // Entries without an instance id are skipped.
            if (instanceId == null || instanceId.isEmpty()) {
                return;
            }
            
            UsbDeviceInfo device = new UsbDeviceInfo();
            device.setFriendlyName(friendlyName != null ? friendlyName : "Unknown");
            device.setInstanceId(instanceId);
            device.setStatus(status != null ? status : "Unknown");
            
            // The instance id is tried first. Hardware ids are consulted only when no VID was
            // found there.
            extractVidPid(instanceId, device);
            
            if (device.getVendorId() == 0 && hardwareIds != null) {
                extractVidPid(hardwareIds, device);
            }
            
            // A vendor id of 0 means no VID was found, and such devices are not kept.
            if (device.getVendorId() != 0) {
                devices.add(device);
            }
            
        } catch (Exception e) {
            log.debug("解析 JSON 对象失败: {}", e.getMessage());
        }
    }

    private String extractJsonValue(String json, String key) {
        Pattern pattern = Pattern.compile("\"" + key + "\"\\s*:\\s*\"?([^\"]+)\"?");
        Matcher matcher = pattern.matcher(json);
        
        if (matcher.find()) {
            return matcher.group(1).trim();
        }
        
        return null;
    }

    /**
     * Parses hex digits, e.g. "VID_00FF&PID_0A10" sets vendor 255 and product 2576. A missing VID
     * or PID leaves that field unchanged.
     */
    private void extractVidPid(String text, UsbDeviceInfo device) {
        if (text == null) return;
        
        Matcher vidMatcher = VID_PATTERN.matcher(text);
        if (vidMatcher.find()) {
            String vidHex = vidMatcher.group(1).toUpperCase();
            device.setVendorId(Integer.parseInt(vidHex, 16));
        }
        
        Matcher pidMatcher = PID_PATTERN.matcher(text);
        if (pidMatcher.find()) {
            String pidHex = pidMatcher.group(1).toUpperCase();
            device.setProductId(Integer.parseInt(pidHex, 16));
        }
    }

    private List<UsbDeviceInfo> parseWmicOutput(String output) {
        List<UsbDeviceInfo> devices = new ArrayList<>();
        
        if (output == null || output.trim().isEmpty()) {
            return devices;
        }
        
        // CSV columns are Node,DeviceID,Name. Lines starting with "Node," are headers.
        String[] lines = output.split("\n");
        
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("Node,")) {
                continue;
            }
            
            String[] parts = line.split(",");
            if (parts.length >= 3) {
                String deviceId = parts[1].trim();
                String name = parts[2].trim();
                
                UsbDeviceInfo device = new UsbDeviceInfo();
                device.setFriendlyName(name);
                device.setInstanceId(deviceId);
                device.setStatus("OK");
                
                extractVidPid(deviceId, device);
                
                if (device.getVendorId() != 0) {
                    devices.add(device);
                }
            }
        }
        
        return devices;
    }

    private String readStream(InputStream inputStream) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Line endings are normalized to "\n".
                sb.append(line).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Professional cameras sort before others. Ties fall back to enum declaration order of
     * CameraBrand. List.sort is stable, so same-brand cameras keep query order.
     */
    private int compareCameraPriority(DetectedCamera a, DetectedCamera b) {
        if (a.isProfessional() && !b.isProfessional()) {
            return -1;
        }
        if (!a.isProfessional() && b.isProfessional()) {
            return 1;
        }
        return a.getBrand().compareTo(b.getBrand());
    }

    public Set<Integer> getSupportedVendorIds() {
        // Read-only view over the live map, so later addVendorMapping calls show through it.
        return Collections.unmodifiableSet(VID_TO_BRAND_MAP.keySet());
    }

    /**
     * Overwrites any existing mapping for the id and affects every instance, since the map is
     * static.
     */
    public void addVendorMapping(int vendorId, CameraBrand brand) {
        VID_TO_BRAND_MAP.put(vendorId, brand);
        log.info("添加 VID 映射: {} -> {}", String.format("%04X", vendorId), brand.getChineseName());
    }
}

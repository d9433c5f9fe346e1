package com.evtazo.joyspace.home.service.camera;

import com.evtazo.joyspace.home.service.camera.detect.CameraBrandDetector;
import com.evtazo.joyspace.home.service.camera.detect.DetectedCamera;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 相机工厂类，用于获取不同品牌的相机服务实例
 */
@Component
public class CameraFactory {

    private static final Logger log = LoggerFactory.getLogger(CameraFactory.class);

    /**
     * 存储各品牌相机服务的映射
     */
    private final Map<CameraBrand, CameraService> cameraServices = new ConcurrentHashMap<>();

    /**
     * 自动注入所有 CameraService 实现
     */
    @Autowired(required = false)
    private List<CameraService> allCameraServices;

    /**
     * 相机品牌检测器
     */
    @Autowired
    private CameraBrandDetector cameraBrandDetector;

    /**
     * 初始化，注册所有相机服务
     */
    @PostConstruct
    public void init() {
        // The list is null when no CameraService bean exists. The factory then stays empty, and
        // every lookup returns empty or throws.
        if (allCameraServices != null) {
            for (CameraService service : allCameraServices) {
                CameraBrand brand = service.getBrand();
                // There is one service per brand. If two beans report the same brand, the later
                // one in list order replaces the earlier.
                cameraServices.put(brand, service);
                log.info("注册相机服务: {} -> {}", brand.getChineseName(), service.getClass().getSimpleName());
            }
        }
        log.info("相机工厂初始化完成，已注册 {} 个相机服务", cameraServices.size());
    }

    /**
     * 根据品牌获取相机服务实例
     *
     * @param brand 相机品牌
     * @return 相机服务实例
     * @throws UnsupportedOperationException 如果不支持该品牌
     */
    public CameraService getCameraService(CameraBrand brand) {
        // A null brand throws NullPointerException from ConcurrentHashMap before the
        // unsupported-brand check is reached.
        CameraService service = cameraServices.get(brand);
        if (service == null) {
            throw new UnsupportedOperationException(
                String.format("不支持的相机品牌: %s，已支持: %s", brand.getChineseName(), getSupportedBrands())
            );
        }
        return service;
    }

    /**
     * 根据品牌获取相机服务（返回 Optional）
     *
     * @param brand 相机品牌
     * @return Optional 包裹的相机服务实例
     */
    public Optional<CameraService> getCameraServiceOptional(CameraBrand brand) {
        return Optional.ofNullable(cameraServices.get(brand));
    }

    /**
     * 获取已支持的所有品牌
     *
     * @return 支持的品牌集合
     */
    public Set<CameraBrand> getSupportedBrands() {
        // This is a read-only view of the live key set, not a copy.
        return Collections.unmodifiableSet(cameraServices.keySet());
    }

    /**
     * 检查是否支持指定品牌
     *
     * @param brand 相机品牌
     * @return 是否支持
     */
    public boolean isBrandSupported(CameraBrand brand) {
        return cameraServices.containsKey(brand);
    }

    /**
     * 获取所有已注册的相机服务
     *
     * @return 所有相机服务
     */
    public Collection<CameraService> getAllCameraServices() {
        return Collections.unmodifiableCollection(cameraServices.values());
    }

    /**
     * 根据配置键获取相机服务
     *
     * @param configKey 配置键（canon, nikon, sony, fujifilm, webcam）
     * @return Optional 包裹的相机服务实例
     */
    public Optional<CameraService> getCameraServiceByConfigKey(String configKey) {
        // An unknown key falls back to WEBCAM, so this returns the webcam service, if one is
        // registered, rather than empty.
        CameraBrand brand = CameraBrand.fromConfigKey(configKey);
        return getCameraServiceOptional(brand);
    }

    // ==================== 自动检测功能 ====================

    /**
     * 自动检测并返回可用的相机服务
     * 根据检测到的相机USB VID/PID 自动匹配对应品牌的相机服务
     *
     * @return Optional包裹的相机服务，如果检测失败则返回空
     */
    public Optional<CameraService> autoDetectCamera() {
        log.info("开始自动检测相机...");

        // Detection runs again on each call, and the detector's list order decides which camera
        // wins.
        List<DetectedCamera> cameras = cameraBrandDetector.detectCameras();

        if (cameras.isEmpty()) {
            log.warn("未检测到任何相机设备");
            return Optional.empty();
        }

        // 遍历检测到的相机，找到第一个有服务实现的
        for (DetectedCamera camera : cameras) {
            // The first detected camera whose brand has a registered service wins. Later cameras
            // are not examined.
            CameraBrand brand = camera.getBrand();
            Optional<CameraService> serviceOpt = getCameraServiceOptional(brand);
            if (serviceOpt.isPresent()) {
                log.info("自动检测成功: {} ({}) - {}",
                    camera.getFriendlyName(),
                    brand.getChineseName(),
                    camera.getVendorIdHex() + ":" + camera.getProductIdHex());
                return serviceOpt;
            } else {
                log.debug("检测到相机 {} 但暂不支持该品牌", brand.getChineseName());
            }
        }

        log.warn("检测到相机但无匹配的服务实现");
        return Optional.empty();
    }

    /**
     * 获取所有检测到的相机设备
     *
     * @return 检测到的相机列表
     */
    public List<DetectedCamera> getDetectedCameras() {
        return cameraBrandDetector.detectCameras();
    }

    /**
     * 自动检测专业相机
     *
     * @return Optional包裹的相机服务
     */
    public Optional<CameraService> detectProfessionalCamera() {
        // Only the first professional camera is considered. If its brand has no service, the
        // result is empty even when another detected camera has one.
        Optional<DetectedCamera> cameraOpt = cameraBrandDetector.detectFirstProfessionalCamera();
        if (cameraOpt.isPresent()) {
            DetectedCamera camera = cameraOpt.get();
            return getCameraServiceOptional(camera.getBrand());
        }
        return Optional.empty();
    }

    /**
     * 检测第一个运行中的相机
     * 按优先级顺序检查：佳能 -> 尼康 -> 索尼 -> 富士 -> 普通摄像头
     *
     * @return Optional包裹的已启动的相机服务
     */
    public Optional<CameraService> detectAvailableCamera() {
        // 优先顺序：佳能 -> 尼康 -> 索尼 -> 富士 -> 普通摄像头
        for (CameraBrand brand : getPriorityOrder()) {
            // This only checks isRunning and never starts a service.
            CameraService service = cameraServices.get(brand);
            if (service == null) {
                continue;
            }

            // An exception from one service is logged at debug level and the scan moves on, so one
            // faulty service cannot stop it.
            try {
                // 检查相机是否已在运行
                if (service.isRunning()) {
                    log.info("检测到可用相机: {}", brand.getChineseName());
                    return Optional.of(service);
                }
            } catch (Exception e) {
                log.debug("检测相机 {} 时出错: {}", brand.getChineseName(), e.getMessage());
            }
        }

        log.warn("未检测到可用相机");
        return Optional.empty();
    }

    /**
     * 自动检测并连接相机
     * 根据检测到的相机品牌自动连接对应的相机服务
     *
     * @return Optional包裹的已连接的相机服务
     */
    public Optional<CameraService> autoDetectAndConnect() {
        // 通过USB检测识别相机品牌
        Optional<CameraService> serviceOpt = autoDetectCamera();
        if (serviceOpt.isPresent()) {
            CameraService service = serviceOpt.get();
            try {
                int result = service.start();
                // Only 0 counts as success. A non-zero code or an exception yields empty, and the
                // service is not stopped here.
                if (result == 0) {
                    log.info("自动检测并连接成功: {}", service.getBrand().getChineseName());
                    return serviceOpt;
                }
                log.warn("自动检测成功但连接失败，状态码: {}", result);
            } catch (Exception e) {
                log.error("连接相机失败", e);
            }
        }

        return Optional.empty();
    }

    /**
     * 检测并连接第一个可用相机
     *
     * @return Optional包裹的已连接的相机服务
     */
    public Optional<CameraService> connectFirstAvailable() {
        // start is tried on each brand in priority order until one returns 0. Brands that fail are
        // left in whatever state start put them in.
        for (CameraBrand brand : getPriorityOrder()) {
            CameraService service = cameraServices.get(brand);
            if (service == null) {
                continue;
            }

            try {
                int result = service.start();
                if (result == 0) {
                    log.info("成功连接相机: {}", brand.getChineseName());
                    return Optional.of(service);
                }
            } catch (Exception e) {
                log.debug("连接相机 {} 失败: {}", brand.getChineseName(), e.getMessage());
            }
        }

        log.warn("无法连接任何相机");
        return Optional.empty();
    }

    /**
     * 获取默认相机服务（优先专业相机）
     *
     * @return Optional包裹的默认相机服务
     */
    public Optional<CameraService> getDefaultCameraService() {
        // 优先级：佳能 > 尼康 > 索尼 > 富士 > 普通摄像头
        for (CameraBrand brand : CameraBrand.values()) {
            // The order is enum declaration order: CANON, NIKON, SONY, FUJIFILM. Only registration
            // is checked, not whether the camera is running.
            if (brand.isProfessionalCamera() && cameraServices.containsKey(brand)) {
                return Optional.of(cameraServices.get(brand));
            }
        }

        // 如果没有专业相机，返回普通摄像头
        return Optional.ofNullable(cameraServices.get(CameraBrand.WEBCAM));
    }

    /**
     * 获取设备优先级顺序
     */
    private List<CameraBrand> getPriorityOrder() {
        // Only registered brands are listed, in a new list on each call. For example, with SONY,
        // WEBCAM and CANON registered, the order is CANON, SONY, WEBCAM.
        List<CameraBrand> priorityOrder = new ArrayList<>();

        // 首先添加专业相机
        for (CameraBrand brand : CameraBrand.values()) {
            if (brand.isProfessionalCamera() && cameraServices.containsKey(brand)) {
                priorityOrder.add(brand);
            }
        }

        // 最后添加普通摄像头
        if (cameraServices.containsKey(CameraBrand.WEBCAM)) {
            priorityOrder.add(CameraBrand.WEBCAM);
        }

        return priorityOrder;
    }

    /**
     * 获取相机检测器
     */
    public CameraBrandDetector getDetector() {
        return cameraBrandDetector;
    }
}

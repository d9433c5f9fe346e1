package com.evtazo.joyspace.home.service.camera;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

/**
 * 相机服务统一接口
 * 定义所有品牌相机需要实现的公共功能
 */
public interface CameraService {

    /**
     * 获取相机品牌
     * @return 相机品牌枚举
     */
    CameraBrand getBrand();

    /**
     * 获取相机支持的功能列表
     * @return 支持的功能集合
     */
    java.util.Set<CameraCapability> getCapabilities();

    /**
     * 检查是否支持某个功能
     * @param capability 功能
     * @return 是否支持
     */
    default boolean supports(CameraCapability capability) {
        // A null capability set from an implementation makes this throw NullPointerException.
        return getCapabilities().contains(capability);
    }

    // ==================== 基础生命周期管理 ====================

    /**
     * 启动相机服务（初始化并连接相机）
     * @return 0 表示成功，其他表示失败
     */
    int start();

    /**
     * 启动相机服务（指定设备名称）
     * @param deviceName 相机设备名称
     * @return 0 表示成功，其他表示失败
     */
    default int start(String deviceName) {
        // The default ignores deviceName and starts whatever start() connects to.
        return start();
    }

    /**
     * 停止相机服务（释放资源）
     * @return 0 表示成功，其他表示失败
     */
    int stop();

    /**
     * 检查相机是否运行中
     * @return true 表示运行中
     */
    boolean isRunning();

    // ==================== 实时取景 ====================

    /**
     * 启动实时取景
     * @return 0 表示成功，其他表示失败
     */
    int startLiveView();

    /**
     * 停止实时取景
     * @return 0 表示成功，其他表示失败
     */
    int stopLiveView();

    /**
     * 检查实时取景是否运行中
     * @return true 表示运行中
     */
    boolean isLiveViewRunning();

    // ==================== 图像获取 ====================

    /**
     * 获取当前帧的 BufferedImage
     * @return BufferedImage 或 null
     */
    BufferedImage getBufferedImage();

    /**
     * 获取当前预览图像（JavaFX Image）
     * 适用于JavaFX UI层
     * @return JavaFX Image 或 null
     */
    default Image getFxImage() {
        // Returns null both when there is no frame and when conversion fails.
        BufferedImage bufferedImage = getBufferedImage();
        if (bufferedImage == null) {
            return null;
        }
        return convertToFxImage(bufferedImage);
    }

    /**
     * 注册帧回调（JavaFX Image）
     * @param consumer 每帧回调的 JavaFX Image 消费者
     */
    void registerFrameConsumer(Consumer<Image> consumer);

    /**
     * 移除帧回调
     * @param consumer 之前注册的帧回调消费者
     */
    void removeFrameConsumer(Consumer<Image> consumer);

    // ==================== 拍照功能 ====================

    /**
     * 触发拍照
     * @return 0 表示成功，其他表示失败
     */
    int takePhoto();

    /**
     * 带回调的异步拍照
     * 拍照完成后异步调用回调，传入拍摄的 BufferedImage
     * @param callback 拍照完成回调，可为null
     */
    default void takePhotoAsync(Consumer<BufferedImage> callback) {
        // 默认实现：在新线程中调用takePhoto（部分相机可能需要重写为真正异步）
        new Thread(() -> {
            // Each call starts a new thread. The callback runs only when takePhoto returns 0,
            // after a 500 ms wait, and receives whatever frame is current then, which may be null.
            // If the thread is interrupted, the callback still runs at once.
            int result = takePhoto();
            if (result == 0 && callback != null) {
                // 等待一段时间，确保图像已更新
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                callback.accept(getBufferedImage());
            }
        }).start();
    }

    // ==================== 设备管理 ====================

    /**
     * 获取相机设备列表
     * @return 设备名称列表
     */
    List<String> getDeviceList();

    /**
     * 获取当前相机型号
     * @return 相机型号字符串
     */
    default String getCameraModel() {
        // The default returns an empty string, not null.
        return "";
    }

    // ==================== 图像处理设置 ====================

    /**
     * 设置裁剪尺寸
     * @param width 宽度
     * @param height 高度
     */
    void setCutSize(double width, double height);

    /**
     * 获取输出图像是否启用裁剪
     * @return true 表示启用裁剪，false 表示使用原生分辨率
     */
    boolean isCut();

    /**
     * 设置是否启用裁剪
     * @param cut true 启用裁剪，false 不裁剪
     */
    void setCut(boolean cut);

    // ==================== 连接监控 ====================

    /**
     * 连接状态枚举
     */
    enum ConnectionState {
        CONNECTED,      // 已连接
        DISCONNECTED,   // 已断开
        RECONNECTING,   // 重连中
        ERROR           // 错误
    }

    /**
     * 设置连接状态变化回调（可选功能）
     * @param callback 连接状态变化回调
     */
    default void setConnectionStateCallback(Consumer<ConnectionState> callback) {
        // 默认空实现，部分相机支持
    }

    /**
     * 获取当前连接状态
     * @return 连接状态
     */
    default ConnectionState getConnectionState() {
        // The default only ever reports CONNECTED or DISCONNECTED. RECONNECTING and ERROR come
        // only from overrides.
        return isRunning() ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    // ==================== 工具方法 ====================

    /**
     * 工具方法：将 BufferedImage 转换为 JavaFX Image
     */
    static Image convertToFxImage(BufferedImage bufferedImage) {
        // Any conversion exception becomes null, so callers see the same result as for a missing
        // image.
        if (bufferedImage == null) {
            return null;
        }
        try {
            SwingFXUtils.toFXImage(bufferedImage, null);
            return SwingFXUtils.toFXImage(bufferedImage, null);
        } catch (Exception e) {
            return null;
        }
    }
}

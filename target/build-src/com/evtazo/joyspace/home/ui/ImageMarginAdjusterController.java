package com.evtazo.joyspace.home.ui;

import com.evtazo.joyspace.home.service.ImageMarginService;
import com.evtazo.joyspace.home.service.SettingService;

import java.util.Objects;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 图片边距调整控制器
 * 提供图片边距设置和示例图片预览功能
 */
@Component
public class ImageMarginAdjusterController {
    private static final Logger log = LoggerFactory.getLogger(ImageMarginAdjusterController.class);
    
    // ========== FXML 注入 ==========
    
    @FXML
    private Button saveButton;
    
    @FXML
    private Button resetButton;
    
    @FXML
    private Label statusLabel;
    
    @FXML
    private TextField marginTopField;
    
    @FXML
    private TextField marginRightField;
    
    @FXML
    private TextField marginBottomField;
    
    @FXML
    private TextField marginLeftField;
    
    @FXML
    private Slider marginTopSlider;
    
    @FXML
    private Slider marginRightSlider;
    
    @FXML
    private Slider marginBottomSlider;
    
    @FXML
    private Slider marginLeftSlider;
    
    @FXML
    private ScrollPane canvasScrollPane;
    
    @FXML
    private Canvas imageCanvas;
    
    // ========== 服务依赖 ==========
    
    @Autowired
    private ImageMarginService imageMarginService;
    
    @Autowired
    private SettingService settingService;
    
    // ========== 数据模型 ==========
    
    /**
     * 预览图片
     */
    private Image originalImage;

    /**
     * 处理后的图片
     */
    private Image processedImage;
    
    // ========== 生命周期 ==========
    
    @FXML
    public void initialize() {
        // Listeners are attached before the saved values are loaded, so loading them updates the
        // text fields too. The image is loaded first because applyMargin does nothing while
        // originalImage is null.
        log.info("图片边距调整控制器初始化");

        // 设置滑块和输入框的双向绑定
        bindSliderAndField(marginTopSlider, marginTopField);
        // Each slider writes its value to its field with one decimal. The field writes back to the
        // slider only when it loses focus.
        bindSliderAndField(marginRightSlider, marginRightField);
        bindSliderAndField(marginBottomSlider, marginBottomField);
        bindSliderAndField(marginLeftSlider, marginLeftField);

        // 添加参数变化监听器，实时更新状态提示
        marginTopSlider.valueProperty().addListener((obs, oldVal, newVal) -> applyMargin());
        // A slider change only rewrites the status text. Nothing is stored until save is clicked.
        marginRightSlider.valueProperty().addListener((obs, oldVal, newVal) -> applyMargin());
        marginBottomSlider.valueProperty().addListener((obs, oldVal, newVal) -> applyMargin());
        marginLeftSlider.valueProperty().addListener((obs, oldVal, newVal) -> applyMargin());

        // 监听窗口大小变化，重绘图片
        canvasScrollPane.widthProperty().addListener((obs, oldVal, newVal) -> {
            if (originalImage != null) {
                // The redraw is queued rather than run inside the size notification. A width
                // change and a height change can each queue one.
                Platform.runLater(() -> drawImage(originalImage));
            }
        });
        canvasScrollPane.heightProperty().addListener((obs, oldVal, newVal) -> {
            if (originalImage != null) {
                Platform.runLater(() -> drawImage(originalImage));
            }
        });

        // 加载示例图片
        loadExampleImage();

        // 加载保存的边距参数
        loadSavedParams();
    }
    
    // ========== 事件处理 ==========
    
    /**
     * 保存边距参数
     */
    @FXML
    private void onSaveImage() {
        try {
            // 获取当前的边距参数
            double marginTop = marginTopSlider.getValue();
            double marginRight = marginRightSlider.getValue();
            double marginBottom = marginBottomSlider.getValue();
            double marginLeft = marginLeftSlider.getValue();

            // 保存参数到 SettingService（以 0.1mm 为单位）
            settingService.setPhotoMarginTop((int) (marginTop * 10));
            // Settings are stored as whole tenths of a millimetre, and the cast truncates: 2.35 mm
            // becomes 23.5, which is stored as 23.
            settingService.setPhotoMarginRight((int) (marginRight * 10));
            settingService.setPhotoMarginBottom((int) (marginBottom * 10));
            settingService.setPhotoMarginLeft((int) (marginLeft * 10));

            setStatus(String.format("参数已保存：上=%.1fmm, 右=%.1fmm, 下=%.1fmm, 左=%.1fmm",
                marginTop, marginRight, marginBottom, marginLeft), "success");
            log.info("保存边距参数：上={}mm, 右={}mm, 下={}mm, 左={}mm",
                marginTop, marginRight, marginBottom, marginLeft);

        } catch (Exception e) {
            log.error("保存参数失败", e);
            setStatus("保存参数失败：" + e.getMessage(), "error");
        }
    }
    
    /**
     * 加载保存的边距参数
     */
    private void loadSavedParams() {
        // If any read fails, the remaining sliders keep the values set in the layout, and the
        // error is only logged.
        try {
            // 从 SettingService 读取保存的边距参数
            int marginTop = settingService.getPhotoMarginTop();
            int marginRight = settingService.getPhotoMarginRight();
            int marginBottom = settingService.getPhotoMarginBottom();
            int marginLeft = settingService.getPhotoMarginLeft();

            // 设置滑块值（从毫米*10转换为实际mm值）
            marginTopSlider.setValue(marginTop / 10.0);
            // This converts stored tenths back to millimetres, so 25 becomes 2.5 mm.
            marginRightSlider.setValue(marginRight / 10.0);
            marginBottomSlider.setValue(marginBottom / 10.0);
            marginLeftSlider.setValue(marginLeft / 10.0);

            log.info("已加载保存的边距参数：上={}mm, 右={}mm, 下={}mm, 左={}mm",
                marginTop / 10.0, marginRight / 10.0, marginBottom / 10.0, marginLeft / 10.0);

        } catch (Exception e) {
            log.warn("加载保存的边距参数失败，使用默认值", e);
        }
    }

    /**
     * 加载示例图片（用于预览图片）
     */
    private void loadExampleImage() {
        // requireNonNull turns a missing resource into an exception, which is caught below and
        // shown in the status.
        try {
            // 加载示例图片
            Image image = new Image(
                Objects.requireNonNull(getClass().getResourceAsStream("/images/photoMargin/example.png"))
            );

            // Data that cannot be decoded sets the error flag instead of throwing, so both cases
            // are checked.
            if (image.isError()) {
                log.error("加载示例图片失败：图片错误");
                setStatus( "加载示例图片失败", "error");
                return;
            }

            originalImage = image;
            processedImage = image;
            drawImage(originalImage);
            setStatus("调整参数后点击保存", "success");
            log.info("示例图片已加载：{}x{}", (int) originalImage.getWidth(), (int) originalImage.getHeight());

        } catch (Exception e) {
            log.error("加载示例图片失败", e);
            setStatus( "加载示例图片失败：" + e.getMessage(), "error");
        }
    }
    
    // ========== 辅助方法 ==========
    
    /**
     * 绑定滑块和输入框
     */
    private void bindSliderAndField(Slider slider, TextField textField) {
        // 滑块变化时更新输入框
        slider.valueProperty().addListener((obs, oldVal, newVal) -> 
            textField.setText(String.format("%.1f", newVal.doubleValue()))
        );
        
        // 输入框失去焦点时更新滑块
        textField.focusedProperty().addListener((obs, oldVal, newVal) -> {
            // The value is committed only when focus leaves the field. It is then limited to the
            // slider's range, so 35 with a maximum of 20 becomes 20.
            if (!newVal) {
                try {
                    // Text that is empty or not a number throws here, and the field is reset to
                    // the slider value.
                    double value = Double.parseDouble(textField.getText());
                    // 限制范围
                    double min = slider.getMin();
                    double max = slider.getMax();
                    value = Math.max(min, Math.min(max, value));
                    slider.setValue(value);
                } catch (NumberFormatException e) {
                    // 恢复为当前值
                    textField.setText(String.format("%.1f", slider.getValue()));
                }
            }
        });
    }
    
    /**
     * 重置参数
     */
    @FXML
    private void onReset() {
        // Each setValue fires the slider listeners. The status set at the end replaces their
        // messages.
        marginTopSlider.setValue(0.0);
        marginRightSlider.setValue(0.0);
        marginBottomSlider.setValue(0.0);
        marginLeftSlider.setValue(0.0);
        
        if (originalImage != null) {
            processedImage = originalImage;
            drawImage(originalImage);
        }
        // Reset changes only the controls. The stored settings stay as they are until save is
        // clicked.
        setStatus("参数已重置为 0，点击保存按钮生效", "success");
    }
    
    // ========== 图片处理方法 ==========
    
    /**
     * 显示当前边距参数
     */
    private void applyMargin() {
        // Until the example image has loaded, slider changes leave the status untouched.
        if (originalImage == null) {
            return;
        }

        try {
            // 获取当前的边距参数
            double marginTop = marginTopSlider.getValue();
            double marginRight = marginRightSlider.getValue();
            double marginBottom = marginBottomSlider.getValue();
            double marginLeft = marginLeftSlider.getValue();

            setStatus( String.format("当前参数：上=%.1fmm, 右=%.1fmm, 下=%.1fmm, 左=%.1fmm（点击保存生效）",
                marginTop, marginRight, marginBottom, marginLeft), "normal");

        } catch (Exception e) {
            log.error("应用边距效果失败", e);
            setStatus("应用效果失败：" + e.getMessage(), "error");
        }
    }
    
    // ========== UI辅助方法 ==========

    /**
     * 绘制图片到 Canvas
     */
    private void drawImage(Image image) {
        if (image == null) {
            return;
        }

        // 获取容器尺寸
        double maxWidth = canvasScrollPane.getWidth() - 30;
        // A 30 px margin is kept inside the pane. Before the first layout the size is 0, so the
        // fallback 500 x 350 is used.
        double maxHeight = canvasScrollPane.getHeight() - 30;

        if (maxWidth <= 0) {
            maxWidth = 500;
        }
        if (maxHeight <= 0) {
            maxHeight = 350;
        }

        // 计算缩放比例
        double widthRatio = maxWidth / image.getWidth();
        double heightRatio = maxHeight / image.getHeight();
        // The smaller ratio keeps the whole image inside both limits and keeps its aspect. There
        // is no cap at 1, so small images are enlarged. Example: an 800 x 600 image in 500 x 350
        // gives min(0.625, 0.583) * 0.85 ≈ 0.496, which draws at about 397 x 298.
        double ratio = Math.min(widthRatio, heightRatio);

        // 减小预览尺寸
        ratio = ratio * 0.85;

        // 计算显示尺寸
        double displayWidth = image.getWidth() * ratio;
        double displayHeight = image.getHeight() * ratio;

        // 设置 Canvas 尺寸
        imageCanvas.setWidth(displayWidth);
        // The canvas is resized to the drawn size, so clearing this area clears the whole canvas.
        imageCanvas.setHeight(displayHeight);

        // 获取 GraphicsContext 并绘制
        GraphicsContext gc = imageCanvas.getGraphicsContext2D();
        gc.clearRect(0, 0, displayWidth, displayHeight);
        gc.drawImage(image, 0, 0, displayWidth, displayHeight);
    }

    /**
     * 设置状态信息
     * 
     * @param message 状态消息
     * @param type 状态类型：success, error, warning, normal, 或 null
     */
    private void setStatus(String message, String type) {
        // A missing label is tolerated, and the message is always logged.
        if (statusLabel != null) {
            // 更新状态标签
            statusLabel.setText(message);
            // All known type classes are removed first so that at most one is applied. A null type
            // leaves none.
            statusLabel.getStyleClass().removeAll("success", "error", "warning", "normal");
            if (type != null) {
                statusLabel.getStyleClass().add(type);
            }
        }

        // 同时记录到日志
        log.info("边距调整状态：{} ({})", message, type);
    }
}

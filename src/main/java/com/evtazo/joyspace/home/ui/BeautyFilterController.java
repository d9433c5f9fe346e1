/*
 * Drives a prototype-scoped JavaFX window that previews beauty filters on a bundled example image
 * and stores the chosen parameters through SettingService. A loader thread decodes the image and
 * converts it to an OpenCV Mat, and each filter run then works from that Mat on its own new
 * thread, passing the result back through Platform.runLater. Each of the six sliders updates its
 * value label and schedules a filter run 150 ms later on a single-thread scheduler. A generation
 * counter makes sure only the newest run's result is drawn. setStage wires window-size redraws and
 * the shutdown of the scheduler when the window is hidden.
 */
package com.evtazo.joyspace.home.ui;

import com.evtazo.joyspace.home.service.BeautyFilterService;
import com.evtazo.joyspace.home.service.SettingService;

import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.bytedeco.opencv.opencv_core.Mat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 美颜编辑控制器
 * 提供实时美颜调整功能
 */
@Component
@Scope("prototype")
public class BeautyFilterController {
    
    private static final Logger log = LoggerFactory.getLogger(BeautyFilterController.class);
    
    @FXML private Button saveButton;
    @FXML private Button resetButton;
    @FXML private Label fileInfoLabel;
    
    // 美颜参数标签（用于实时显示数值）
    @FXML private Label smoothingValueLabel;
    @FXML private Label whiteningValueLabel;
    @FXML private Label brightnessValueLabel;
    @FXML private Label contrastValueLabel;
    @FXML private Label sharpenValueLabel;
    @FXML private Label saturationValueLabel;
    
    // 美颜参数
    @FXML private Slider smoothingSlider;
    @FXML private Slider whiteningSlider;
    @FXML private Slider brightnessSlider;
    @FXML private Slider contrastSlider;
    @FXML private Slider sharpenSlider;
    @FXML private Slider saturationSlider;
    
    // 图片预览区域
    @FXML private ScrollPane canvasScrollPane;
    @FXML private VBox canvasContainer;
    @FXML private Canvas imageCanvas;
    
    @FXML private Label statusLabel;
    
    /**
     * Created in initialize and used only to delay filter runs; onExit and the window-hidden
     * handler shut it down.
     */
    private ScheduledExecutorService debouncer;
    /**
     * Holds the last scheduled delayed run, so the next slider change can cancel it before
     * scheduling another.
     */
    private ScheduledFuture<?> pendingTask;
    /**
     * Incremented by every applyBeautyFilter call and compared inside its Platform.runLater
     * callback, so a slower earlier run cannot overwrite the drawing of a newer one.
     */
    private long filterGeneration;
    
    @Autowired
    private BeautyFilterService beautyFilterService;
    
    @Autowired
    private SettingService settingService;
    
    /**
     * Both this image and its Mat are written by the loader thread; applyBeautyFilter does nothing
     * but show a warning until both are set.
     */
    private Image originalImage;
    private Mat originalMat;
    private Stage stage;
    
    public void setStage(Stage stage) {
        this.stage = stage;
        // Executors' default threads are non-daemon, so the scheduler is shut down here to let its
        // thread end once the window is hidden.
        stage.addEventHandler(WindowEvent.WINDOW_HIDDEN, event -> {
            if (debouncer != null) {
                debouncer.shutdown();
            }
        });
        
        // 监听窗口大小变化
        stage.widthProperty().addListener((observable, oldValue, newValue) -> {
            if (originalImage != null) {
                Platform.runLater(() -> {
                    drawImage(originalImage);
                    applyBeautyFilter();
                });
            }
        });
        
        stage.heightProperty().addListener((observable, oldValue, newValue) -> {
            if (originalImage != null) {
                Platform.runLater(() -> {
                    drawImage(originalImage);
                    applyBeautyFilter();
                });
            }
        });
    }
    
    @FXML
    public void initialize() {
        log.info("美颜控制器初始化");
        
        // One scheduler thread per controller instance, because the bean is prototype-scoped.
        // onExit and hiding the window shut it down.
        debouncer = Executors.newSingleThreadScheduledExecutor();
        
        // 监听参数变化并更新标签
        smoothingSlider.valueProperty().addListener((observable, oldValue, newValue) -> {
            // "%.0f" rounds while applyBeautyFilter truncates with an int cast, so a value of 7.6
            // is shown as 8 but applied as 7.
            smoothingValueLabel.setText(String.format("%.0f", newValue.doubleValue()));
        });
        whiteningSlider.valueProperty().addListener((observable, oldValue, newValue) -> {
            whiteningValueLabel.setText(String.format("%.0f", newValue.doubleValue()));
        });
        brightnessSlider.valueProperty().addListener((observable, oldValue, newValue) -> {
            brightnessValueLabel.setText(String.format("%.0f", newValue.doubleValue()));
        });
        contrastSlider.valueProperty().addListener((observable, oldValue, newValue) -> {
            // Contrast and saturation keep one decimal because they are passed on as floats with a
            // reset value of 1.0.
            contrastValueLabel.setText(String.format("%.1f", newValue.doubleValue()));
        });
        sharpenSlider.valueProperty().addListener((observable, oldValue, newValue) -> {
            sharpenValueLabel.setText(String.format("%.0f", newValue.doubleValue()));
        });
        saturationSlider.valueProperty().addListener((observable, oldValue, newValue) -> {
            saturationValueLabel.setText(String.format("%.1f", newValue.doubleValue()));
        });
        
        // Each change cancels the previous delayed run: changes at 0, 100 and 200 ms leave only
        // the last one, which runs at about 350 ms; cancel(false) does not stop a task that has
        // already posted its run to the FX thread.
        Runnable applyWithDebounce = () -> {
            if (pendingTask != null) pendingTask.cancel(false);
            pendingTask = debouncer.schedule(() -> Platform.runLater(this::applyBeautyFilter), 150, TimeUnit.MILLISECONDS);
        };
        
        smoothingSlider.valueProperty().addListener((observable, oldValue, newValue) -> applyWithDebounce.run());
        whiteningSlider.valueProperty().addListener((observable, oldValue, newValue) -> applyWithDebounce.run());
        brightnessSlider.valueProperty().addListener((observable, oldValue, newValue) -> applyWithDebounce.run());
        contrastSlider.valueProperty().addListener((observable, oldValue, newValue) -> applyWithDebounce.run());
        sharpenSlider.valueProperty().addListener((observable, oldValue, newValue) -> applyWithDebounce.run());
        saturationSlider.valueProperty().addListener((observable, oldValue, newValue) -> applyWithDebounce.run());
        
        // 监听容器大小变化，重新绘制图片
        canvasScrollPane.widthProperty().addListener((observable, oldValue, newValue) -> {
            if (originalImage != null) {
                drawImage(originalImage);
                applyBeautyFilter();
            }
        });
        
        canvasScrollPane.heightProperty().addListener((observable, oldValue, newValue) -> {
            if (originalImage != null) {
                drawImage(originalImage);
                applyBeautyFilter();
            }
        });
        
        // Setting the sliders fires their listeners, so the labels show the saved values and a
        // delayed run is scheduled; if the image is not ready by then, that run only shows the
        // loading warning, and the loader starts its own run afterwards.
        loadSavedParams();
        loadExampleImageAsync();
    }
    
    private void loadExampleImageAsync() {
        fileInfoLabel.setText("正在加载图片...");
        
        // Runs on a plain new thread so that decoding and Mat conversion stay off the FX thread;
        // all UI updates go back through Platform.runLater.
        new Thread(() -> {
            try {
                // A missing resource makes requireNonNull throw NullPointerException, which the
                // catch below reports as a load failure.
                Image image = new Image(Objects.requireNonNull(getClass().getResourceAsStream("/images/beauty/example.png")));
                
                // A decoding failure is signalled by isError rather than by an exception, so it
                // needs its own branch.
                if (image.isError()) {
                    log.error("加载示例图片失败：图片错误");
                    Platform.runLater(() -> {
                        fileInfoLabel.setText("加载示例图片失败");
                        setStatus("加载示例图片失败", "error");
                    });
                    return;
                }
                
                this.originalImage = image;
                
                // If the conversion returns null, originalMat stays null: the image is still
                // drawn, but every filter run stops at the loading warning.
                Mat mat = beautyFilterService.imageToMat(this.originalImage);
                if (mat != null) {
                    this.originalMat = mat;
                }
                
                // The unfiltered image is drawn first, then a filter run starts with the current
                // slider values.
                Platform.runLater(() -> {
                    drawImage(this.originalImage);
                    fileInfoLabel.setText("示例图片：" + (int)originalImage.getWidth() + "x" + (int)originalImage.getHeight() + " 像素");
                    setStatus("调整参数后点击保存", "success");
                    log.info("示例图片已加载：{}x{}", (int)originalImage.getWidth(), (int)originalImage.getHeight());
                    applyBeautyFilter();
                });
                
            } catch (Exception e) {
                log.error("加载示例图片失败", e);
                Platform.runLater(() -> {
                    fileInfoLabel.setText("加载示例图片失败");
                    setStatus("加载示例图片失败：" + e.getMessage(), "error");
                });
            }
        }).start();
    }
    
    /**
     * 从设置服务加载保存的美颜参数
     */
    private void loadSavedParams() {
        // Any exception stops the remaining setters, so sliders before the failing getter keep the
        // saved values and the later ones keep their FXML values.
        try {
            smoothingSlider.setValue(settingService.getBeautySmoothing());
            whiteningSlider.setValue(settingService.getBeautyWhitening());
            brightnessSlider.setValue(settingService.getBeautyBrightness());
            contrastSlider.setValue(settingService.getBeautyContrast());
            sharpenSlider.setValue(settingService.getBeautySharpen());
            saturationSlider.setValue(settingService.getBeautySaturation());
            
            log.info("已加载保存的美颜参数");
        } catch (Exception e) {
            log.warn("加载保存的美颜参数失败，使用默认值", e);
        }
    }
    
    @FXML
    private void onSaveBeautyParams() {
        try {
            // 获取当前所有参数值
            int smoothing = (int) smoothingSlider.getValue();
            int whitening = (int) whiteningSlider.getValue();
            int brightness = (int) brightnessSlider.getValue();
            float contrast = (float) contrastSlider.getValue();
            int sharpen = (int) sharpenSlider.getValue();
            float saturation = (float) saturationSlider.getValue();
            
            // 通过设置服务保存
            settingService.setBeautySmoothing(smoothing);
            settingService.setBeautyWhitening(whitening);
            settingService.setBeautyBrightness(brightness);
            settingService.setBeautyContrast(contrast);
            settingService.setBeautySharpen(sharpen);
            settingService.setBeautySaturation(saturation);
            
            String msg = String.format("✓ 参数已保存 - 磨皮%d | 美白%d | 亮度%d | 对比度%.1f | 锐化%d | 饱和度%.1f", 
                smoothing, whitening, brightness, contrast, sharpen, saturation);
            setStatus(msg, "success");
            log.info("保存美颜参数：磨皮={}, 美白={}, 亮度={}, 对比度={}, 锐化={}, 饱和度={}", 
                smoothing, whitening, brightness, contrast, sharpen, saturation);
        } catch (Exception e) {
            log.error("保存参数失败", e);
            setStatus("保存参数失败：" + e.getMessage(), "error");
        }
    }
    
    @FXML
    private void onReset() {
        // Each setValue fires the slider listeners, so the labels update and a delayed run with
        // the reset values is scheduled; the values are not stored until Save is pressed.
        smoothingSlider.setValue(0);
        whiteningSlider.setValue(0);
        brightnessSlider.setValue(0);
        contrastSlider.setValue(1.0);
        sharpenSlider.setValue(0);
        saturationSlider.setValue(1.0);
        
        // Shows the unfiltered image at once, before the delayed run replaces it.
        if (originalImage != null) {
            drawImage(originalImage);
        }
        setStatus("参数已重置为默认值，点击保存按钮生效", "success");
    }
    
    @FXML
    private void onExit() {
        // By default a shut-down scheduled executor still runs delayed tasks that are already
        // queued, so the pending task is cancelled as well.
        if (debouncer != null) {
            debouncer.shutdown();
        }
        if (pendingTask != null) {
            pendingTask.cancel(true);
        }
        
        if (stage != null) {
            stage.close();
        }
    }
    
    /**
     * 应用美颜效果
     * 从UI滑块获取参数，在后台线程处理后显示结果
     */
    private void applyBeautyFilter() {
        if (originalMat == null || originalImage == null) {
            setStatus("图片加载中，请稍候...", "warning");
            return;
        }
        
        // 构建美颜参数对象
        BeautyFilterService.BeautyParams params = new BeautyFilterService.BeautyParams();
        params.smoothing = (int) smoothingSlider.getValue();
        params.whitening = (int) whiteningSlider.getValue();
        params.brightness = (int) brightnessSlider.getValue();
        params.contrast = (float) contrastSlider.getValue();
        params.sharpen = (int) sharpenSlider.getValue();
        params.saturation = (float) saturationSlider.getValue();
        // For example, if runs 5 and 6 are in flight and run 5 finishes last, its result is
        // dropped because filterGeneration is already 6.
        long generation = ++filterGeneration;
        
        new Thread(() -> {
            try {
                Mat resultMat = beautyFilterService.applyBeauty(originalMat, params);
                Image resultImage = beautyFilterService.matToImage(resultMat);
                // The result Mat is closed once it has been converted, which frees its native
                // memory.
                resultMat.close();
                
                Platform.runLater(() -> {
                    // A null or outdated result leaves the previous drawing and status as they are.
                    if (resultImage != null && generation == filterGeneration) {
                        drawImage(resultImage);
                        setStatus("效果已应用", "success");
                    }
                });
            } catch (Exception e) {
                log.error("应用美颜效果失败", e);
                Platform.runLater(() -> {
                    setStatus("应用效果失败：" + e.getMessage(), "error");
                });
            }
        }).start();
    }
    
    /**
     * 绘制图片到Canvas上，适应容器大小
     * 自动缩放图片以完整显示在容器内
     * @param image 要显示的图片
     */
    private void drawImage(Image image) {
        // The image is scaled to fit the scroll pane less a 20 px margin on each side. Example: a
        // 840x640 pane gives 800x600; for a 1600x900 image the ratios are 0.5 and 0.667, and the
        // smaller one gives 800x450.
        if (image == null) {
            return;
        }
        
        // 获取容器大小
        double containerWidth = canvasScrollPane.getWidth();
        double containerHeight = canvasScrollPane.getHeight();
        
        // 如果容器未初始化，使用默认尺寸
        if (containerWidth <= 0) containerWidth = 800;
        if (containerHeight <= 0) containerHeight = 600;
        
        // 预留边距
        double maxWidth = containerWidth - 40;
        double maxHeight = containerHeight - 40;
        
        // 预留边距后尺寸无效时，使用默认尺寸760x560
        if (maxWidth <= 0) maxWidth = 760;
        if (maxHeight <= 0) maxHeight = 560;
        
        // 计算缩放比例（保持宽高比）
        double widthRatio = maxWidth / image.getWidth();
        double heightRatio = maxHeight / image.getHeight();
        double ratio = Math.min(widthRatio, heightRatio);
        
        // 限制最大缩放比例
        ratio = Math.min(ratio, 2.0);
        
        // 计算新尺寸
        double newWidth = image.getWidth() * ratio;
        double newHeight = image.getHeight() * ratio;
        
        // 调整Canvas大小
        imageCanvas.setWidth(newWidth);
        imageCanvas.setHeight(newHeight);
        
        // 获取GraphicsContext
        GraphicsContext gc = imageCanvas.getGraphicsContext2D();
        
        // 清空Canvas
        gc.clearRect(0, 0, newWidth, newHeight);
        
        // 绘制图片到整个Canvas
        gc.drawImage(image, 0, 0, newWidth, newHeight);
        
        log.debug("绘制图片: {}x{} -> {}x{} (容器: {}x{})", 
            (int)image.getWidth(), (int)image.getHeight(),
            (int)newWidth, (int)newHeight,
            (int)containerWidth, (int)containerHeight);
    }
    
    /**
     * Messages are always logged; the label is updated only if it was injected.
     */
    private void setStatus(String message, String type) {
        if (statusLabel != null) {
            statusLabel.setText(message);
            // Removing all three state classes before adding the new one means only one of them
            // applies at a time.
            statusLabel.getStyleClass().removeAll("success", "error", "warning");
            if (type != null) {
                statusLabel.getStyleClass().add(type);
            }
        }
        log.info("美颜状态：{} ({})", message, type);
    }
}

/*
 * Runs a JavaFX window where the user picks a PNG shaped 4:6 or 6:4, finds its transparent regions
 * in a background thread, shows the image with those regions outlined on a canvas, and saves the
 * result as a template. onSelectFile checks the shape, resets the state and starts processImage,
 * which passes the service result back to the FX thread. Only a result for the file that is still
 * selected is drawn and stored in currentValidRects and the current size fields. Those fields
 * drive redraws from the resize and checkbox listeners and gate onSaveProduct. Saving copies the
 * image, rescaled to 2160x1440 or 1440x2160 when needed, and writes an encrypted JSON layout in
 * millimetres at 360 PPI. Both files share one sequence-numbered name, and the template-saved
 * callback runs afterwards.
 */
package com.evtazo.joyspace.home.ui;

import com.evtazo.joyspace.home.service.AesEncryptService;
import com.evtazo.joyspace.home.service.SettingService;
import com.evtazo.joyspace.home.service.SystemService;
import com.evtazo.joyspace.home.service.TransparentDetectService;
import com.evtazo.joyspace.home.util.I18nMessageUtils;
import com.evtazo.joyspace.home.util.Utils;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 透明区域检测控制器
 */
@Component
@Scope("prototype")
public class TransparentDetectController {
    private static final Logger logger = LoggerFactory.getLogger(TransparentDetectController.class);

    /**
     * Upper bounds for the canvas size in pixels. They start at 800x600 and are replaced by the
     * scroll pane's size minus a 40-pixel margin whenever that pane is resized.
     */
    private double maxDisplayWidth = 800;
    private double maxDisplayHeight = 600;

    /**
     * Stored by setStage, which also hooks the close request. onExit and onSelectFile use a local
     * stage taken from the button's scene instead.
     */
    private Stage stage;

    // 模板保存回调
    private Runnable onTemplateSavedCallback;

    /**
     * Both paths are resolved against the configured working directory. The PNG goes under
     * templatePhoto, and the encrypted JSON goes under productMessage with the same base name and
     * no extension.
     */
    private static final String TEMPLATE_PHOTO_DIR = "Templates/selfieLocal/templatePhoto";
    private static final String PRODUCT_MESSAGE_DIR = "Templates/selfieLocal/productMessage";

    @FXML
    private Button selectFileButton;

    @FXML
    private Button saveProductButton;

    @FXML
    private Label fileInfoLabel;

    @FXML
    private ScrollPane canvasScrollPane;

    @FXML
    private VBox canvasContainer;

    @FXML
    private Canvas imageCanvas;

    @FXML
    private Label statusLabel;

    @FXML
    private CheckBox sixInchCutCheckBox;

    @Autowired
    private TransparentDetectService transparentDetectService;

    @Autowired
    private SettingService settingService;

    @Autowired
    private AesEncryptService aesEncryptService;

    @Autowired
    private SystemService systemService;

    // 当前处理的图片信息
    private File currentImageFile;
    /**
     * These stay null or zero until processImage accepts a detection result, and onSelectFile
     * resets them for each new file. A non-null currentValidRects is what allows redraws and
     * saving. The width and height are the detection-time pixel size that generateJson scales
     * from.
     */
    private List<TransparentDetectService.RectInfo> currentValidRects;
    private int currentImageWidth;
    private int currentImageHeight;

    @FXML
    void initialize() {
        logger.info("TransparentDetectController 初始化完成");
        // Status text always goes through setStatus, so the label carries exactly one of the four
        // style classes.
        setStatus(I18nMessageUtils.getMessage("status.ready"), "normal");
        
        // 初始化时隐藏六寸切割线复选框
        sixInchCutCheckBox.setVisible(false);
        // setManaged(false) removes the hidden checkbox from layout as well, so it takes no space
        // until a file is chosen.
        sixInchCutCheckBox.setManaged(false);
        
        // 监听窗口大小变化，动态调整画布显示
        canvasScrollPane.widthProperty().addListener((obs, oldVal, newVal) -> {
            // Redraws happen only once a detection has succeeded; before that, only the bound is
            // updated. The redraw re-reads the image file from disk each time.
            maxDisplayWidth = newVal.doubleValue() - 40; // 减去边距
            if (currentImageFile != null && currentValidRects != null) {
                // 重新绘制以适应新尺寸
                Platform.runLater(() -> {
                    drawImageWithRectangles(currentImageFile.getAbsolutePath(), currentValidRects, currentImageWidth, currentImageHeight);
                });
            }
        });
        
        canvasScrollPane.heightProperty().addListener((obs, oldVal, newVal) -> {
            // Same as the width listener: the height bound shrinks by the margin, and an existing
            // result is redrawn against the new bound.
            maxDisplayHeight = newVal.doubleValue() - 40; // 减去边距
            if (currentImageFile != null && currentValidRects != null) {
                // 重新绘制以适应新尺寸
                Platform.runLater(() -> {
                    drawImageWithRectangles(currentImageFile.getAbsolutePath(), currentValidRects, currentImageWidth, currentImageHeight);
                });
            }
        });
        
        // 监听六寸切割线复选框变化
        sixInchCutCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
            // 如果已经检测出矩形，重新绘制以显示/隐藏切割线
            if (currentImageFile != null && currentValidRects != null) {
                // Toggling the checkbox redraws the whole canvas rather than patching it, because
                // drawImageWithRectangles draws the cut line only while the box is selected.
                drawImageWithRectangles(currentImageFile.getAbsolutePath(), currentValidRects, currentImageWidth, currentImageHeight);
            }
        });
    }

    public void setStage(Stage stage) {
        // The close request handler runs the saved-template callback even when nothing was saved
        // in this window, so the caller can refresh its list on every user close.
        this.stage = stage;

        // 监听窗口关闭事件，通知Settings刷新模板列表
        stage.setOnCloseRequest(event -> {
            notifySettingsToRefreshTemplates();
        });
    }

    /**
     * 设置模板保存回调
     */
    public void setOnTemplateSavedCallback(Runnable callback) {
        // The callback may run twice in one session: once after a successful save and again when
        // the window is closed.
        this.onTemplateSavedCallback = callback;
    }

    /**
     * 通知Settings刷新模板列表
     */
    private void notifySettingsToRefreshTemplates() {
        // Without a registered callback, saves and closes simply skip the notification.
        if (onTemplateSavedCallback != null) {
            onTemplateSavedCallback.run();
        }
    }

    /**
     * 退出按钮点击事件
     */
    @FXML
    void onExit() {
        // 关闭当前窗口
        Stage stage = (Stage) selectFileButton.getScene().getWindow();
        // Stage.close() closes the window directly and does not fire the onCloseRequest handler
        // set in setStage, so leaving through this button does not run the template callback.
        stage.close();

        // 显示主界面并设置为全屏
        Stage primaryStage = systemService.getPrimaryStage();
        if (primaryStage != null) {
            // The primary stage is shown again and forced full screen only when SystemService
            // returns one; otherwise only this window closes.
            primaryStage.show();
            primaryStage.setFullScreen(true);
        }
    }

    /**
     * 选择图片文件按钮点击事件
     */
    @FXML
    void onSelectFile() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(I18nMessageUtils.getMessage("file.choose.png"));
        // The "*.*" filter lets any file be chosen, so the real gate is the size-ratio check below
        // rather than the extension.
        fileChooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter(I18nMessageUtils.getMessage("file.filter.png"), "*.png"),
            new FileChooser.ExtensionFilter(I18nMessageUtils.getMessage("file.filter.all"), "*.*")
        );

        Stage stage = (Stage) selectFileButton.getScene().getWindow();
        File selectedFile = fileChooser.showOpenDialog(stage);

        if (selectedFile != null) {
            // 读取图片尺寸并验证比例
            try {
                // The image is decoded on the FX thread only to read its size. Detection later
                // loads the file again through the service.
                javafx.scene.image.Image image = new javafx.scene.image.Image(new java.io.FileInputStream(selectedFile));
                int width = (int) image.getWidth();
                int height = (int) image.getHeight();

                // 验证图片尺寸比例
                if (!isValidAspectRatio(width, height)) {
                    String errorMsg = String.format(
                        "图片尺寸比例不符合要求！\n" +
                        "当前尺寸: %d x %d\n" +
                        "要求比例: 4:6 或 6:4（如 1200x1800 或 1800x1200）",
                        width, height
                    );
                    logger.warn("图片尺寸比例验证失败: {}x{}", width, height);
                    setStatus("尺寸比例不符合要求", "error");
                    Utils.showErrorMessageDialog(stage, errorMsg);
                    return;
                }
                
                logger.info("图片尺寸比例验证通过: {}x{}", width, height);
            } catch (Exception e) {
                logger.error("读取图片尺寸失败", e);
                setStatus("无法读取图片", "error");
                Utils.showErrorMessageDialog(stage, "无法读取图片文件：" + e.getMessage());
                return;
            }

            // State is switched to the new file before detection starts, so a result from an
            // earlier, slower detection no longer matches currentImageFile and is dropped in
            // processImage.
            currentImageFile = selectedFile;
            fileInfoLabel.setText(I18nMessageUtils.getMessage("file.selected") + selectedFile.getName());
            setStatus(I18nMessageUtils.getMessage("status.detecting"), "normal");

            // 隐藏保存按钮
            saveProductButton.setVisible(false);
            
            // 显示六寸切割线复选框（仅在选择新文件时）
            sixInchCutCheckBox.setVisible(true);
            // The checkbox keeps its previous selection across files; only its visibility is set
            // here.
            sixInchCutCheckBox.setManaged(true);
            
            // 清空之前的数据
            currentValidRects = null;
            // Clearing the rectangles before the worker starts hides the old result from the
            // resize and checkbox listeners, and the save guard sees no data.
            currentImageWidth = 0;
            currentImageHeight = 0;

            // 在后台线程处理图片
            new Thread(() -> {
                try {
                    // The detection call blocks, so it runs on a plain new thread. UI work is
                    // posted back with Platform.runLater, both inside processImage and in this
                    // error path.
                    processImage(selectedFile.getAbsolutePath(), stage);
                } catch (Exception e) {
                    logger.error("处理图片时发生错误", e);
                    Platform.runLater(() -> {
                        setStatus(I18nMessageUtils.getMessage("error.process.failed") + e.getMessage(), "error");
                        Utils.showErrorMessageDialog(stage, I18nMessageUtils.getMessage("error.process.image") + e.getMessage());
                    });
                }
            }).start();
        }
    }

    /**
     * 验证图片尺寸比例是否符合要求（允许2%的误差）
     * 支持的比例：4:6（纵向1200x1800）或 6:4（横向1800x1200）
     */
    private boolean isValidAspectRatio(int width, int height) {
        // Integer division is avoided by casting. For 1200x1800 the ratio is 0.6667; a zero height
        // gives Infinity or NaN, which matches neither target.
        double ratio = (double) width / height;
        double ratio4x6 = 4.0 / 6.0;      // 0.6667
        double ratio6x4 = 6.0 / 4.0;      // 1.5

        // The tolerance is relative to each target. 4:6 accepts about 0.6533 to 0.6800, so
        // 1190x1800 (0.6611) passes and 1150x1800 (0.6389) fails. 6:4 accepts 1.47 to 1.53.
        double tolerance = 0.02; // 允许2%的误差

        // 检查是否接近4:6或6:4
        boolean is4x6 = Math.abs(ratio - ratio4x6) <= tolerance * ratio4x6;
        boolean is6x4 = Math.abs(ratio - ratio6x4) <= tolerance * ratio6x4;

        logger.debug("图片比例验证: ratio={}, 4:6={}, 6:4={}, 符合={}",
            ratio, is4x6, is6x4, (is4x6 || is6x4));

        return is4x6 || is6x4;
    }

    /**
     * 如果图片是6寸比例但不是标准6寸分辨率，则缩放到标准6寸分辨率
     * 标准6寸分辨率：横向 2160x1440，纵向 1440x2160
     * @param imageFile 原始图片文件
     * @return 缩放后的临时文件，如果不需要缩放则返回null
     */
    private File scaleToStandardSizeIfNeed(File imageFile) throws IOException {
        try {
            // Every exit from this method except the successful scale returns null, including any
            // exception caught below. The caller treats null as "copy the original file".
            try (FileInputStream fis = new FileInputStream(imageFile)) {
                Image image = new Image(fis);
                int width = (int) image.getWidth();
                int height = (int) image.getHeight();

                // 标准6寸分辨率
                int standardWidthLandscape = 2160;
                int standardHeightLandscape = 1440;
                int standardWidthPortrait = 1440;
                int standardHeightPortrait = 2160;

                // 检查是否已经是标准分辨率
                boolean isStandardLandscape = (width == standardWidthLandscape && height == standardHeightLandscape);
                boolean isStandardPortrait = (width == standardWidthPortrait && height == standardHeightPortrait);

                // An image that is already 2160x1440 or 1440x2160 is kept byte-for-byte and never
                // re-encoded.
                if (isStandardLandscape || isStandardPortrait) {
                    logger.info("图片已经是标准 6 寸分辨率: {}x{}，不需要缩放", width, height);
                    return null; // 不需要缩放
                }

                // 检查是否是6寸比例
                if (!isValidAspectRatio(width, height)) {
                    logger.info("图片不是 6 寸比例: {}x{}，不需要缩放", width, height);
                    return null; // 不是6寸比例，不需要缩放
                }

                // 确定目标尺寸（根据原始图片的方向）
                int targetWidth, targetHeight;
                // Orientation decides the target. 1200x1800 is portrait and becomes 1440x2160
                // (factor 1.2), while 1800x1200 becomes 2160x1440. A near-ratio image such as
                // 1190x1800 is stretched slightly to fit exactly.
                boolean isLandscape = width > height;
                if (isLandscape) {
                    targetWidth = standardWidthLandscape;
                    targetHeight = standardHeightLandscape;
                } else {
                    targetWidth = standardWidthPortrait;
                    targetHeight = standardHeightPortrait;
                }

                logger.info("图片是 6 寸比例但非标准分辨率: {}x{}，将缩放到 {}x{}", 
                    width, height, targetWidth, targetHeight);

                // 读取原始图片
                BufferedImage originalImage = ImageIO.read(imageFile);
                if (originalImage == null) {
                    logger.error("无法读取图片文件: {}", imageFile.getAbsolutePath());
                    return null;
                }

                // 创建缩放后的图片
                BufferedImage scaledImage = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2d = scaledImage.createGraphics();
                g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.drawImage(originalImage, 0, 0, targetWidth, targetHeight, null);
                g2d.dispose();

                // 保存到临时文件
                File tempFile = File.createTempFile("scaled_", ".png");
                // deleteOnExit acts as a fallback. onSaveProduct deletes the file itself after a
                // successful copy, but it stays on disk until exit if saving stops before that
                // point.
                tempFile.deleteOnExit(); // 程序退出时自动删除
                ImageIO.write(scaledImage, "PNG", tempFile);

                logger.info("图片已缩放到: {}x{}，保存到临时文件: {}", targetWidth, targetHeight, tempFile.getAbsolutePath());
                return tempFile;
            }
        } catch (Exception e) {
            logger.error("缩放图片时发生错误: {}", imageFile.getAbsolutePath(), e);
            return null;
        }
    }

    /**
     * 保存产品按钮点击事件
     * 图片和JSON都使用序列号命名，格式：yyyyMMddHHmmss + 3位序号
     */
    @FXML
    void onSaveProduct() {
        Window ownerWindow = selectFileButton.getScene().getWindow();

        // Saving needs a successful detection. currentValidRects is set only after the rectangles
        // were drawn without error, and only when at least one rectangle exists.
        if (currentImageFile == null || currentValidRects == null || currentValidRects.isEmpty()) {
            Utils.showErrorMessageDialog(ownerWindow, I18nMessageUtils.getMessage("error.no.product.data"));
            return;
        }

        try {
            // 获取工作目录
            String workingDir = settingService.getWorkingDir();
            logger.info("工作目录: {}", workingDir);

            if (workingDir == null || workingDir.isEmpty()) {
                Utils.showErrorMessageDialog(ownerWindow, I18nMessageUtils.getMessage("error.working.dir.not.configured"));
                return;
            }

            // 生成序列号化的文件名 (yyyyMMddHHmmss + 3位序号)
            String fileName = generateNumericFileName(workingDir);

            // 获取当前切割线选择状态
            boolean isSixInchCut = sixInchCutCheckBox.isSelected();

            // 如果是6寸比例但不是标准分辨率，则先缩放
            File scaledImage = scaleToStandardSizeIfNeed(currentImageFile);
            // The JSON page size must match the file actually written. It starts from the
            // detection size and is replaced by the scaled file's size when rescaling happened.
            int savedImageWidth = currentImageWidth;
            int savedImageHeight = currentImageHeight;
            if (scaledImage != null) {
                BufferedImage scaledBuffered = ImageIO.read(scaledImage);
                savedImageWidth = scaledBuffered.getWidth();
                savedImageHeight = scaledBuffered.getHeight();
            }

            // 生成JSON数据
            String json = generateJson(currentValidRects, savedImageWidth, savedImageHeight, fileName, isSixInchCut);

            // 1. 创建模板图片目录
            File templatePhotoDir = new File(workingDir, TEMPLATE_PHOTO_DIR);
            logger.info("模板图片目录: {}", templatePhotoDir.getAbsolutePath());
            if (!templatePhotoDir.exists()) {
                // mkdirs creates missing parents too. A false result aborts the save before
                // anything is copied.
                boolean created = templatePhotoDir.mkdirs();
                logger.info("创建模板图片目录: {}, 结果: {}", templatePhotoDir.getAbsolutePath(), created);
                if (!created) {
                    Utils.showErrorMessageDialog(ownerWindow, I18nMessageUtils.getMessage("error.create.dir.failed") + templatePhotoDir.getAbsolutePath());
                    return;
                }
            }

            // 复制PNG文件到模板图片目录
            File imageDestFile = new File(templatePhotoDir, fileName + ".png");

            // Files.copy without options throws if the target already exists. That error reaches
            // the catch block below and is shown as a save failure.
            if (scaledImage != null) {
                // 使用缩放后的图片
                Files.copy(scaledImage.toPath(), imageDestFile.toPath());
                scaledImage.delete(); // 删除临时文件
            } else {
                // 直接复制原始图片
                Files.copy(currentImageFile.toPath(), imageDestFile.toPath());
            }
            logger.info("图片已保存到: {}", imageDestFile.getAbsolutePath());

            // 2. 创建产品消息目录
            File productMessageDir = new File(workingDir, PRODUCT_MESSAGE_DIR);
            logger.info("产品消息目录: {}", productMessageDir.getAbsolutePath());
            if (!productMessageDir.exists()) {
                boolean created = productMessageDir.mkdirs();
                logger.info("创建产品消息目录: {}, 结果: {}", productMessageDir.getAbsolutePath(), created);
                if (!created) {
                    Utils.showErrorMessageDialog(ownerWindow, I18nMessageUtils.getMessage("error.create.dir.failed") + productMessageDir.getAbsolutePath());
                    return;
                }
            }

            // 生成JSON文件（使用序列号命名）
            File jsonDestFile = new File(productMessageDir, fileName);

            // 加密JSON内容并保存
            byte[] encryptedData = aesEncryptService.encrypt(json);
            // The encrypted bytes are written as they are, with no text encoding or extension.
            // Readers of productMessage must decrypt with the same service.
            Files.write(jsonDestFile.toPath(), encryptedData);
            logger.info("JSON已加密保存到: {}", jsonDestFile.getAbsolutePath());

            setStatus(I18nMessageUtils.getMessage("status.save.success"), "success");
            Utils.showInfoMessageDialog(ownerWindow,
                I18nMessageUtils.getMessage("product.save.success") + "\n\n" +
                I18nMessageUtils.getMessage("label.image") + imageDestFile.getAbsolutePath() + "\n" +
                "JSON: " + jsonDestFile.getAbsolutePath());

            // 保存成功后通知主界面刷新模板列表
            notifySettingsToRefreshTemplates();

        } catch (Exception e) {
            logger.error("保存产品失败", e);
            setStatus(I18nMessageUtils.getMessage("status.save.failed") + e.getMessage(), "error");
            Utils.showErrorMessageDialog(ownerWindow, I18nMessageUtils.getMessage("error.save.product.failed") + e.getMessage());
        }
    }

    /**
     * 生成序列号化的文件名：yyyyMMddHHmmss + 3位序号
     */
    private String generateNumericFileName(String workingDir) {
        // 生成 yyyyMMddHHmmss 格式的时间串
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // The timestamp has second resolution, so saves within the same second are told apart by
        // the sequence suffix.
        String timestamp = sdf.format(new Date());

        // 查找当前时间串下的最大序号
        File productMessageDir = new File(workingDir, PRODUCT_MESSAGE_DIR);
        int sequence = 1;

        if (productMessageDir.exists()) {
            File[] existingFiles = productMessageDir.listFiles();
            if (existingFiles != null) {
                for (File file : existingFiles) {
                    String name = file.getName();
                    // Only names that are the timestamp followed by digits count. With T001 and
                    // T003 present, the result is T004. "T" alone or "T001.bak" fails to parse and
                    // is ignored.
                    if (name.startsWith(timestamp)) {
                        try {
                            String seqStr = name.substring(timestamp.length());
                            int existingSeq = Integer.parseInt(seqStr);
                            if (existingSeq >= sequence) {
                                sequence = existingSeq + 1;
                            }
                        } catch (NumberFormatException e) {
                            // 忽略不符合格式的文件
                        }
                    }
                }
            }
        }

        // 格式化为3位序号
        String seqStr = String.format("%03d", sequence);
        // %03d pads to at least three digits: 7 becomes "007", while 1000 stays "1000".
        return timestamp + seqStr;
    }

    /**
     * 处理图片并检测透明区域
     */
    private void processImage(String imagePath, Window ownerWindow) {
        logger.info("开始处理图片: {}", imagePath);

        // This runs on the background thread and blocks until detection finishes. Only the
        // runLater block below touches controls or controller state.
        TransparentDetectService.DetectResult result = transparentDetectService.detectTransparentRegions(imagePath);

        Platform.runLater(() -> {
            // 已选择其他文件时忽略此次检测结果
            if (currentImageFile == null || !currentImageFile.getAbsolutePath().equals(imagePath)) {
                return;
            }
            try {
                // The checks go from strongest to weakest: no alpha channel is an error, while no
                // transparent region or no usable rectangle is a warning. Each clears the canvas
                // and leaves the state empty, so saving stays blocked.
                if (!result.isHasAlphaChannel()) {
                    setStatus(I18nMessageUtils.getMessage("status.image.invalid"), "error");
                    Utils.showInfoMessageDialog(ownerWindow, result.getMessage());
                    clearCanvas();
                    return;
                }

                if (!result.isHasTransparentRegion()) {
                    setStatus(I18nMessageUtils.getMessage("status.image.invalid"), "warning");
                    Utils.showInfoMessageDialog(ownerWindow, result.getMessage());
                    clearCanvas();
                    return;
                }

                List<TransparentDetectService.RectInfo> validRects = result.getValidRects();
                if (validRects == null || validRects.isEmpty()) {
                    setStatus(I18nMessageUtils.getMessage("status.image.invalid"), "warning");
                    Utils.showInfoMessageDialog(ownerWindow, result.getMessage());
                    clearCanvas();
                    return;
                }

                // 绘制图片和矩形
                drawImageWithRectangles(imagePath, validRects, result.getImageWidth(), result.getImageHeight());

                // 保存当前数据（用于保存产品）
                currentValidRects = validRects;
                currentImageWidth = result.getImageWidth();
                currentImageHeight = result.getImageHeight();

                // 显示保存按钮
                saveProductButton.setVisible(true);

                String statusMsg = String.format(I18nMessageUtils.getMessage("status.detect.complete"), validRects.size());
                setStatus(statusMsg, "success");

                // 显示详细信息
                String detailMsg = result.getMessage();
                if (result.getIgnoredRects() != null && !result.getIgnoredRects().isEmpty()) {
                    // The ignored-region count is appended to the service's own message only when
                    // the service reported some.
                    detailMsg += String.format(I18nMessageUtils.getMessage("status.ignored.regions"), result.getIgnoredRects().size());
                }
                Utils.showInfoMessageDialog(ownerWindow, detailMsg);

            } catch (Exception e) {
                logger.error("绘制图片时发生错误", e);
                setStatus(I18nMessageUtils.getMessage("status.draw.failed") + e.getMessage(), "error");
                Utils.showErrorMessageDialog(ownerWindow, I18nMessageUtils.getMessage("error.draw.image") + e.getMessage());
            }
        });
    }

    /**
     * 在Canvas上绘制图片和矩形框
     * 图片按原始比例缩放以适应窗口
     * 用户可通过复选框选择是否显示切割线
     */
    private void drawImageWithRectangles(String imagePath, List<TransparentDetectService.RectInfo> rects, int imageWidth, int imageHeight) {
        try {
            Image fxImage;
            try (FileInputStream fis = new FileInputStream(imagePath)) {
                // The stream is closed once the Image is built, so the file is not held open
                // between redraws.
                fxImage = new Image(fis);
            }

            // 按照原始尺寸等比例缩放以适应窗口
            double scaleX = maxDisplayWidth / imageWidth;
            double scaleY = maxDisplayHeight / imageHeight;
            // Using the smaller factor keeps the aspect ratio. With the 800x600 bounds, a
            // 1440x2160 image gives min(0.556, 0.278) = 0.278 and is shown at 400x600.
            double scale = Math.min(scaleX, scaleY);

            // 如果不需要缩小，使用原始尺寸
            if (scale > 1.0) {
                // Images smaller than the view are never enlarged; they are drawn at their native
                // size.
                scale = 1.0;
            }

            int displayWidth = (int) (imageWidth * scale);
            int displayHeight = (int) (imageHeight * scale);

            logger.info("图片原始尺寸: {}x{}, 显示尺寸: {}x{}, 缩放比例: {}",
                imageWidth, imageHeight, displayWidth, displayHeight, scale);

            // 设置Canvas尺寸为缩放后的尺寸
            imageCanvas.setWidth(displayWidth);
            // Resizing a Canvas clears nothing by itself, so the explicit clearRect below removes
            // leftovers from the previous image.
            imageCanvas.setHeight(displayHeight);

            GraphicsContext gc = imageCanvas.getGraphicsContext2D();

            // 清空画布
            gc.clearRect(0, 0, displayWidth, displayHeight);

            // 绘制棋盘格背景
            drawCheckerboard(gc, displayWidth, displayHeight);

            // 绘制原图
            gc.drawImage(fxImage, 0, 0, displayWidth, displayHeight);

            // 绘制矩形框
            gc.setStroke(Color.RED);
            gc.setLineWidth(2);

            for (TransparentDetectService.RectInfo rect : rects) {
                // 将原始坐标转换为显示坐标
                double scaledX = rect.getX() * scale;
                double scaledY = rect.getY() * scale;
                double scaledWidth = rect.getWidth() * scale;
                double scaledHeight = rect.getHeight() * scale;

                // 绘制矩形框
                gc.strokeRect(scaledX, scaledY, scaledWidth, scaledHeight);
            }

            // 如果用户勾选了六寸切割线，绘制切割线（使用原始尺寸的实际像素位置）
            if (sixInchCutCheckBox.isSelected()) {
                drawCutLine(gc, imageWidth, imageHeight, scale);
            }

            logger.info("绘制完成: {} 个矩形框", rects.size());

        } catch (Exception e) {
            logger.error("绘制图片失败", e);
            // Any failure, including an unreadable file, is rethrown unchecked. processImage
            // catches it and reports it, but the resize and checkbox listeners do not.
            throw new RuntimeException("绘制图片失败: " + e.getMessage(), e);
        }
    }

    /**
     * 绘制棋盘格背景（表示透明区域）
     */
    private void drawCheckerboard(GraphicsContext gc, int width, int height) {
        int tileSize = 10;
        Color color1 = Color.WHITE;
        Color color2 = Color.LIGHTGRAY;

        for (int y = 0; y < height; y += tileSize) {
            for (int x = 0; x < width; x += tileSize) {
                // A tile's colour comes from the parity of its column plus its row. Tiles at the
                // right or bottom edge may extend past the size and are clipped by the canvas.
                boolean isEven = ((x / tileSize) + (y / tileSize)) % 2 == 0;
                gc.setFill(isEven ? color1 : color2);
                gc.fillRect(x, y, tileSize, tileSize);
            }
        }
    }

    /**
     * 绘制6寸切割线
     * 在原始图片尺寸中间，垂直或水平贯穿整张图片
     * 使用绿色绘制
     * @param imageWidth 原始图片宽度（像素）
     * @param imageHeight 原始图片高度（像素）
     * @param scale 缩放比例（用于将原始坐标转换为显示坐标）
     */
    private void drawCutLine(GraphicsContext gc, int imageWidth, int imageHeight, double scale) {
        // A landscape image gets a horizontal line across the middle of its height. Portrait and
        // square images get a vertical line across the middle of their width.
        boolean isWidthLonger = imageWidth > imageHeight;
        
        // 在原始图片尺寸的中间位置计算切割线坐标（像素）
        double cutLineStartX, cutLineStartY, cutLineEndX, cutLineEndY;
        if (isWidthLonger) {
            // 宽度较大：水平线，从左边缘到右边缘，在高度中间
            cutLineStartX = 0;
            // Halving the detection size before scaling gives the centre in image pixels. For
            // 2160x1440 the line lies at y=720, drawn at 720 times the scale.
            cutLineStartY = imageHeight / 2.0;
            cutLineEndX = imageWidth;
            cutLineEndY = imageHeight / 2.0;
        } else {
            // 高度较大或相等：垂直线，从上边缘到下边缘，在宽度中间
            cutLineStartX = imageWidth / 2.0;
            cutLineStartY = 0;
            cutLineEndX = imageWidth / 2.0;
            cutLineEndY = imageHeight;
        }

        // 将原始像素坐标转换为显示坐标
        double scaledStartX = cutLineStartX * scale;
        double scaledStartY = cutLineStartY * scale;
        double scaledEndX = cutLineEndX * scale;
        double scaledEndY = cutLineEndY * scale;

        // 绘制切割线（使用绿色）
        gc.setStroke(Color.GREEN);
        gc.setLineWidth(3);
        
        // 绘制虚线效果
        double lineLength = Math.sqrt(Math.pow(scaledEndX - scaledStartX, 2) + Math.pow(scaledEndY - scaledStartY, 2));
        double dashLength = 10;
        double gapLength = 8;
        // Each dash plus gap covers 18 display pixels. For a 400-pixel line, dashCount is 22.2, so
        // the loop draws 23 dashes, i from 0 to 22.
        double dashCount = lineLength / (dashLength + gapLength);
        
        for (int i = 0; i < dashCount; i++) {
            double ratio1 = (i * (dashLength + gapLength)) / lineLength;
            // On the final dash ratio2 can exceed 1. With 400 pixels it starts at 396 and ends at
            // 406, running past the line's end, where the canvas edge clips it.
            double ratio2 = ((i * (dashLength + gapLength)) + dashLength) / lineLength;
            
            double x1 = scaledStartX + (scaledEndX - scaledStartX) * ratio1;
            double y1 = scaledStartY + (scaledEndY - scaledStartY) * ratio1;
            double x2 = scaledStartX + (scaledEndX - scaledStartX) * ratio2;
            double y2 = scaledStartY + (scaledEndY - scaledStartY) * ratio2;
            
            gc.strokeLine(x1, y1, x2, y2);
        }

        logger.info("绘制2寸切切割线: 长边={}, 线段长度={}",
            isWidthLonger ? "宽度" : "高度", lineLength);
    }

    /**
     * 清空画布
     */
    private void clearCanvas() {
        GraphicsContext gc = imageCanvas.getGraphicsContext2D();
        // The canvas is also shrunk to zero size, so a rejected image leaves no empty drawing area
        // in the scroll pane.
        gc.clearRect(0, 0, imageCanvas.getWidth(), imageCanvas.getHeight());
        imageCanvas.setWidth(0);
        imageCanvas.setHeight(0);
    }

    /**
     * 设置状态标签
     */
    private void setStatus(String message, String type) {
        statusLabel.setText(message);
        // All four known classes are removed before the new one is added, so the label never keeps
        // an old status style. The type must be one of these four names.
        statusLabel.getStyleClass().removeAll("success", "error", "warning", "normal");
        statusLabel.getStyleClass().add(type);
    }

    /**
     * 生成JSON数据
     * @param rects 透明区域矩形列表
     * @param imageWidth 图片宽度（像素）
     * @param imageHeight 图片高度（像素）
     * @param productId 产品ID（数字序列号）
     * @param isSixInchCut 是否选择6寸切割线
     */
    private String generateJson(List<TransparentDetectService.RectInfo> rects, int imageWidth, int imageHeight, String productId, boolean isSixInchCut) {
        // At 360 PPI, 2160x1440 pixels become 152.4x101.6 mm.
        int printResolution = 360;  // PPI, 像素/英寸

        // 将像素转换为毫米
        double imageWidthMm = pixelToMm(imageWidth, printResolution);
        double imageHeightMm = pixelToMm(imageHeight, printResolution);

        // 矩形坐标基于检测时的原始尺寸，按保存图片的尺寸换算
        double rectScaleX = (double) imageWidth / currentImageWidth;
        double rectScaleY = (double) imageHeight / currentImageHeight;

        // 按x坐标升序，然后y坐标升序排序（从左到右，从上到下）
        List<TransparentDetectService.RectInfo> sortedRects = new ArrayList<>(rects);
        // Sorting by x, then y fixes the id order. Two rectangles in the same column are numbered
        // top to bottom.
        sortedRects.sort((r1, r2) -> {
            if (r1.getX() != r2.getX()) {
                return Integer.compare(r1.getX(), r2.getX());
            }
            return Integer.compare(r1.getY(), r2.getY());
        });

        // 转换每个矩形
        StringBuilder imagesLayer2 = new StringBuilder();
        for (int i = 0; i < sortedRects.size(); i++) {
            TransparentDetectService.RectInfo rect = sortedRects.get(i);

            // A rectangle at x=100 pixels becomes 100/360*25.4 = 7.056 mm, then 8.467 mm after the
            // 1.2 factor.
            double xMm = pixelToMm(rect.getX(), printResolution) * rectScaleX;
            double yMm = pixelToMm(rect.getY(), printResolution) * rectScaleY;
            double widthMm = pixelToMm(rect.getWidth(), printResolution) * rectScaleX;
            double heightMm = pixelToMm(rect.getHeight(), printResolution) * rectScaleY;

            // Locale.ROOT keeps a dot as the decimal separator whatever the default locale is, so
            // the numbers stay valid JSON. Rectangle ids start from a fixed base and rise by one
            // in sorted order.
            imagesLayer2.append(String.format(Locale.ROOT,
                "              {\n" +
                "                \"id\": %d,\n" +
                "                \"type\": \"user\",\n" +
                "                \"x\": %.15f,\n" +
                "                \"y\": %.15f,\n" +
                "                \"width\": %.15f,\n" +
                "                \"height\": %.15f,\n" +
                "                \"angleClip\": 0,\n" +
                "                \"bgcolor\": \"\",\n" +
                "                \"resourceURL\": \"\",\n" +
                "                \"thumResourceURL\": \"\",\n" +
                "                \"editResourceURL\": \"\"\n" +
                "              }",
                13422 + i, xMm, yMm, widthMm, heightMm
            ));

            // A comma goes between entries but not after the last one, so the array stays valid
            // JSON. With no rectangles the array would be empty, although the save guard already
            // prevents that.
            if (i < sortedRects.size() - 1) {
                imagesLayer2.append(",\n");
            }
        }

        // 构建完整的JSON
        String resourceURL = String.format(
            "https://templates.example/assets/template/preview/%s_v1/images/%s.png",
            productId, productId
        );

        // 根据是否选择6寸切割线设置type：选中为30，否则为29
        int type = isSixInchCut ? 30 : 29;

        // The productId is placed without quotes, which works only because generateNumericFileName
        // produces digits only. The page and the full-page front sticker share the image's
        // millimetre size. The type is 30 when the cut-line box was checked and 29 otherwise.
        return String.format(Locale.ROOT,
            "{\n" +
            "  \"state\": 0,\n" +
            "  \"result\": {\n" +
            "    \"id\": %s,\n" +
            "    \"version\": 1,\n" +
            "    \"name\": \"测试1\",\n" +
            "    \"type\": %d,\n" +
            "    \"printResolution\": %d,\n" +
            "    \"scenes\": [\n" +
            "      {\n" +
            "        \"id\": %s,\n" +
            "        \"name\": \"\",\n" +
            "        \"index\": 0,\n" +
            "        \"type\": \"page\",\n" +
            "        \"width\": %.15f,\n" +
            "        \"height\": %.15f,\n" +
            "        \"percentageThum\": 0.092592593,\n" +
            "        \"percentageEdit\": 0.462962963,\n" +
            "        \"layers\": [\n" +
            "          {\n" +
            "            \"id\": 1,\n" +
            "            \"type\": \"background\",\n" +
            "            \"images\": []\n" +
            "          },\n" +
            "          {\n" +
            "            \"id\": 2,\n" +
            "            \"type\": \"image\",\n" +
            "            \"images\": [\n" +
            "%s\n" +
            "            ]\n" +
            "          },\n" +
            "          {\n" +
            "            \"id\": 3,\n" +
            "            \"type\": \"front\",\n" +
            "            \"images\": [\n" +
            "              {\n" +
            "                \"id\": 13421,\n" +
            "                \"type\": \"sticker\",\n" +
            "                \"x\": 0,\n" +
            "                \"y\": 0,\n" +
            "                \"width\": %.15f,\n" +
            "                \"height\": %.15f,\n" +
            "                \"angleClip\": 0,\n" +
            "                \"bgcolor\": \"\",\n" +
            "                \"resourceURL\": \"%s\",\n" +
            "                \"thumResourceURL\": \"\",\n" +
            "                \"editResourceURL\": \"\"\n" +
            "              }\n" +
            "            ]\n" +
            "          },\n" +
            "          {\n" +
            "            \"id\": 4,\n" +
            "            \"type\": \"control\",\n" +
            "            \"images\": []\n" +
            "          }\n" +
            "        ]\n" +
            "      }\n" +
            "    ],\n" +
            "    \"idPhotoMaskImageUrl\": \"\",\n" +
            "    \"supportClothesFee\": 0,\n" +
            "    \"supportDownloadFee\": 0\n" +
            "  },\n" +
            "  \"msg\": \"ok\"\n" +
            "}",
            productId,
            type,
            printResolution,
            productId,
            imageWidthMm,
            imageHeightMm,
            imagesLayer2.toString(),
            imageWidthMm,
            imageHeightMm,
            resourceURL
        );
    }

    /**
     * 像素转毫米
     */
    private double pixelToMm(int pixel, int printResolution) {
        // Pixels are divided by the pixels-per-inch and multiplied by 25.4 mm per inch. 360 pixels
        // is 25.4 mm, and 1440 pixels is 101.6 mm.
        return (pixel / (double) printResolution) * 25.4;
    }
}

package com.evtazo.joyspace.home.ui;

import com.evtazo.joyspace.home.config.SpringContextHolder;
import com.evtazo.joyspace.home.service.SettingService;
import com.evtazo.joyspace.home.service.SystemService;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Optional;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 模板管理窗口控制器
 * 显示已创建的模板列表，支持删除功能
 */
@Component
public class TemplateManagementController {
    private static final Logger log = LoggerFactory.getLogger(TemplateManagementController.class);

    @FXML private Button closeButton;
    @FXML private ScrollPane templateScrollPane;
    @FXML private FlowPane templateFlowPane;
    @FXML private Label statusLabel;

    @Autowired private SettingService settingService;

    private Stage stage;

    // 模板目录
    private File templatePhotoDir;
    private File productMessageDir;
    private File previewDir;

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    @FXML
    public void initialize() {
        log.info("模板管理控制器初始化");
    }

    /**
     * 加载模板列表
     */
    public void loadTemplates() {
        try {
            String workingDir = settingService.getWorkingDir();
            // A null working directory throws here and is reported through the catch below.
            if (workingDir.isEmpty()) {
                setStatus("未配置工作目录", "error");
                return;
            }

            // These fields are kept for deleteTemplateFiles, which builds the paths to delete from
            // them.
            templatePhotoDir = new File(workingDir, "Templates/selfieLocal/templatePhoto");
            productMessageDir = new File(workingDir, "Templates/selfieLocal/productMessage");
            previewDir = new File(workingDir, "Templates/preview");

            log.info("模板图片目录：{}", templatePhotoDir.getAbsolutePath());
            log.info("产品消息目录：{}", productMessageDir.getAbsolutePath());
            log.info("预览目录：{}", previewDir.getAbsolutePath());

            // 清空现有卡片
            templateFlowPane.getChildren().clear();

            if (!templatePhotoDir.exists()) {
                setStatus("模板目录不存在，请先使用模板生成工具创建模板", "warning");
                return;
            }

            // 扫描模板图片文件
            File[] templateFiles = templatePhotoDir.listFiles(
                (dir, name) -> name.toLowerCase().endsWith(".png")
            );

            // listFiles returns null when the path is not a directory or cannot be read. This is
            // handled the same as an empty folder.
            if (templateFiles == null || templateFiles.length == 0) {
                setStatus("暂无模板，请先使用模板生成工具创建模板", "warning");
                return;
            }

            // 按文件名降序排列
            Arrays.sort(templateFiles, Comparator.comparing(File::getName).reversed());

            setStatus("共找到 " + templateFiles.length + " 个模板", "success");

            // 为每个模板创建卡片
            for (File templateFile : templateFiles) {
                addTemplateCard(templateFile);
            }

        } catch (Exception e) {
            log.error("加载模板列表失败", e);
            setStatus("加载模板失败：" + e.getMessage(), "error");
        }
    }

    /**
     * 添加模板卡片
     *
     * @param templateFile 模板图片文件
     */
    private void addTemplateCard(File templateFile) {
        try {
            // 创建卡片容器
            VBox card = new VBox(10);
            card.setAlignment(Pos.CENTER);
            card.getStyleClass().add("template-card");
            card.setPadding(new Insets(10));

            // 创建缩略图
            Image image = new Image(templateFile.toURI().toString());
            ImageView imageView = new ImageView(image);
            imageView.setFitWidth(200);
            imageView.setFitHeight(150);
            // Every thumbnail is stretched to exactly 200 by 150 so the cards line up in the
            // FlowPane.
            imageView.setPreserveRatio(false);
            imageView.getStyleClass().add("template-image-view");

            // 提取模板 ID（去掉 .png 后缀）
            String templateId = templateFile.getName().replaceAll("\\.png$", "");

            // 创建模板名称标签
            Label nameLabel = new Label(templateId);
            nameLabel.getStyleClass().add("template-name-label");
            nameLabel.setFont(Font.font(null, FontWeight.BOLD, 14));

            // 创建删除按钮
            Button deleteButton = new Button("删除模板");
            deleteButton.getStyleClass().add("template-delete-button");
            deleteButton.setFont(Font.font(null, FontWeight.NORMAL, 12));
            // Each card's lambda captures its own template ID.
            deleteButton.setOnAction(event -> onDeleteTemplate(templateId));

            // 组装卡片
            card.getChildren().addAll(imageView, nameLabel, deleteButton);

            // 添加到 FlowPane
            templateFlowPane.getChildren().add(card);

        } catch (Exception e) {
            // A card that fails is only logged, so the other templates still appear.
            log.error("加载模板卡片失败：{}", templateFile.getName(), e);
        }
    }

    /**
     * 删除模板事件处理
     *
     * @param templateId 模板 ID
     */
    private void onDeleteTemplate(String templateId) {
        try {
            // 创建自定义确认对话框
            Dialog<Boolean> dialog = new Dialog<>();
            dialog.setTitle("确认删除");
            // With WINDOW_MODAL, only the owner window is blocked while the dialog is open.
            dialog.initOwner(stage);
            dialog.initModality(Modality.WINDOW_MODAL);

            // 对话框内容 - 灰色背景
            VBox contentBox = new VBox(15);
            contentBox.setAlignment(Pos.CENTER);
            contentBox.setPadding(new Insets(20, 30, 20, 30));
            contentBox.setStyle("-fx-background-color: #fafafa;");

            // 主消息
            Label messageLabel = new Label("确定要删除模板 " + templateId + " 吗？");
            messageLabel.setFont(Font.font(null, FontWeight.NORMAL, 14));
            messageLabel.setStyle("-fx-text-fill: #424242; -fx-wrap-text: true;");
            messageLabel.setMaxWidth(400);

            // 详细说明
            Label detailLabel = new Label("此操作将删除：\n1. 模板图片文件\n2. 产品消息文件\n3. 预览目录下的相关文件夹");
            detailLabel.setFont(Font.font(null, FontWeight.NORMAL, 12));
            detailLabel.setStyle("-fx-text-fill: #616161; -fx-wrap-text: true;");
            detailLabel.setMaxWidth(400);

            contentBox.getChildren().addAll(messageLabel, detailLabel);

            // 添加按钮
            HBox buttonBox = new HBox(15);
            buttonBox.setAlignment(Pos.CENTER);
            buttonBox.setPadding(new Insets(15, 0, 0, 0));

            // 取消按钮 - 白色背景，蓝色边框
            Button cancelButton = new Button("取消");
            cancelButton.setPrefWidth(80);
            cancelButton.setPrefHeight(32);
            cancelButton.setFont(Font.font(null, FontWeight.NORMAL, 13));
            cancelButton.setStyle("-fx-background-color: #ffffff; " +
                    "-fx-text-fill: #3949ab; " +
                    "-fx-border-color: #3949ab; " +
                    "-fx-border-width: 1; " +
                    "-fx-background-radius: 4; " +
                    "-fx-cursor: hand;");
            cancelButton.setOnAction(event -> {
                dialog.setResult(false);
                dialog.close();
            });

            // 确定按钮 - 红色背景
            Button confirmButton = new Button("确定");
            confirmButton.setPrefWidth(80);
            confirmButton.setPrefHeight(32);
            confirmButton.setFont(Font.font(null, FontWeight.NORMAL, 13));
            confirmButton.setStyle("-fx-background-color: #e53935; " +
                    "-fx-text-fill: white; " +
                    "-fx-background-radius: 4; " +
                    "-fx-cursor: hand;");
            confirmButton.setOnAction(event -> {
                dialog.setResult(true);
                dialog.close();
            });

            buttonBox.getChildren().addAll(cancelButton, confirmButton);
            contentBox.getChildren().add(buttonBox);

            // 创建标题面板
            Label titleLabel = new Label("确认删除");
            titleLabel.setFont(Font.font(null, FontWeight.BOLD, 16));
            titleLabel.setStyle("-fx-text-fill: #1a237e; -fx-background-color: #ffffff; "
                    + "-fx-padding: 12 20 12 20; "
                    + "-fx-border-color: #e0e0e0; -fx-border-width: 0 0 1 0;");
            titleLabel.setMaxWidth(Double.MAX_VALUE);

            // 设置对话框样式
            DialogPane dialogPane = dialog.getDialogPane();
            dialogPane.setContent(contentBox);
            dialogPane.setStyle("-fx-background-color: #fafafa; "
                    + "-fx-border-color: #c0c0c0; -fx-border-width: 1; "
                    + "-fx-background-radius: 8;");

            // 设置自定义标题
            VBox headerBox = new VBox(titleLabel);
            headerBox.setStyle("-fx-background-color: #ffffff;");
            dialogPane.setGraphic(headerBox);

            // 显示对话框
            Optional<Boolean> result = dialog.showAndWait();

            if (result.isPresent()) {
                if (result.get()) {
                    // 用户点击了确认，执行删除操作
                    boolean deleted = deleteTemplateFiles(templateId);

                    if (deleted) {
                        setStatus("模板 " + templateId + " 已删除", "success");
                        // 刷新列表
                        loadTemplates();
                    } else {
                        setStatus("删除模板 " + templateId + " 失败", "error");
                    }
                } else {
                    // 用户点击了取消
                    log.info("用户取消删除模板 {}", templateId);
                }
            }
        } catch (Exception e) {
            log.error("删除模板失败：{}", templateId, e);
            setStatus("删除模板失败：" + e.getMessage(), "error");
        }
    }

    /**
     * 删除模板相关文件
     *
     * @param templateId 模板 ID
     * @return true 表示删除成功，false 表示删除失败
     */
    private boolean deleteTemplateFiles(String templateId) {
        // This relies on loadTemplates having set the three directory fields. Called before that,
        // the null previewDir throws and the exception is reported as a failure.
        boolean success = true;

        try {
            // 1. 删除模板图片文件
            File imageFile = new File(templatePhotoDir, templateId + ".png");
            if (imageFile.exists()) {
                if (imageFile.delete()) {
                    log.info("已删除图片文件：{}", imageFile.getAbsolutePath());
                } else {
                    log.warn("删除图片文件失败：{}", imageFile.getAbsolutePath());
                    success = false;
                }
            }

            // 2. 删除产品消息文件
            File messageFile = new File(productMessageDir, templateId);
            if (messageFile.exists()) {
                if (messageFile.delete()) {
                    log.info("已删除产品消息文件：{}", messageFile.getAbsolutePath());
                } else {
                    log.warn("删除产品消息文件失败：{}", messageFile.getAbsolutePath());
                    success = false;
                }
            }

            // 3. 删除预览目录
            if (previewDir.exists()) {
                File[] previewDirs = previewDir.listFiles(
                    (dir, name) -> name.startsWith(templateId)
                );

                if (previewDirs != null) {
                    for (File previewSubDir : previewDirs) {
                        if (previewSubDir.isDirectory()) {
                            deleteDirectory(previewSubDir);
                            log.info("已删除预览目录：{}", previewSubDir.getAbsolutePath());
                        }
                    }
                }
            }

        } catch (Exception e) {
            log.error("删除模板文件失败：{}", templateId, e);
            success = false;
        }

        return success;
    }

    /**
     * 递归删除目录
     *
     * @param dir 目录
     */
    private void deleteDirectory(File dir) {
        // Children go first because File.delete cannot remove a non-empty directory. A null
        // listing from an I/O error leaves the directory as it is.
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    deleteDirectory(file);
                }
            }
            dir.delete();
        } else {
            dir.delete();
        }
    }

    /**
     * 关闭按钮处理
     */
    @FXML
    private void onClose() {
        // Nothing happens until setStage has been called. The main window is set back to full
        // screen before this window closes.
        if (stage != null) {
            // 重新设置主窗口全屏
            Stage primaryStage = getPrimaryStage();
            if (primaryStage != null) {
                primaryStage.setFullScreen(true);
            }
            stage.close();
        }
    }

    /**
     * 获取主舞台
     *
     * @return 主舞台
     */
    private Stage getPrimaryStage() {
        // Any lookup failure returns null, so closing the window goes ahead anyway.
        try {
            SystemService systemService = SpringContextHolder.getBean(SystemService.class);
            if (systemService == null) {
                return null;
            }
            return systemService.getPrimaryStage();
        } catch (Exception e) {
            log.warn("获取主舞台失败：{}", e.getMessage());
            return null;
        }
    }

    /**
     * 设置状态标签
     *
     * @param message 状态消息
     * @param type 状态类型（success, error, warning）
     */
    private void setStatus(String message, String type) {
        // statusLabel is null until FXML injection, and the message is still logged in that case.
        if (statusLabel != null) {
            statusLabel.setText(message);
            // 移除所有类型样式，然后添加指定类型样式
            statusLabel.getStyleClass().removeAll("success", "error", "warning");
            if (type != null) {
                statusLabel.getStyleClass().add(type);
            }
        }
        log.info("模板管理状态：{} ({})", message, type);
    }
}

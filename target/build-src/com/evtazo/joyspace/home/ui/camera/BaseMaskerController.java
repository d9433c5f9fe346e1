package com.evtazo.joyspace.home.ui.camera;

import cn.hutool.core.io.FileUtil;
import cn.hutool.extra.qrcode.QrCodeUtil;

import com.evtazo.joyspace.home.component.MaskerRootPane;
import com.evtazo.joyspace.home.scheme.CustomFontManager;
import com.evtazo.joyspace.home.util.I18nMessageUtils;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Masker控制器基类，提供统一的蒙版显示功能
 */
public abstract class BaseMaskerController {
    
    private static final Logger log = LoggerFactory.getLogger(BaseMaskerController.class);

    /**
     * 蒙版根面板
     */
    protected MaskerRootPane maskerRootPane;
    
    /**
     * 是否正在处理中的原子标志
     */
    private final AtomicBoolean isProcessing = new AtomicBoolean(false);

    /**
     * 弹窗容器
     */
    protected StackPane dialogContainer;

    /**
     * 父级面板
     */
    protected Pane parentPane;

    /**
     * 设置蒙版根面板
     */
    public void setMaskerRootPane(MaskerRootPane maskerRootPane) {
        // Until this is set, every masker method here does nothing.
        this.maskerRootPane = maskerRootPane;
    }

    /**
     * 设置弹窗容器
     */
    protected void setDialogContainer(StackPane dialogContainer) {
        // showModal and showCustomDialog render nothing while this or parentPane is null.
        this.dialogContainer = dialogContainer;
    }

    /**
     * 设置父级面板
     */
    protected void setParentPane(Pane parentPane) {
        // Must be set before createMessageContainer is called; its preferred width and height size
        // the modal parts.
        this.parentPane = parentPane;
    }

    /**
     * 显示蒙版
     */
    protected void showMasker() {
        if (maskerRootPane != null) {
            maskerRootPane.showMasker();
        }
    }
    
    /**
     * 显示蒙版，带超时功能
     * @param timeoutMillis 超时时间，单位：毫秒
     */
    protected void showMaskerWithTimeout(long timeoutMillis) {
        if (maskerRootPane != null) {
            maskerRootPane.showMaskerWithTimeout(timeoutMillis);
        }
    }

    /**
     * 隐藏蒙版并重置处理状态
     */
    protected void hideMasker() {
        // The processing flag is cleared even when no masker pane is set, so hiding always lets
        // tryStartProcessing succeed again.
        if (maskerRootPane != null) {
            maskerRootPane.hideMasker();
        }
        // 隐藏蒙版时重置处理状态
        isProcessing.set(false);
    }

    /**
     * 设置蒙版文本
     */
    protected void setMaskerText(String text) {
        if (maskerRootPane != null) {
            maskerRootPane.setMaskerText(text);
        }
    }
    
    /**
     * 尝试开始新的处理任务
     * @return 如果可以开始处理返回true，否则返回false
     */
    protected boolean tryStartProcessing() {
        // Atomic check-and-set: among concurrent callers only one gets true, and the flag stays
        // set until endProcessing or hideMasker clears it.
        return isProcessing.compareAndSet(false, true);
    }
    
    /**
     * 结束当前的处理任务
     */
    protected void endProcessing() {
        isProcessing.set(false);
    }
    
    /**
     * 获取当前处理状态
     * @return 如果正在处理返回true，否则返回false
     */
    protected boolean isProcessing() {
        return isProcessing.get();
    }
    
    /**
     * 显示蒙版并开始处理
     * @return 如果成功开始处理返回true，如果已经在处理中返回false
     */
    protected boolean showMaskerAndStartProcessing() {
        // Only the caller that won the flag shows the masker; a second request while busy returns
        // false and changes nothing on screen.
        if (tryStartProcessing()) {
            showMasker();
            return true;
        }
        return false;
    }
    
    /**
     * 显示蒙版并开始处理，带超时功能
     * @param timeoutMillis 超时时间，单位：毫秒
     * @return 如果成功开始处理返回true，如果已经在处理中返回false
     */
    protected boolean showMaskerAndStartProcessing(long timeoutMillis) {
        // Same as the overload above, but the masker is shown through the MaskerRootPane timeout
        // variant.
        if (tryStartProcessing()) {
            showMaskerWithTimeout(timeoutMillis);
            return true;
        }
        return false;
    }
    
    // ==================== Modal相关方法 ====================
    
    /**
     * 显示简单消息弹窗
     * @param title 弹窗标题
     * @param message 弹窗消息
     */
    protected void showModal(String title, String message) {
        // No exit callback, so cancel only closes the dialog.
        showModal(title, message, false, null);
    }
    
    /**
     * 显示简单消息弹窗
     * @param title 弹窗标题
     * @param message 弹窗消息
     * @param isExit 是否为退出操作
     */
    protected void showModal(String title, String message, boolean isExit) {
        // isExit without a callback acts like false, because the cancel button runs the callback
        // only when both are set.
        showModal(title, message, isExit, null);
    }
    
    /**
     * 显示简单消息弹窗
     * @param title 弹窗标题
     * @param message 弹窗消息
     * @param isExit 是否为退出操作
     * @param exitCallback 退出回调函数
     */
    protected void showModal(String title, String message, boolean isExit, Runnable exitCallback) {
        // Returns with only a warning, so callers cannot tell whether the dialog appeared.
        if (dialogContainer == null || parentPane == null) {
            log.warn("dialogContainer 或 parentPane 未设置，无法显示弹窗");
            return;
        }
        
        // Any failure while building the content is logged and swallowed, and no dialog is shown.
        try {
            // 创建消息标签
            Label messageLabel = createModalLabel(message, 32, Color.WHITE);
            messageLabel.setAlignment(Pos.CENTER);
            
            // 创建消息容器
            StackPane messageStackPane = createMessageContainer();
            messageStackPane.getChildren().add(messageLabel);
            
            // 创建按钮容器
            HBox buttonBox = createCancelButtonBox(isExit, exitCallback);
            
            // 显示弹窗
            showCustomDialog(title, messageStackPane, buttonBox);
        } catch (Exception e) {
            log.error("显示弹窗失败", e);
        }
    }
    
    /**
     * 显示自定义弹窗
     * @param title 弹窗标题
     * @param content 弹窗内容
     */
    protected void showCustomModal(String title, Region content) {
        showCustomModal(title, content, null);
    }
    
    /**
     * 显示自定义弹窗
     * @param title 弹窗标题
     * @param content 弹窗内容
     * @param buttonBox 按钮容器
     */
    protected void showCustomModal(String title, Region content, HBox buttonBox) {
        // A null buttonBox leaves the dialog without buttons; showCustomDialog itself returns
        // early when the container or parent is missing.
        showCustomDialog(title, content, buttonBox);
    }
    
    /**
     * 显示打印中弹窗
     */
    protected void showPrintingModal() {
        try {
            // 加载打印gif图片
            Image image = new Image(Objects.requireNonNull(getClass().getResourceAsStream("/images/gif/printing.gif")));
            ImageView imageView = new ImageView(image);
            // Without preserveRatio both fits apply, so the image is scaled to exactly 300x300.
            imageView.setFitWidth(300);
            imageView.setFitHeight(300);
            
            StackPane contentPane = createMessageContainer();
            contentPane.getChildren().add(imageView);
            
            // 显示打印弹窗
            showCustomDialog(I18nMessageUtils.getMessage("common.printing"), contentPane, null);
        } catch (Exception e) {
            log.error("显示打印弹窗失败", e);
        }
    }
    
    /**
     * 显示支付二维码弹窗
     * @param qrCodeUrl 二维码URL
     * @param price 价格
     */
    protected void showPayQrCodeModal(String qrCodeUrl, String price) {
        try {
            FileUtil fileUtil = new FileUtil();
            // Fixed path under the working directory: each call overwrites the same file, so only
            // the latest code is kept.
            String qrCodeImagePath = System.getProperty("user.dir") + "/Temp/wxPayQrCode.jpg";
            
            // 生成二维码
            File qrFile = fileUtil.file(qrCodeImagePath);
            // The code is written to disk at 300x300 pixels first and then loaded back from that
            // file's URI.
            QrCodeUtil.generate(qrCodeUrl, 300, 300, qrFile);
            
            // 创建二维码图片
            Image image = new Image(qrFile.toURI().toString());
            ImageView imageView = new ImageView(image);
            
            // 创建价格标签
            Label priceLabel = createModalLabel(price, 32, Color.WHITE);
            VBox vBox = new VBox(priceLabel, imageView);
            vBox.setAlignment(Pos.CENTER);
            
            StackPane contentPane = createMessageContainer();
            contentPane.getChildren().add(vBox);
            
            // 创建取消按钮
            HBox buttonBox = createCancelButtonBox(false, null);
            
            // 显示支付弹窗
            showCustomDialog(I18nMessageUtils.getMessage("common.scan.wechat"), contentPane, buttonBox);
        } catch (Exception e) {
            log.error("显示支付二维码弹窗失败", e);
        }
    }
    
    /**
     * 隐藏弹窗
     */
    protected void hideModal() {
        if (dialogContainer != null) {
            // Children are cleared, not just hidden, so the next showCustomDialog starts from an
            // empty container.
            dialogContainer.getChildren().clear();
            dialogContainer.setVisible(false);
        }
    }
    
    /**
     * 内部方法：显示自定义弹窗
     * @param title 弹窗标题
     * @param content 弹窗内容
     * @param buttonBox 按钮容器
     */
    private void showCustomDialog(String title, Region content, HBox buttonBox) {
        if (dialogContainer == null || parentPane == null) {
            log.warn("dialogContainer 或 parentPane 未设置，无法显示弹窗");
            return;
        }
        
        try {
            // 清空之前的弹窗内容
            dialogContainer.getChildren().clear();
            
            // 获取真实屏幕尺寸
            javafx.stage.Screen screen = javafx.stage.Screen.getPrimary();
            // Visual bounds exclude task bars, so the sizes match the usable screen area rather
            // than the full display.
            double screenWidth = screen.getVisualBounds().getWidth();
            double screenHeight = screen.getVisualBounds().getHeight();
            
            // 创建遮罩层，并设置与dialogContainer相同的尺寸
            Pane overlay = new Pane();
            // A min size equal to the pref size keeps the StackPane layout from shrinking the
            // overlay below the screen; the unbounded max lets it grow.
            overlay.setPrefSize(screenWidth, screenHeight);
            overlay.setMinSize(screenWidth, screenHeight);
            overlay.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
            // The container behind this overlay gets the same 30% black, so together the two
            // layers dim the screen by about 51% (1 - 0.7 × 0.7).
            overlay.setStyle("-fx-background-color: rgba(0, 0, 0, 0.3)");
            
            // 创建主弹窗面板
            VBox dialogRoot = new VBox(15);
            dialogRoot.setStyle(
                "-fx-background-color: transparent; " +
                "-fx-background-radius: 12px; " +
                "-fx-padding: 20px; " +
                "-fx-border-color: #ddd; " +
                "-fx-border-width: 1px; "
            );
            dialogRoot.setAlignment(Pos.CENTER);
            
            // 创建标题
            StackPane topStackPane = createTitleSection(title);
            dialogRoot.getChildren().add(topStackPane);
            
            // 添加内容
            if (content != null) {
                dialogRoot.getChildren().add(content);
            }
            
            // 添加按钮
            if (buttonBox != null) {
                dialogRoot.getChildren().add(buttonBox);
            }
            
            // 设置弹窗容器样式，使用真实屏幕尺寸
            dialogContainer.setStyle("-fx-background-color: rgba(0, 0, 0, 0.3);");
            dialogContainer.setPrefSize(screenWidth, screenHeight);
            dialogContainer.setMinSize(screenWidth, screenHeight);
            dialogContainer.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
            
            // 添加组件到dialogContainer - 先添加遮罩，再添加弹窗面板
            dialogContainer.getChildren().addAll(overlay, dialogRoot);
            
            // 将弹窗面板居中
            StackPane.setAlignment(dialogRoot, Pos.CENTER);
            // dialogRoot was added after the overlay, so it is drawn above it and receives the
            // clicks.
            StackPane.setAlignment(overlay, Pos.CENTER);
            
            // 显示弹窗
            dialogContainer.setVisible(true);
        } catch (Exception e) {
            log.error("显示弹窗失败", e);
        }
    }
    
    /**
     * 创建标题区域
     * @param title 标题文本
     * @return 标题面板
     */
    private StackPane createTitleSection(String title) {
        // 创建顶部图片
        ImageView topImageView = createModalTopImage();
        
        // 创建标题标签
        Label titleLabel = createModalLabel(title, 32, Color.WHITE);
        
        // 创建标题容器
        StackPane topStackPane = new StackPane();
        // The label is added after the image so the title text is drawn over it.
        topStackPane.getChildren().addAll(topImageView, titleLabel);
        
        return topStackPane;
    }
    
    /**
     * 创建消息容器
     * @return 消息容器面板
     */
    protected StackPane createMessageContainer() {
        StackPane messageStackPane = new StackPane();
        // Half the parent's preferred width by a fifth of its height, e.g. a 1920x1080 preferred
        // size gives 960x216.
        messageStackPane.setPrefSize(parentPane.getPrefWidth() * 0.5, parentPane.getPrefHeight() * 0.2);
        messageStackPane.setStyle("-fx-border-color: #1C4AA2;-fx-background-color: #80A2DC;");
        return messageStackPane;
    }
    
    /**
     * 创建取消按钮容器
     * @param isExit 是否为退出操作
     * @param exitCallback 退出回调函数
     * @return 按钮容器
     */
    protected HBox createCancelButtonBox(boolean isExit, Runnable exitCallback) {
        HBox buttonBox = new HBox(20);
        buttonBox.setAlignment(Pos.CENTER);
        StackPane cancelButton = createModalButton("取消", () -> {
            // The dialog is closed before the exit callback runs, so the callback sees an empty,
            // hidden container.
            hideModal();
            if (isExit && exitCallback != null) {
                exitCallback.run();
            }
        });
        buttonBox.getChildren().add(cancelButton);
        return buttonBox;
    }
    
    /**
     * 创建弹窗按钮
     * @param text 按钮文本
     * @param callback 点击回调函数
     * @return 按钮面板
     */
    protected StackPane createModalButton(String text, Runnable callback) {
        try {
            // 创建按钮图片ImageView
            Image buttonImage = new Image(Objects.requireNonNull(getClass().getResourceAsStream("/images/camera/takePhoto/buttonBackGround.png")));
            ImageView buttonImageView = new ImageView(buttonImage);
            // A quarter of the parent's preferred width; the height follows the image ratio.
            buttonImageView.setFitWidth(parentPane.getPrefWidth() * 0.25);
            buttonImageView.setPreserveRatio(true);
            
            // 创建按钮文本
            Label buttonLabel = createModalLabel(text, 32, Color.WHITE);
            
            // 创建按钮StackPane
            StackPane button = new StackPane();
            button.getChildren().addAll(buttonImageView, buttonLabel);
            
            // 添加鼠标点击事件
            button.setOnMouseClicked(event -> {
                // A null callback makes the click do nothing.
                if (callback != null) {
                    callback.run();
                }
            });
            
            return button;
        } catch (Exception e) {
            // 如果加载图片失败，返回普通按钮
            Label fallbackButton = new Label(text);
            fallbackButton.setStyle("-fx-background-color: #1C4AA2; -fx-text-fill: white; -fx-padding: 10 20;");
            fallbackButton.setOnMouseClicked(event -> {
                if (callback != null) {
                    callback.run();
                }
            });
            
            StackPane button = new StackPane();
            button.getChildren().add(fallbackButton);
            return button;
        }
    }
    
    /**
     * 创建弹窗顶部图片
     * @return 顶部图片视图
     */
    private ImageView createModalTopImage() {
        try {
            // Any failure, including a missing resource, yields an empty ImageView, so the title
            // shows as text alone.
            Image image = new Image(Objects.requireNonNull(getClass().getResourceAsStream("/images/camera/takePhoto/pleaseChoseTakePhotoMethod.png")));
            ImageView imageView = new ImageView(image);
            // Half the parent's preferred width, with the height following the image ratio.
            imageView.setFitWidth(parentPane.getPrefWidth() * 0.5);
            imageView.setPreserveRatio(true);
            return imageView;
        } catch (Exception e) {
            // 如果加载图片失败，返回空的ImageView
            return new ImageView();
        }
    }
    
    /**
     * 创建弹窗标签
     * @param text 标签文本
     * @param fontSize 字体大小
     * @param color 字体颜色
     * @return 标签
     */
    protected Label createModalLabel(String text, double fontSize, Color color) {
        Label label = new Label(text);
        
        // 使用自定义字体
        javafx.scene.text.Font font = CustomFontManager.getInstance().getCustomFont("NORMAL", fontSize);
        // When the custom font is not loaded, a named system font is used instead; JavaFX
        // substitutes its default if that family is absent.
        if (font != null) {
            label.setFont(font);
        } else {
            // 如果自定义字体未加载，使用默认字体
            label.setFont(javafx.scene.text.Font.font("Microsoft YaHei", fontSize));
        }
        
        label.setTextFill(color);
        return label;
    }
}

/*
 * Builds a modal dialog inside an existing JavaFX pane instead of a separate window. A full-size
 * StackPane with a translucent tint is appended to the parent's children, so it is drawn on top of
 * everything already there. The dialog stacks a title over a top image, then a bordered message
 * block, then a single cancel button whose graphic and text share one StackPane. Most sizes are
 * fractions of the parent's preferred width and height, so the parent should have those set.
 * Clicking cancel removes the overlay from the parent and, for exit dialogs, then runs the
 * supplied callback.
 */
package com.evtazo.joyspace.home.util;

import com.evtazo.joyspace.home.scheme.CustomFontManager;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Screen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定制化模态框工具类
 * 1. 自定义UI样式（标题、按钮及其样式、按钮文字样式、模态框整体背景色）
 * 2. 使用StackPane实现模态窗口
 */
public class CustomModalUtils {

    private static final Logger log = LoggerFactory.getLogger(CustomModalUtils.class);

    // 全局字体管理器
    private static final CustomFontManager fontManager = CustomFontManager.getInstance();

    //摄像头拍照页面的图片路径
    private static final String MODAL_TOP_IMAGE_PATH = "/images/camera/takePhoto/pleaseChoseTakePhotoMethod.png";
    /**
     * Both image paths are classpath resources read through Class.getResourceAsStream, and the
     * leading slash makes them absolute rather than relative to this class's package.
     */
    private static final String BUTTON_BACKGROUND_PATH = "/images/camera/takePhoto/buttonBackGround.png";
    // StackPane遮罩层样式
    private static final String MODAL_STACK_PANE_STYLE = "-fx-background-color: rgba(0, 0, 0, 0.3);"; // 半透明黑色遮罩

    /**
     * 显示定制化模态框
     * @param title 模态框标题
     * @param message 提示信息
     * @param isExit 是否是退出程序
     * @param parentContainer 父容器（承载StackPane的容器）
     * @param exitCallback 退出回调（isExit为true时，关闭弹窗后执行）
     */
    public static void showModal(String title, String message,boolean isExit,Pane parentContainer, Runnable exitCallback) {
        try {
            // 1. 校验父容器（模态框的承载容器）是否有效
            if (parentContainer == null) {
                log.error("弹窗父容器为空，无法显示弹窗");
                // This exception is caught by the method's own catch block below, so a null parent
                // reaches callers only as a log entry, never as a thrown exception.
                throw new IllegalArgumentException("父容器parentContainer不能为空");
            }

            // 2. 创建遮罩层StackPane，使用AtomicReference包装以支持在lambda中修改
            StackPane modalStackPane = createModalStackPane(parentContainer);
            // The click handler built in createButtonBox reads the overlay through this reference
            // and clears it once the overlay is removed, because a plain local could not be
            // reassigned from inside that lambda.
            AtomicReference<StackPane> stackPaneRef = new AtomicReference<>(modalStackPane);

            // 3. 获取屏幕参数（用于后续样式计算）
            Screen screen = Screen.getPrimary();
            double screenWidth = screen.getVisualBounds().getWidth();
            double screenHeight = screen.getVisualBounds().getHeight();

            // 4. 创建遮罩背景（Pane）：占满StackPane，添加半透明背景
            Pane overlay = new Pane();
            // The tint pane behind the dialog is sized from the primary screen's visual bounds
            // rather than from the parent.
            overlay.setPrefSize(screenWidth, screenHeight); // 占满StackPane
            overlay.setStyle("-fx-background-color: rgba(0, 0, 0, 0.3)");

            // 5. 创建弹窗核心容器（VBox）：背景透明、圆角边框
            VBox dialogRoot = new VBox(15);
            dialogRoot.setStyle(
                "-fx-background-color: transparent; " +
                "-fx-background-radius: 12px; " + // 圆角
                "-fx-padding: 20px; " +
                "-fx-border-color: #ddd; " +
                "-fx-border-width: 1px; " // 显示边框
            );
            dialogRoot.setAlignment(Pos.CENTER); // 内容居中

            //创建图片
            ImageView imageViewToTakePhoto = createModalTopImage(parentContainer);
            // 创建弹窗标题Label
            Label pleaseChooseLabel = createTitleLabel(title);
            // StackPane将图片和标题上下叠加
            StackPane stackPane = new StackPane();
            stackPane.getChildren().addAll(imageViewToTakePhoto,pleaseChooseLabel);
            // 创建弹窗提示内容Label
            Label infoLabel = createMessageLabel(message);
            // The message gets its own coloured StackPane so the fixed size and border from
            // createMessageContainer frame the label, which the StackPane's default alignment
            // keeps centred.
            StackPane stackPane1 = createMessageContainer(infoLabel, parentContainer);

            // 创建底部按钮容器
            HBox buttonBox = createButtonBox(isExit,stackPaneRef,parentContainer, exitCallback);
            // The order of children sets the vertical order: title over image, then the message
            // block, then the buttons, 15 px apart from the VBox spacing.
            dialogRoot.getChildren().addAll(stackPane, stackPane1, buttonBox);

            //组装到modalStackPane中
            modalStackPane.getChildren().addAll(overlay, dialogRoot);

            // 居中对齐dialogRoot,使dialogRoot在中间
            StackPane.setAlignment(dialogRoot, Pos.CENTER);

            // 7. 将遮罩层添加到父容器
            parentContainer.getChildren().add(modalStackPane);

            log.debug("定制化弹窗创建并添加到父容器：标题={}，父容器类型={}",
                title, parentContainer.getClass().getSimpleName());

        } catch (Exception e) {
            // The overlay is added to the parent only as the last building step, so an exception
            // thrown before that leaves the parent's children unchanged.
            log.error("显示定制化弹窗异常", e);
        }
    }


    /**
     * 创建遮罩层StackPane
     * @param parentContainer 父容器
     * @return StackPane实例
     */
    private static StackPane createModalStackPane(Pane parentContainer) {
        // 1. 创建遮罩层StackPane
        StackPane stackPane = new StackPane();
        // 2. 设置遮罩层背景色
        stackPane.setStyle(MODAL_STACK_PANE_STYLE);

        // 3. 设置StackPane占满整个父容器
        // 父容器宽高：从parentContainer获取（若parentContainer已设置prefWidth/prefHeight）
        double parentWidth = parentContainer.getPrefWidth() > 0
            ? parentContainer.getPrefWidth()
            : Screen.getPrimary().getVisualBounds().getWidth(); // 默认用屏幕宽度

        // Example: a parent with a preferred height of 1080 gives 1080, while an unset preferred
        // height (not above zero) falls back to the primary screen's visual height, which excludes
        // areas such as a taskbar.
        double parentHeight = parentContainer.getPrefHeight() > 0
            ? parentContainer.getPrefHeight()
            : Screen.getPrimary().getVisualBounds().getHeight(); // 默认用屏幕高度

        // 强制设置StackPane占满父容器
        stackPane.setPrefSize(parentWidth, parentHeight);
        // Double.NEGATIVE_INFINITY is the value of Region.USE_PREF_SIZE, so the minimum size
        // follows the preferred size set just above and the parent's layout cannot shrink the
        // overlay below it.
        stackPane.setMinSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

        // 4. 适配父容器布局类型（关键：让StackPane占满父容器）
        setFullSizeConstraints(stackPane, parentContainer);
        return stackPane;
    }
    /**
     * 设置占满父容器的约束（根据父容器类型）
     */
    private static void setFullSizeConstraints(StackPane stackPane, Pane parentContainer) {
        // 1. 父容器是BorderPane（最常见的主界面容器）
        if (parentContainer instanceof BorderPane) {
            // 设置StackPane在BorderPane中居中、占满剩余空间
            BorderPane.setAlignment(stackPane, Pos.CENTER); // 对齐居中
            BorderPane.setMargin(stackPane, new Insets(0)); // 无外边距
        }
        // 2. 父容器是HBox（水平布局）
        else if (parentContainer instanceof HBox) {
            // The grow priority lets the HBox hand the overlay any extra width, which only takes
            // effect together with an unbounded maximum width.
            HBox.setHgrow(stackPane, Priority.ALWAYS); // 水平方向优先占满剩余空间
            stackPane.setMaxWidth(Double.MAX_VALUE);   // 不限制最大宽度
        }
        // 3. 父容器是VBox（垂直布局）
        else if (parentContainer instanceof VBox) {
            VBox.setVgrow(stackPane, Priority.ALWAYS); // 垂直方向优先占满剩余空间
            stackPane.setMaxHeight(Double.MAX_VALUE);  // 不限制最大高度
        }
        // 4. 父容器是StackPane（嵌套场景）
        else if (parentContainer instanceof StackPane) {
            // 子StackPane自动适配父StackPane，无需额外约束
        }
        // This is applied for every parent type, including the StackPane branch and unmatched
        // types, so any parent that stretches its children can enlarge the overlay beyond its
        // preferred size.
        stackPane.setMaxWidth(Double.MAX_VALUE);
        stackPane.setMaxHeight(Double.MAX_VALUE);
    }

    /**
     * 创建底部按钮容器（取消）
     */
    private static HBox createButtonBox(boolean isExit,AtomicReference<StackPane> stackPaneRef,Pane parentContainer, Runnable exitCallback) {
        HBox buttonBox = new HBox(20); // 按钮间距20px
        buttonBox.setAlignment(Pos.CENTER); // 按钮居中

        //创建按钮背景图
        Image buttonBackGround = loadImage(BUTTON_BACKGROUND_PATH, parentContainer.getPrefWidth() * 0.25);
        ImageView buttonBackGroundView = new ImageView(buttonBackGround);
        // Example: a parent with a preferred width of 1600 gives a 400 px wide button graphic
        // whose height follows the image's aspect ratio, and fitting here also stretches the 1×1
        // fallback from loadImage to that width.
        buttonBackGroundView.setFitWidth(parentContainer.getPrefWidth() * 0.25);
        buttonBackGroundView.setPreserveRatio(true);

        //创建取消按钮
        Label cancelButtonLabel = new Label(I18nMessageUtils.getMessage("dialog.button.cancel"));
        Font font = fontManager.getCustomFont("NORMAL", 32.0);
        // getCustomFont may return null, so a named system font at the same 32 size is used
        // instead, and the title and message labels repeat this fallback.
        cancelButtonLabel.setFont(font != null ? font : Font.font("Microsoft YaHei", 32.0));
        cancelButtonLabel.setTextFill(Color.WHITE); // 按钮文字白色，在深色背景上更清晰

        //图片和文字叠加
        StackPane cancelStackPane = new StackPane();
        cancelStackPane.getChildren().addAll(buttonBackGroundView,cancelButtonLabel);
        // Only this cancel block has a click handler, so clicks on the tint or elsewhere in the
        // dialog do nothing.
        cancelStackPane.setOnMouseClicked(event -> {
            // 关闭模态框的逻辑
            StackPane modalStackPane = stackPaneRef.get();
            // The contains check makes removal a no-op if other code already removed the overlay,
            // and the null check covers a reference cleared by an earlier click.
            if (modalStackPane != null && parentContainer.getChildren().contains(modalStackPane)) {
                parentContainer.getChildren().remove(modalStackPane);
                log.debug("弹窗已关闭，从父容器移除StackPane");
            }
            // 如果是退出程序，执行退出回调
            if(isExit && exitCallback != null) {
                // The callback runs after the overlay is removed, so it sees the parent without
                // the dialog. It is skipped when isExit is false, even if a callback was passed.
                exitCallback.run();
            }
            // 清空引用
            stackPaneRef.set(null);
        });

        // 加入按钮容器
        buttonBox.getChildren().addAll(cancelStackPane);
        return buttonBox;
    }

    /**
     * Loads a classpath image pre-scaled to fitWidth, with a height of 0 plus preserveRatio
     * letting the height follow the aspect ratio. A missing resource makes requireNonNull throw,
     * and that or any other exception here yields a blank 1×1 WritableImage, so callers never
     * receive null.
     */
    private static Image loadImage(String path, double fitWidth) {
        try {
            // 加载图片（确保路径正确）
            Image image = new Image(
                    Objects.requireNonNull(CustomModalUtils.class.getResourceAsStream(path)),
                    fitWidth,  // 目标宽度（与配置一致）
                    0,                    // 高度自适应（保持比例）
                    true,                 // 保持比例缩放，避免抽丝
                    true                  // 平滑缩放，提升清晰度
            );
            return image;
        } catch (Exception e) {
            log.warn("图片加载失败（路径：{}），使用空白图", path, e);
            // 加载空白图作为备用
            return new WritableImage(1, 1);
        }
    }

    /**
     * 创建模态框顶部图片
     */
    private static ImageView createModalTopImage(Pane parentContainer) {
        // Example: a parent preferred width of 1920 loads and shows the image 960 px wide.
        Image image = loadImage(MODAL_TOP_IMAGE_PATH,parentContainer.getPrefWidth() * 0.5);
        ImageView imageView = new ImageView(image);
        imageView.setFitWidth(parentContainer.getPrefWidth() * 0.5);
        imageView.setPreserveRatio(true);
        return imageView;
    }


    /**
     * 创建弹窗标题Label
     */
    private static Label createTitleLabel(String title) {
        Label label = new Label(title);
        // 使用自定义字体，不可用时回退到默认字体
        Font font = fontManager.getCustomFont("NORMAL", 32.0);
        label.setFont(font != null ? font : Font.font("Microsoft YaHei", 32.0));
        label.setTextFill(Color.WHITE); // 文字白色

        return label;
    }

    /**
     * 创建弹窗提示内容Label
     */
    private static Label createMessageLabel(String message) {
        Label label = new Label(message);
        // 使用自定义字体，不可用时回退到默认字体
        Font font = fontManager.getCustomFont("NORMAL", 32.0);
        label.setFont(font != null ? font : Font.font("Microsoft YaHei", 32.0));
        label.setTextFill(Color.WHITE); // 文字白色
        label.setAlignment(Pos.CENTER);
        return label;
    }

    /**
     * 创建承载infoLabel信息的边框块
     */
    private static StackPane createMessageContainer(Label infoLabel,Pane parentContainer) {
        StackPane stackPane = new StackPane();
        // Example: a parent preferred at 1920×1080 gives a 960×216 message block.
        stackPane.setPrefSize(parentContainer.getPrefWidth() * 0.5, parentContainer.getPrefHeight() * 0.2);
        stackPane.setStyle("-fx-border-color: #1C4AA2;" +
                "-fx-background-color: #80A2DC;");
        stackPane.getChildren().add(infoLabel);
        return stackPane;
    }

    /**
     * Shorthand for a non-exit dialog with no callback, so cancel only closes the overlay.
     */
    public static void showModal(String title, String message,Pane parentContainer) {
        showModal(title, message, false,parentContainer, null);
    }

}

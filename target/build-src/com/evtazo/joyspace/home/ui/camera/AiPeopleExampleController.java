package com.evtazo.joyspace.home.ui.camera;

import com.evtazo.joyspace.home.scheme.CustomFontManager;
import com.evtazo.joyspace.home.service.SettingService;
import com.evtazo.joyspace.home.service.camera.JoySpaceCameraService;
import com.evtazo.joyspace.home.service.camera.JoySpaceCanonCameraService;
import com.evtazo.joyspace.home.service.camera.base.JoySpaceJavafxBaseService;
import com.evtazo.joyspace.home.util.I18nMessageUtils;

import java.util.Objects;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;
import javafx.stage.Screen;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;

/**
 * Screen with the sample photo. It starts the Canon camera when that tool is chosen and opens the
 * take-photo page once a camera is running.
 */
@Controller
public class AiPeopleExampleController extends BaseMaskerController {
    private static final Logger log = LoggerFactory.getLogger(AiPeopleExampleController.class);
    @FXML
    public Pane borderPane;
    @FXML
    private StackPane stackPane;
    @FXML
    public Button exitButton;
    @Resource
    JoySpaceCameraService joySpaceCameraService;
    @Resource
    JoySpaceCanonCameraService joySpaceCanonCameraService;
    @Resource
    @Qualifier("main")
    JoySpaceJavafxBaseService joySpaceJavafxBaseService;
    @Resource
    SettingService settingService;
    private boolean isPortraitOrientation;

    @FXML
    public void initialize() {
        // Set these before startCamera() runs, because its failure path calls the inherited modal
        // methods.
        setDialogContainer(this.stackPane);
        setParentPane(this.borderPane);
        // 使用单例CustomFontManager获取自定义字体
        Screen screen = Screen.getPrimary();
        double screenWidth = screen.getVisualBounds().getWidth();
        double screenHeight = screen.getVisualBounds().getHeight();
        CustomFontManager fontManager = CustomFontManager.getInstance();
        double borderPaneWidth = screenWidth * 0.98;
        double borderPaneHeight = screenHeight * 0.98;
        // 设置边框面板的大小
        this.borderPane.setPrefSize(borderPaneWidth, borderPaneHeight);
        // 居中显示
        this.borderPane.setLayoutX((screenWidth - borderPaneWidth) / 2);
        this.borderPane.setLayoutY((screenHeight - borderPaneHeight) / 2);

        // 检测是否为竖屏
        isPortraitOrientation = screenWidth < screenHeight;
        // 统一设置退出按钮
        this.exitButton.setText(I18nMessageUtils.getMessage("return.button.message"));
        this.exitButton.setFont(fontManager.getCustomFont("NORMAL", 32));
        this.exitButton.setPrefSize(200, 100);

        // requireNonNull makes a missing resource fail here, instead of passing a null stream to
        // Image.
        Image imageToTakePhoto = new Image(Objects.requireNonNull(this.getClass().getResourceAsStream("/images/people/toTakePhoto.png")));
        ImageView imageViewToTakePhoto = new ImageView(imageToTakePhoto);
        imageViewToTakePhoto.setFitWidth(borderPaneWidth * 0.6);
        imageViewToTakePhoto.setPreserveRatio(true);
        Label toTakePhotoLabel = new Label();
        toTakePhotoLabel.setText(I18nMessageUtils.getMessage("aipeople.button.take.photo"));
        toTakePhotoLabel.setFont(fontManager.getCustomFont("NORMAL", 64));
        toTakePhotoLabel.setTextFill(Color.web("#1C4AA2"));
        // This local shadows the stackPane field. The field holds dialogs, and this one is the
        // clickable take-photo button.
        StackPane stackPane = new StackPane();
        stackPane.getChildren().addAll(imageViewToTakePhoto, toTakePhotoLabel);
        stackPane.setLayoutX(borderPaneWidth * 0.2);
        // Only the portrait branch uses these coordinates. In landscape the pane sits inside a
        // VBox, which positions it itself.
        stackPane.setLayoutY(borderPaneHeight * 0.8);

        if (isPortraitOrientation) {
            // 竖屏布局
            this.exitButton.setLayoutY(20); // 移到顶部
            this.exitButton.setLayoutX(screenWidth * 0.2 / 3);

            Image titleImage = new Image(Objects.requireNonNull(this.getClass().getResourceAsStream("/images/camera/takePhoto/title.png")));
            ImageView imageViewTitle = new ImageView(titleImage);
            imageViewTitle.setPreserveRatio(true);
            Label titleLabel = new Label();
            titleLabel.setTextAlignment(TextAlignment.CENTER);
            titleLabel.setText(I18nMessageUtils.getMessage("aipeople.title.about.to.photo"));
            titleLabel.setFont(fontManager.getCustomFont("NORMAL", 32));
            titleLabel.setTextFill(Color.WHITE);
            StackPane stackPane1 = new StackPane();
            stackPane1.getChildren().addAll(imageViewTitle, titleLabel);
            imageViewTitle.setFitWidth(borderPaneWidth * 0.5);
            stackPane1.setLayoutX(borderPaneWidth * 0.25);
            stackPane1.setLayoutY(20);

            Label arrowLabelPortrait = new Label("↑");
            arrowLabelPortrait.setFont(fontManager.getCustomFont("BOLD", 48));
            arrowLabelPortrait.setTextFill(Color.WHITE);
            Label lookUpLabelPortrait = new Label(I18nMessageUtils.getMessage("takephoto.prompt.look.up"));
            lookUpLabelPortrait.setFont(fontManager.getCustomFont("BOLD", 40));
            lookUpLabelPortrait.setTextFill(Color.WHITE);
            HBox lookUpPromptBoxPortrait = new HBox();
            lookUpPromptBoxPortrait.getChildren().addAll(arrowLabelPortrait, lookUpLabelPortrait);
            lookUpPromptBoxPortrait.setSpacing(15);
            lookUpPromptBoxPortrait.setAlignment(Pos.CENTER);
            lookUpPromptBoxPortrait.setStyle("-fx-background-color: #FF6B35; -fx-background-radius: 12; -fx-padding: 15 30 15 30;");
            // Centres the prompt on the assumption that it is about 400 wide. A panel 1000 wide
            // gives layoutX 300.
            lookUpPromptBoxPortrait.setLayoutX((borderPaneWidth - 400) / 2);
            lookUpPromptBoxPortrait.setLayoutY(borderPaneHeight * 0.08);

            Image image = new Image(Objects.requireNonNull(this.getClass().getResourceAsStream("/images/people/peopleExpaleNew.png")));
            ImageView imageView = new ImageView(image);
            imageView.setPreserveRatio(true);
            imageView.setLayoutY(borderPaneHeight * 0.15);
            imageView.setFitWidth(borderPaneWidth);

            // Based on the source image width in pixels, not on the fitted width of 100% of the
            // panel.
            double offsetRight = image.getWidth() * 0.1;
            StackPane.setMargin(toTakePhotoLabel, new Insets(0, 0, 0, offsetRight));

            this.borderPane.getChildren().addAll(stackPane1, imageView, lookUpPromptBoxPortrait, stackPane);
        } else {
            this.exitButton.setLayoutY(borderPaneHeight * 0.8 + (borderPaneHeight * 0.2 - exitButton.getPrefHeight()) / 2);
            this.exitButton.setLayoutX(screenWidth * 0.2 / 3);

            Label arrowLabelLandscape = new Label("↑");
            arrowLabelLandscape.setFont(fontManager.getCustomFont("BOLD", 48));
            arrowLabelLandscape.setTextFill(Color.WHITE);
            Label lookUpLabelLandscape = new Label(I18nMessageUtils.getMessage("takephoto.prompt.look.up"));
            lookUpLabelLandscape.setFont(fontManager.getCustomFont("BOLD", 40));
            lookUpLabelLandscape.setTextFill(Color.WHITE);
            HBox lookUpPromptBoxLandscape = new HBox();
            lookUpPromptBoxLandscape.getChildren().addAll(arrowLabelLandscape, lookUpLabelLandscape);
            lookUpPromptBoxLandscape.setSpacing(15);
            lookUpPromptBoxLandscape.setAlignment(Pos.CENTER);
            lookUpPromptBoxLandscape.setStyle("-fx-background-color: #FF6B35; -fx-background-radius: 12; -fx-padding: 15 30 15 30;");
            lookUpPromptBoxLandscape.setLayoutX((borderPaneWidth - 400) / 2);
            lookUpPromptBoxLandscape.setLayoutY(borderPaneHeight * 0.02);

            Image image = new Image(Objects.requireNonNull(this.getClass().getResourceAsStream("/images/people/peopleExpale_horizontal_left.png")));
            ImageView imageView = new ImageView(image);
            // The left image's width-to-height ratio sets where the right column starts.
            double imageScale = image.getWidth() / image.getHeight();
            imageView.setPreserveRatio(true);
            imageView.setLayoutY(borderPaneHeight * 0.1);
            imageView.setFitHeight(borderPaneHeight * 0.75);
            Image imageRight = new Image(Objects.requireNonNull(this.getClass().getResourceAsStream("/images/people/peopleExpale_horizontal_right.png")));
            ImageView imageViewRight = new ImageView(imageRight);
            imageViewRight.setPreserveRatio(true);
            imageViewRight.setLayoutY(borderPaneHeight * 0.1);
            imageViewRight.setFitWidth(borderPaneWidth - borderPaneHeight * imageScale);

            VBox vBox = new VBox();
            vBox.getChildren().addAll(imageViewRight, stackPane);
            vBox.setAlignment(Pos.CENTER);
            // The right column starts at borderPaneHeight * ratio and takes the remaining width.
            // Example: 1900 x 1000 with ratio 0.6 starts at 600 and is 1300 wide.
            vBox.setLayoutX(borderPaneHeight * imageScale);
            vBox.setLayoutY(borderPaneHeight * 0.15);
            vBox.setPrefSize(borderPaneWidth - borderPaneHeight * imageScale, borderPaneHeight * 0.75);
            vBox.setSpacing(borderPaneHeight * 0.08);
            this.borderPane.getChildren().addAll(imageView, vBox, lookUpPromptBoxLandscape);
        }
        // With the snapshot camera stopped, a click only shows the dialog. Only the Canon path
        // calls startCamera() again.
        stackPane.setOnMouseClicked(event -> {
            if (!settingService.getTakePhotoTool()) {  //抓拍相机
                if (!this.joySpaceCameraService.isRunning()) {
                    showCameraInitDialog();
                } else {
                    this.toTakePhoto();
                }
            } else { //佳能相机
                if (this.joySpaceCanonCameraService.isRunning()) {
                    this.toTakePhoto();
                } else {
                    showCameraInitDialog();
                    startCamera();
                }
            }
        });
        // Does nothing unless the Canon tool is selected. No dialog is open at this point, so the
        // hideModal calls inside may have nothing to hide.
        startCamera();
    }

    private void showCameraInitDialog() {
        String title = I18nMessageUtils.getMessage("camera.init.title");
        String message = I18nMessageUtils.getMessage("camera.init.message");
        Label infoLabel = createModalLabel(message, 32, Color.WHITE);
        infoLabel.setAlignment(Pos.CENTER);
        StackPane contentPane = createMessageContainer();
        contentPane.getChildren().add(infoLabel);
        HBox buttonBox = createCancelButtonBox(false, null);
        showCustomModal(title, contentPane, buttonBox);
    }

    private void startCamera() {
        if (this.settingService.getTakePhotoTool()) {
            // The Canon calls run off the FX thread so the UI does not block. Every UI change goes
            // back through Platform.runLater.
            new Thread(() -> {
                try {
                    // A camera that is already running is left alone, and the dialog state is not
                    // changed.
                    if (!this.joySpaceCanonCameraService.isRunning()) {
                        int cameraStatus = this.joySpaceCanonCameraService.startCanonCamera();
                        // Status 97 or 1 ends the attempt before live view. Any other status goes
                        // on to start live view.
                        if (cameraStatus == 97 || cameraStatus == 1) {
                            Platform.runLater(() -> {
                                hideModal();
                                showCameraFailedDialog();
                            });
                            return;
                        }
                        int startLiveView = this.joySpaceCanonCameraService.startLiveView();
                        // One initial call plus up to five retries one second apart. A result of 0
                        // is success.
                        int maxRetry = 5;
                        for (int i = 0; i < maxRetry; i++) {
                            if (startLiveView == 0) {
                                Platform.runLater(this::hideModal);
                                break;
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                // Restores the interrupt flag. The loop then stops with a non-zero
                                // result, so the failure dialog is shown.
                                Thread.currentThread().interrupt();
                                log.error("Camera start interrupted", e);
                                break;
                            }
                            startLiveView = this.joySpaceCanonCameraService.startLiveView();
                        }
                        if (startLiveView != 0) {
                            Platform.runLater(() -> {
                                hideModal();
                                showCameraFailedDialog();
                            });
                        }
                    }
                } catch (Exception e) {
                    log.error("Start camera have a err:", e);
                    Platform.runLater(() -> {
                        hideModal();
                        showCameraFailedDialog();
                    });
                }
            }).start();
        }
    }

    private void showCameraFailedDialog() {
        String title = I18nMessageUtils.getMessage("dialog.title.error");
        String message = I18nMessageUtils.getMessage("camera.init.failed");
        showModal(title, message);
    }

    /**
     * 跳转到拍照页面
     */
    private void toTakePhoto() {
        joySpaceJavafxBaseService.setVoice("");
        joySpaceJavafxBaseService.initJavafFxXml("/fxml/camera/takePhoto.fxml");
    }


    public void exit() {
        try {
            this.joySpaceJavafxBaseService.returnLowerLevel();
        } catch (Exception e) {
            // A failed return is only logged, and the user stays on this screen.
            log.error("Exit ai people fxml have a err:", e);
        }
    }
}

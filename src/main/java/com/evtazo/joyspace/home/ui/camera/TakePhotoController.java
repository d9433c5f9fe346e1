/*
 * Runs the photo-capture screen. It sizes a live preview to the print template, counts down, and
 * captures a picture either from joySpaceCanonCameraService (takePhoto or takePhotoByFull) or from
 * the USB webcam frame stream. It then crops the capture to the current slot's aspect ratio, saves
 * it under the working directory, and offers retake or confirm. initialize computes the preview
 * geometry, initTakePhotoButton sizes cameraPhoto for the current slot, and startRenderedImage
 * starts either the live-view polling loop or a webcam frame consumer, together with the
 * one-second Timeline built by showCountDown. Captures run on pool threads; the camera paths hand
 * the image and the button box back to the FX thread with Platform.runLater. Shared state lives in
 * fields (isOpenView, countdown, tempImageDirStr, preview sizes) and in Constant.session, whose
 * user-image array, shot index and id-to-path map drive multi-shot templates until confirm
 * navigates on or returnProduct tears everything down.
 */
package com.evtazo.joyspace.home.ui.camera;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.evtazo.joyspace.home.HomeSpringApplication;
import com.evtazo.joyspace.home.config.ThreadPoolManager;
import com.evtazo.joyspace.home.config.util.AsyncDelayUtil;
import com.evtazo.joyspace.home.event.HomeNoticeEvent;
import com.evtazo.joyspace.home.event.HomeNoticeMessage;
import com.evtazo.joyspace.home.model.Constant;
import com.evtazo.joyspace.home.model.HeadCropInfo;
import com.evtazo.joyspace.home.model.Template;
import com.evtazo.joyspace.home.scheme.CustomFontManager;
import com.evtazo.joyspace.home.service.SettingService;
import com.evtazo.joyspace.home.service.camera.CameraCommonService;
import com.evtazo.joyspace.home.service.camera.JoySpaceCameraService;
import com.evtazo.joyspace.home.service.camera.JoySpaceCanonCameraService;
import com.evtazo.joyspace.home.service.camera.JoySpaceVoiceLoopPlayService;
import com.evtazo.joyspace.home.service.camera.TakePhotoService;
import com.evtazo.joyspace.home.service.camera.base.JoySpaceJavafxBaseService;
import com.evtazo.joyspace.home.util.DpiUtil;
import com.evtazo.joyspace.home.util.I18nMessageUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Objects;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;
import javafx.stage.Screen;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Controller;

/**
 * 拍照界面控制器
 * 用户进入拍照界面可以进行重拍、确认，或返回上一级
 *
 */
@Controller
public class TakePhotoController extends BaseMaskerController
{
    private static final Logger               log   = LoggerFactory.getLogger(TakePhotoController.class);
    @FXML
    public  ImageView                         templateMaskPhoto;
    @FXML
    public  ImageView                         cameraPhoto;
    @FXML
    public  Pane                              cameraPhotoPane;
    @FXML
    public  Pane                              borderPane;
    @FXML
    public  HBox                              takePhotoPromptHBox;
    @FXML
    public  Button                            exitButton;
    @FXML
    public  Label                             takePhotoPromptTitle;
    @FXML
    public  ImageView                         maskCardPhoto;
    @FXML
    public  Label                             countDownLabel;
    @FXML
    public  Label                             countDownLabelEach;
    @FXML
    private StackPane                         stackPane;
    @FXML
    private AnchorPane                        takePhotoAnchorPane;
    @Autowired
    private TakePhotoService                  takePhotoService;
    @Autowired
    private SettingService                    settingService;
    @Autowired
    private CameraCommonService               cameraCommonService;
    @Autowired
    private JoySpaceCanonCameraService        joySpaceCanonCameraService;
    @Autowired
    private JoySpaceCameraService             joySpaceCameraService;
    @Autowired
    private JoySpaceVoiceLoopPlayService      joySpaceVoiceLoopPlayService;
    @Resource
    @Qualifier("main")
    private JoySpaceJavafxBaseService         joySpaceJavafxBaseService;
    @Resource
    private ThreadPoolManager                 threadPoolManager;
    @Resource
    private AsyncDelayUtil                    asyncDelayUtil;
    /**
     * Only one of buttonHBox (portrait screen) and buttonVBox (landscape screen) is ever created,
     * in initialize. hideButtonBox picks between them with the same isPortraitOrientation flag.
     */
    private HBox                              buttonHBox;
    private VBox                              buttonVBox;
    /**
     * Serves both as the number of shutter attempts per capture and as the second argument passed
     * to waitForNewPhotoFile.
     */
    private final Integer                     maxRetry                  = 5;
    /**
     * Limit on consecutive empty live-view frames or loop exceptions; reaching it ends the preview
     * loop with an error dialog that leads back through returnProduct.
     */
    private static final int                  MAX_EMPTY_FRAMES          = 10;
    /**
     * Condition of the live-view polling loop. takePhoto, takePhotoByFull and returnProduct clear
     * it to stop the loop before a shutter or exit, and the loop clears it itself when it gives
     * up.
     */
    private Boolean                           isOpenView                = true;
    /**
     * Static, so it keeps its value across screen visits. It stays true until the first takePhoto
     * run finishes its retry loop. While true, the countdown fires takePhoto at two seconds
     * remaining; afterwards it fires takePhotoByFull at zero.
     */
    private static boolean                      isFirstPhoto              = true;
    /**
     * Directory that waitForNewPhotoFile watches for the camera's new file. It is emptied at the
     * start of every countdown and again before every shutter, so an earlier shot's file is not
     * there to be picked up.
     */
    private final  String                           takePhotoDirStr           = "c:\\uniimg";
    /**
     * Seconds left in the current countdown. The initial 5 is replaced by the configured
     * take-photo delay in initialize and again in showCountDown.
     */
    private final  SimpleIntegerProperty            secondsRemaining          = new SimpleIntegerProperty(5);
    // 拍照预览面板的宽度和高度
    private        double                           cameraPhotoPaneWidth      = 0;
    private        double                           cameraPhotoPaneHeight     = 0;
    /**
     * Fitted size of cameraPhoto for the current slot, set by initTakePhotoButton. getPreviewImage
     * and the webcam cut size use its ratio, so initTakePhotoButton must run before
     * startRenderedImage or the ratio is 0/0.
     */
    private        double                           cameraPhotoImageHeight    = 0;
    private        double                           cameraPhotoImageWidth     = 0;
    /**
     * Path of the image confirmButtonClick hands on. It is set by a successful capture, and
     * reshootButtonClick sets it to null. confirm treats null or empty as "photo still
     * processing".
     */
    private        String                           tempImageDirStr;
    /**
     * Webcam frame callback currently registered with joySpaceCameraService. It is kept so the
     * same instance can be removed; it is set to null after removal so a second cleanup does
     * nothing.
     */
    private        Consumer<Image>                  frameConsumer;
    private        Timer                            timer                     = new Timer();
    /**
     * Replaced with a fresh Timeline on every showCountDown call. The live-view loop reads this
     * field on each good frame, so it starts whichever Timeline is current.
     */
    private        Timeline                         countdown                 = new Timeline();
    /**
     * Set by returnProduct so any tick still queued on the Timeline stops it instead of
     * decrementing or shooting.
     */
    private        boolean                          isReturn                  = false;
    /**
     * Overall tick budget, decremented once per countdown second. It is reset to delay × 9 in
     * initialize and after each confirm click, so with a 5-second delay a slot starts at 45.
     */
    private        Integer                          countDownEach             = 0;
    private final  Integer                          DEFAULT_SUBMIT_SHOW_DELAY_TIME = 5;
    /**
     * True when the primary screen's visual bounds are narrower than they are tall; this selects
     * the portrait layout and the horizontal button box.
     */
    private        boolean                          isPortraitOrientation     = false;
    private        boolean                          isCameraPortrait          = false;
    private        boolean                          isCameraPortraitUpsideDown = false;
    private double                                  landscapeTemplateWidth    = 102;
    private double                                  landscapeTemplateHeight   = 152;
    private       int                               cameraOrientationChangeCount = 0;
    private       static final int                  CAMERA_ORIENTATION_STABLE_COUNT = 5;
    /**
     * Result flag written by the two camera capture methods, including from the whenComplete
     * callback, and read after their retry loops to decide whether to process a file.
     */
    private boolean isTakePhotoSuccess=false;
    boolean                                         isStartVoice              = true;
    /**
     * Resource URL resolved from a localized message key. It is looped as this screen's voice
     * prompt and passed on as the voice for the AiBlind page.
     */
    private final String                            mediaStr                  = String.valueOf(getClass().getResource(I18nMessageUtils.getMessage("take.photo.look.camera.smile.url")));
    @FXML
    public void initialize() throws IOException 
    {
        setDialogContainer(stackPane);
        setParentPane(borderPane);
        // Resets per-visit state so values left from an earlier shot (success flag, result path,
        // preview sizes, frame consumer) do not carry into this one.
        secondsRemaining.setValue(settingService.getTakePhotoDelay());
        timer = new Timer();
        isStartVoice=true;
        cameraPhotoPaneHeight  = 0;
        cameraPhotoPaneWidth   = 0;
        cameraPhotoImageHeight = 0;
        cameraPhotoImageWidth  = 0;
        isTakePhotoSuccess=false;
        isReturn=false;
        tempImageDirStr="";
        // Budget of nine times the per-shot delay. For example, a 5-second delay gives 45 ticks
        // before a retake is refused.
        countDownEach=settingService.getTakePhotoDelay()*9;
        cleanupCameraConsumers();
        // Restarts multi-slot capture at slot 0 with an empty id-to-path map; both capture paths
        // index userImageJsonArray with this counter.
        Constant.session.setCurrentTakePhotoNum(0);
        Constant.session.getTakePhotoMap().clear();
        // 初始化自定义字体管理器
        CustomFontManager fontManager = CustomFontManager.getInstance();
        final Screen screen = Screen.getPrimary();
        final double screenWidth = screen.getVisualBounds().getWidth();
        final double screenHeight = screen.getVisualBounds().getHeight();
        isPortraitOrientation = screen.getVisualBounds().getWidth() < screen.getVisualBounds().getHeight();
        String cameraOrientation = settingService.getCameraOrientation();
        // isCameraPortrait is true for any orientation setting that starts with the portrait-mount
        // prefix. isCameraPortraitUpsideDown is true only for the one exact upside-down value.
        // Together they pick which quarter-turn is applied in the live view and in the capture.
        isCameraPortrait = cameraOrientation.startsWith("相机竖装");
        isCameraPortraitUpsideDown = "相机竖装，图像需要180度旋转".equals(cameraOrientation);
        log.info("相机方向设置: [{}], 是否竖放: {}, 是否倒置: {}", cameraOrientation, isCameraPortrait, isCameraPortraitUpsideDown);
        // When the SDK camera tool is off, the webcam is used, and a freshly created selfie
        // template is forced to landscape.
        boolean isWebcamMode = !settingService.getTakePhotoTool();
        boolean forceLandscapeForWebcam = isWebcamMode;
        if (forceLandscapeForWebcam)
        {
            log.info("摄像头模式：强制使用横版 6 寸模板（152mm × 102mm）");
        }
        // The border pane takes 98% of the visual bounds and is centred. For example, a 1920×1080
        // visual area gives 1881.6×1058.4 at offset (19.2, 10.8).
        double borderPaneWidth = screenWidth * 0.98;
        double borderPaneHeight = screenHeight * 0.98;
        borderPane.setPrefSize(borderPaneWidth, borderPaneHeight);
        borderPane.setLayoutX((screenWidth - borderPaneWidth) / 2);
        borderPane.setLayoutY((screenHeight - borderPaneHeight) / 2);
        exitButton.setText(I18nMessageUtils.getMessage("return.button.message"));
        exitButton.setFont(fontManager.getCustomFont("NORMAL", 32));
        exitButton.setPrefSize(200,100);
        exitButton.setLayoutY(20);
        exitButton.setLayoutX(screenWidth * 0.2 / 3);
        Label titleLabel = new Label();
        titleLabel.setTextAlignment(TextAlignment.CENTER);
        titleLabel.setText(I18nMessageUtils.getMessage("takephoto.title.start"));
        // 使用自定义字体
        titleLabel.setFont(fontManager.getCustomFont("NORMAL", 32));
        titleLabel.setTextFill(Color.WHITE);
        Image titleImage = new Image(Objects.requireNonNull(getClass().getResourceAsStream("/images/camera/takePhoto/title.png")));
        ImageView imageViewTitle = new ImageView(titleImage);
        imageViewTitle.setPreserveRatio(true);
        StackPane stackPane1 = new StackPane();
        stackPane1.getChildren().addAll(imageViewTitle,titleLabel);
        borderPane.getChildren().add(stackPane1);
        // A default selfie template is created only when none was chosen earlier. An existing
        // template keeps its own width and height.
        if(Constant.selfieTemplate == null)
        {
            Constant.selfieTemplate = new Template();
            // Webcam mode always gives 152×102 mm. With the SDK camera, a portrait-mounted camera
            // gives 102×152 mm and a landscape one gives 152×102 mm.
            double templateWidth = forceLandscapeForWebcam ? 152 : isCameraPortrait ? 102 : 152;
            double templateHeight = forceLandscapeForWebcam ? 102 : isCameraPortrait ? 152 : 102;
            Constant.selfieTemplate.setWidth(templateWidth);
            Constant.selfieTemplate.setHeight(templateHeight);
            log.info("拍照界面初始化（photoBtn入口），相机方向: {}, 摄像头模式: {}, 模板宽: {}mm, 高: {}mm", 
                    isCameraPortrait ? "竖放" : "横放", forceLandscapeForWebcam, templateWidth, templateHeight);
        }
        else
        {
            log.info("拍照界面初始化（模板图入口），使用已有模板尺寸: {}mm x {}mm", 
                    Constant.selfieTemplate.getWidth(), Constant.selfieTemplate.getHeight());
        }
        landscapeTemplateWidth = Constant.selfieTemplate.getWidth();
        landscapeTemplateHeight = Constant.selfieTemplate.getHeight();
        // The width-to-height ratio drives all pane sizing below. 152×102 gives about 1.49 and
        // 102×152 about 0.67; it is also stored back on the template.
        double templateScale = Constant.selfieTemplate.getWidth() / Constant.selfieTemplate.getHeight();
        Constant.selfieTemplate.setScale(templateScale);
        if (isPortraitOrientation)
        {
            exitButton.setLayoutY(20);
            exitButton.setLayoutX(screenWidth * 0.2 / 3);
            imageViewTitle.setFitWidth(borderPaneWidth*0.5);
            stackPane1.setLayoutX(borderPaneWidth*0.25);
            stackPane1.setLayoutY(20);
            cameraPhotoPaneWidth = borderPaneWidth * 0.95;
            // In portrait the pane uses 95% of the border width and derives its height from the
            // ratio. For example, a border width of 1058.4 and ratio 0.67 gives about
            // 1005.5×1498.4.
            cameraPhotoPaneHeight = cameraPhotoPaneWidth / templateScale;
            cameraPhotoPane.setPrefSize(cameraPhotoPaneWidth, cameraPhotoPaneHeight);
            double value = isPortraitOrientation ? (borderPaneWidth - cameraPhotoPaneWidth) / 2 : (borderPaneWidth - cameraPhotoPaneWidth) / 5;
            cameraPhotoPane.setLayoutX(value);
            // A template taller than wide is anchored at 15% of the border height plus 50;
            // otherwise the pane is centred vertically and shifted 25 down.
            if(templateScale < 1) 
            {
                cameraPhotoPane.setLayoutY((borderPaneHeight*0.15) + 50);
            } else 
            {
                cameraPhotoPane.setLayoutY(((borderPaneHeight - cameraPhotoPaneHeight) / 2) + 25);
            }
            cameraPhotoPane.setCache(true);
        }
        else
        {
            exitButton.setLayoutY(borderPaneHeight * 0.8 + (borderPaneHeight * 0.2 - exitButton.getPrefHeight()) / 2);
            exitButton.setLayoutX(screenWidth * 0.2 / 3);
            imageViewTitle.setFitWidth(borderPaneWidth * 0.2);
            stackPane1.setLayoutX(borderPaneWidth * 0.1);
            stackPane1.setLayoutY(20);
            // 多图模板使用 userImage 的实际比例，而不是 selfieTemplate 的比例
            boolean isMultiImageTemplate = !Constant.isCard && !Constant.isAiBlind 
                    && Constant.session.getUserImageJsonArray().size() > 1;
            double actualTemplateScale = templateScale;
            if (isMultiImageTemplate)
            {
                // 多图模板：使用第一个 userImage 的比例
                JSONObject firstUserImage = Constant.session.getUserImageJsonArray().getJSONObject(0);
                double userImageWidth = firstUserImage.getDouble("width");
                double userImageHeight = firstUserImage.getDouble("height");
                actualTemplateScale = userImageWidth / userImageHeight;
                log.info("横屏多图模板：使用 userImage 比例 {}x{} = {}", 
                        userImageWidth, userImageHeight, actualTemplateScale);
            }
            // In landscape the pane takes 60% of the border width and is capped at 85% of its
            // height. For example, with a 1881.6×1058.4 border and ratio 1.49 the pane is
            // 1128.96×757.6, below the 899.6 cap, placed at x 376.3 and y 127.0.
            cameraPhotoPaneWidth = borderPaneWidth * 0.6;
            cameraPhotoPaneHeight = cameraPhotoPaneWidth / actualTemplateScale;
            double maxHeight = borderPaneHeight * 0.85;
            if (cameraPhotoPaneHeight > maxHeight)
            {
                // When the cap applies, the width is recomputed from the capped height so the pane
                // keeps the target ratio.
                cameraPhotoPaneHeight = maxHeight;
                cameraPhotoPaneWidth = cameraPhotoPaneHeight * actualTemplateScale;
            }
            double topReserved = borderPaneHeight * 0.12;
            double cameraPhotoPaneY = topReserved;
            double cameraPhotoPaneX = (borderPaneWidth - cameraPhotoPaneWidth) / 2;
            cameraPhotoPane.setPrefSize(cameraPhotoPaneWidth, cameraPhotoPaneHeight);
            cameraPhotoPane.setLayoutX(cameraPhotoPaneX);
            cameraPhotoPane.setLayoutY(cameraPhotoPaneY);
        }
        if (Constant.isCard || Constant.isAiBlind) 
        {
            takePhotoPromptTitle.setText(I18nMessageUtils.getMessage("takephoto.prompt.look.at.camera"));
        } else
        {
            // A slot list of eight is counted as four shots; any other size counts one shot per
            // slot. The same rule recurs in reshootButtonClick and confirmButtonClick.
            int totalNum = Constant.session.getUserImageJsonArray().size() == 8 ? 4 : Constant.session.getUserImageJsonArray().size();
            takePhotoPromptTitle.setText(I18nMessageUtils.getMessage("takephoto.prompt.shooting.progress", (Constant.session.getCurrentTakePhotoNum() + 1), totalNum));
        }
        takePhotoPromptTitle.setTextAlignment(TextAlignment.CENTER);
        takePhotoPromptHBox.setPrefWidth(borderPaneWidth);
        Label arrowLabel = new Label("↑");
        arrowLabel.setFont(fontManager.getCustomFont("BOLD", 36));
        arrowLabel.setTextFill(Color.WHITE);
        Label lookUpLabel = new Label(I18nMessageUtils.getMessage("takephoto.prompt.look.up"));
        lookUpLabel.setFont(fontManager.getCustomFont("BOLD", 28));
        lookUpLabel.setTextFill(Color.WHITE);
        HBox lookUpPromptBox = new HBox();
        lookUpPromptBox.getChildren().addAll(arrowLabel, lookUpLabel);
        lookUpPromptBox.setSpacing(10);
        lookUpPromptBox.setAlignment(Pos.CENTER);
        lookUpPromptBox.setStyle("-fx-background-color: #FF6B35; -fx-background-radius: 8; -fx-padding: 10 20 10 20;");
        borderPane.getChildren().add(lookUpPromptBox);
        // Re-centres the orange look-up hint horizontally over the preview pane and places it 10
        // px below the prompt box whenever the hint's size changes, since its width is only known
        // after layout.
        lookUpPromptBox.layoutBoundsProperty().addListener((obs, oldVal, newVal) -> 
        {
            lookUpPromptBox.setLayoutX(cameraPhotoPane.getLayoutX() + (cameraPhotoPaneWidth - newVal.getWidth()) / 2);
            lookUpPromptBox.setLayoutY(takePhotoPromptHBox.getLayoutY() + takePhotoPromptHBox.getHeight() + 10);
        });
        takePhotoPromptTitle.setFont(fontManager.getCustomFont("NORMAL", 24));
        takePhotoPromptTitle.setTextFill(Color.web("#1C4AA2"));

        takePhotoPromptHBox.getChildren().clear();
        takePhotoPromptHBox.getChildren().add(takePhotoPromptTitle);
        takePhotoPromptHBox.setAlignment(Pos.CENTER);
        // These six listeners keep the large countdown digit centred on cameraPhoto. Whether the
        // label resizes or cameraPhoto's position or fit size changes, the label's layout position
        // is recomputed from the pane offset, cameraPhoto's offset and half its fit size.
        countDownLabel.widthProperty().addListener((obs, oldVal, newVal) -> {
            if (!java.util.Objects.equals(oldVal, newVal)){
                double centerX = cameraPhotoPane.getLayoutX() + cameraPhoto.getLayoutX() + cameraPhoto.getFitWidth() / 2;
                countDownLabel.setLayoutX(centerX - newVal.doubleValue() / 2);
            }
        });
        countDownLabel.heightProperty().addListener((obs, oldVal, newVal) -> {
            if (!java.util.Objects.equals(oldVal, newVal)){
                double centerY = cameraPhotoPane.getLayoutY() + cameraPhoto.getLayoutY() + cameraPhoto.getFitHeight() / 2;
                countDownLabel.setLayoutY(centerY - newVal.doubleValue() / 2);
            }
        });
        cameraPhoto.layoutXProperty().addListener((obs, oldVal, newVal) -> {
            double centerX = cameraPhotoPane.getLayoutX() + newVal.doubleValue() + cameraPhoto.getFitWidth() / 2;
            countDownLabel.setLayoutX(centerX - countDownLabel.getWidth() / 2);
        });
        cameraPhoto.layoutYProperty().addListener((obs, oldVal, newVal) -> {
            double centerY = cameraPhotoPane.getLayoutY() + newVal.doubleValue() + cameraPhoto.getFitHeight() / 2;
            countDownLabel.setLayoutY(centerY - countDownLabel.getHeight() / 2);
        });
        cameraPhoto.fitWidthProperty().addListener((obs, oldVal, newVal) -> {
            double centerX = cameraPhotoPane.getLayoutX() + cameraPhoto.getLayoutX() + newVal.doubleValue() / 2;
            countDownLabel.setLayoutX(centerX - countDownLabel.getWidth() / 2);
        });
        cameraPhoto.fitHeightProperty().addListener((obs, oldVal, newVal) -> {
            double centerY = cameraPhotoPane.getLayoutY() + cameraPhoto.getLayoutY() + newVal.doubleValue() / 2;
            countDownLabel.setLayoutY(centerY - countDownLabel.getHeight() / 2);
        });
        countDownLabel.setFont(fontManager.getCustomFont("BOLD", 300));
        countDownLabel.setCache(true);
        countDownLabelEach.setFont(fontManager.getCustomFont("BOLD", 50));
        countDownLabelEach.setCache(true);
        countDownLabelEach.setTextFill(Color.RED);
        // The budget label sits 200 px in from the border pane's right edge and 50 px from the
        // top, independent of the preview position.
        countDownLabelEach.setLayoutX(borderPaneWidth-200);
        countDownLabelEach.setLayoutY(50);
        //初始化按钮背景 
        Image buttonBackGround = new Image(Objects.requireNonNull(getClass().getResourceAsStream("/images/camera/takePhoto/buttonBackGround.png")));
        ImageView buttonBackGroundView = new ImageView(buttonBackGround);
        buttonBackGroundView.setFitWidth(borderPane.getPrefWidth()*0.25);
        buttonBackGroundView.setPreserveRatio(true);
        Label cancelButtonLabel = new Label();
        cancelButtonLabel.setText(I18nMessageUtils.getMessage("takephoto.button.retake"));
        cancelButtonLabel.setFont(fontManager.getCustomFont("NORMAL", 32));
        cancelButtonLabel.setTextFill(Color.WHITE);
        StackPane cancelStackPane = new StackPane();
        cancelStackPane.getChildren().addAll(buttonBackGroundView, cancelButtonLabel);
        // Retake handler; reshootButtonClick decides whether the remaining budget still allows
        // another shot.
        cancelStackPane.setOnMouseClicked(event ->
        {
            reshootButtonClick();
        });
        //确认按钮
        ImageView buttonBackGroundView1 = new ImageView(buttonBackGround);
        buttonBackGroundView1.setFitWidth(borderPane.getPrefWidth()*0.25);
        buttonBackGroundView1.setPreserveRatio(true);
        Label toMakeAiPhotoLabel = new Label();
        toMakeAiPhotoLabel.setText(I18nMessageUtils.getMessage("confirm.button.message"));
        toMakeAiPhotoLabel.setFont(fontManager.getCustomFont("NORMAL", 32));
        toMakeAiPhotoLabel.setTextFill(Color.WHITE);
        StackPane toTakePhotoStackPane = new StackPane();
        toTakePhotoStackPane.getChildren().addAll(buttonBackGroundView1, toMakeAiPhotoLabel);
        // Resets the tick budget after the confirm logic, so the next slot of a multi-shot
        // template starts from the full delay × 9 again.
        toTakePhotoStackPane.setOnMouseClicked(event ->
        {
            confirmButtonClick();
            countDownEach=settingService.getTakePhotoDelay()*9;
        });

        // The portrait screen gets a horizontal box centred mid-height; the landscape screen gets
        // a vertical box anchored 50 px from the right. Both start hidden and hold confirm first,
        // then retake.
        if (isPortraitOrientation)
        {
            buttonHBox = new HBox();
            buttonHBox.setPrefSize(screenWidth * 0.4, 100);
            buttonHBox.setSpacing(50);
            AnchorPane.setLeftAnchor(buttonHBox, screenWidth * 0.3-50);
            AnchorPane.setTopAnchor(buttonHBox, borderPaneHeight * 0.5);
            buttonHBox.setAlignment(Pos.CENTER);
            buttonHBox.setCache(true);
            buttonHBox.setVisible(false);
            buttonHBox.getChildren().addAll(toTakePhotoStackPane, cancelStackPane);
            takePhotoAnchorPane.getChildren().add(buttonHBox);
        } else 
        {
            buttonVBox = new VBox();
            buttonVBox.setPrefSize(screenWidth * 0.2, borderPaneHeight * 0.4);
            buttonVBox.setSpacing(50);
            AnchorPane.setRightAnchor(buttonVBox, 50.0);
            AnchorPane.setTopAnchor(buttonVBox, borderPaneHeight * 0.3);
            buttonVBox.setAlignment(Pos.CENTER);
            buttonVBox.setCache(true);
            buttonVBox.setVisible(false);
            buttonVBox.getChildren().addAll(toTakePhotoStackPane, cancelStackPane);
            takePhotoAnchorPane.getChildren().add(buttonVBox);
        }
        // Must run before startRenderedImage, because it sets cameraPhotoImageWidth and
        // cameraPhotoImageHeight, which the preview crop and webcam cut size divide by.
        initTakePhotoButton();
        // The people-mask image is generated at the integer-truncated pane size so it covers the
        // whole preview.
        if (Constant.isAiBlind && settingService.getPeopleFrameTool())
        {
            // 使用人头遮罩图片，而不是模板图片
            Image image = takePhotoService.getPeopleMaskImage((int)cameraPhotoPaneWidth, (int)cameraPhotoPaneHeight);
            maskCardPhoto.setImage(image);
        }
        // Starts the looping voice prompt before the preview and countdown begin.
        joySpaceVoiceLoopPlayService.setVoiceFileAddress(mediaStr);
        joySpaceVoiceLoopPlayService.startVoice();
        startRenderedImage();
    }

    /**
     * 启动相机实时取景画面
     */
    public void startPhotoView() 
    {
        log.info("【相机帧检测】开始获取相机实时帧，准备检测相机方向...");
        try 
        {
            // Without a running camera service the page closes and a notice is published for 10
            // seconds instead of starting the loop.
            if (joySpaceCanonCameraService.isRunning()) 
            {
                isOpenView = true;
                // Polls live-view frames on a pool thread until isOpenView is cleared or the
                // thread is interrupted. Decoding and cropping happen here, and only the final
                // setImage is posted to the FX thread.
                threadPoolManager.submitCommonTask(() -> 
                {
                    int emptyFrameCount = 0;
                    while (isOpenView && !Thread.currentThread().isInterrupted()) 
                    {
                        try 
                        {
                            //返回全幅view的jpg缓冲区
                            int[] dSize = new int[1];
                            int[] width = new int[1];
                            int[] height = new int[1];
                            int[] ree = new int[1];
                            byte[] frameData = joySpaceCanonCameraService.getLiveViewFrame(dSize, width, height, ree);
                            // A good frame resets the failure count and starts the countdown if it
                            // is not already running, so the countdown only begins once the camera
                            // actually delivers frames.
                            if (frameData.length != 0)
                            {
                                // 重置计数器
                                emptyFrameCount = 0;
                                if (!countdown.getStatus().equals(Animation.Status.RUNNING)) 
                                {
                                    countdown.play();
                                }

                                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(frameData);
                                // ImageIO.read returns null for bytes it cannot decode; such a
                                // frame is skipped without counting as a failure.
                                BufferedImage tmpBufferedImage = ImageIO.read(byteArrayInputStream);
                                if(tmpBufferedImage != null)
                                {
                                    // The same quarter-turn as the capture path is applied, so the
                                    // preview shows the photo in the orientation in which it will
                                    // be saved.
                                    if(isCameraPortrait)
                                    {
                                        if(isCameraPortraitUpsideDown)
                                        {
                                            tmpBufferedImage = rotateImageClockwise90(tmpBufferedImage);
                                        }
                                        else
                                        {
                                            tmpBufferedImage = rotateImageCounterClockwise90(tmpBufferedImage);
                                        }
                                    }
                                    // The crop runs before the hand-off, so the FX thread only
                                    // converts and displays the already cropped image.
                                    BufferedImage previewImage = getPreviewImage(tmpBufferedImage);
                                    Platform.runLater(() -> 
                                    {
                                        cameraPhoto.setImage(SwingFXUtils.toFXImage(previewImage, null));
                                    });
                                }
                                byteArrayInputStream.close();
                            } 
                            else 
                            {
                                // 帧为空，记录警告但不退出
                                emptyFrameCount++;
                                log.warn("获取相机帧为空，计数: {}/{}", emptyFrameCount, MAX_EMPTY_FRAMES);
                                
                                // 检查是否在重连中
                                if (joySpaceCanonCameraService.isReconnecting()) 
                                {
                                    log.info("相机正在重连中，等待...");
                                    Thread.sleep(1000);
                                }
                                // 连续空帧太多次，才真正退出
                                else if (emptyFrameCount >= MAX_EMPTY_FRAMES) 
                                {
                                    log.error("连续获取空帧次数过多，退出拍照界面");
                                    isOpenView = false;
                                    Platform.runLater(() -> 
                                    {
                                        showModal(I18nMessageUtils.getMessage("dialog.title.error"), 
                                                I18nMessageUtils.getMessage("camera.init.failed"), true, this::returnProduct);
                                    });
                                    break;
                                }
                                else 
                                {
                                    // 休眠短暂时间后继续尝试
                                    Thread.sleep(200);
                                }
                            }
                        } 
                        catch (Exception e) 
                        {
                            // Exceptions share the empty-frame counter and do not sleep. A mix of
                            // empty frames and exceptions totalling MAX_EMPTY_FRAMES without a
                            // good frame in between also ends the loop.
                            log.error("Get canon camera liveView have a error:{}", e.getLocalizedMessage());
                            /*
                             相机视图遇到异常，记录并继续
                             连续异常次数过多才退出
                             使用 Platform.runLater 进行 UI 操作
                             */
                            if (++emptyFrameCount >= MAX_EMPTY_FRAMES) 
                            {
                                isOpenView = false;
                                Platform.runLater(() -> 
                                {
                                    showModal(I18nMessageUtils.getMessage("dialog.title.error"), I18nMessageUtils.getMessage("camera.err.text"), true, this::returnProduct);
                                });
                                break;
                            }
                        }
                    }
                });
            } 
            else 
            {
                log.error("initSdk Error");
                // The page is closed first, then a HomeNoticeEvent is published through the
                // application context so the error shows outside this screen for 10 seconds.
                cameraCommonService.closePage();
                ApplicationEventPublisher eventPublisher = HomeSpringApplication.getContext();
                eventPublisher.publishEvent(new HomeNoticeEvent(new HomeNoticeMessage(I18nMessageUtils.getMessage("camera.err.text"), Duration.ofSeconds(10), 1)));
            }
        } 
        catch (Exception e) 
        {
            log.error("StartPhotoView have a error:{}", e.getLocalizedMessage());
        }
    }

    /**
     * Produces an H×W image from a W×H source: target pixel (x, y) reads source (y, H−1−x). For
     * example, the source's top-left corner ends up at the target's top-right, and a 6000×4000
     * input becomes 4000×6000. The source's image type is reused for the result.
     */
    private BufferedImage rotateImageCounterClockwise90(BufferedImage image)
    {
        int width = image.getWidth();
        int height = image.getHeight();
        BufferedImage rotated = new BufferedImage(height, width, image.getType());
        for(int newX = 0; newX < height; newX++)
        {
            for(int newY = 0; newY < width; newY++)
            {
                int origX = newY;
                int origY = height - 1 - newX;
                rotated.setRGB(newX, newY, image.getRGB(origX, origY));
            }
        }
        return rotated;
    }
    
    /**
     * Produces an H×W image from a W×H source: target pixel (x, y) reads source (W−1−y, x). For
     * example, the source's top-left corner ends up at the target's bottom-left. This is the
     * opposite quarter-turn to rotateImageCounterClockwise90 and is used when the camera is
     * mounted upside down.
     */
    private BufferedImage rotateImageClockwise90(BufferedImage image)
    {
        int width = image.getWidth();
        int height = image.getHeight();
        BufferedImage rotated = new BufferedImage(height, width, image.getType());
        for(int newX = 0; newX < height; newX++)
        {
            for(int newY = 0; newY < width; newY++)
            {
                int origX = width - 1 - newY;
                int origY = newX;
                rotated.setRGB(newX, newY, image.getRGB(origX, origY));
            }
        }
        return rotated;
    }

    /**
     * Crops a live frame to the shape of the preview area, centred, without scaling; cameraPhoto's
     * fit size does the scaling on screen. AiBlind crops to the whole pane's ratio, and other
     * sessions crop to the slot's ratio stored in cameraPhotoImageWidth and
     * cameraPhotoImageHeight.
     */
    private BufferedImage getPreviewImage(BufferedImage bufferedImage) 
    {
        if (Constant.isAiBlind) 
        {
            // 人头预览：按预览面板比例居中截取（通常保留完整高度，截取宽度）
            double previewScale = bufferedImage.getHeight() / cameraPhotoPaneHeight;
            int previewWidth = (int) (cameraPhotoPaneWidth * previewScale);
            if (previewWidth > bufferedImage.getWidth())
            {
                int previewHeight = (int) (bufferedImage.getWidth() * cameraPhotoPaneHeight / cameraPhotoPaneWidth);
                return bufferedImage.getSubimage(0, (bufferedImage.getHeight() - previewHeight) / 2, bufferedImage.getWidth(), previewHeight);
            }
            return bufferedImage.getSubimage((bufferedImage.getWidth() - previewWidth) / 2, 0, previewWidth, bufferedImage.getHeight());
        } else 
        {
            // 拍照（cameraPhoto）：按预览面板比例显示
            double imageScale = (double) bufferedImage.getWidth() / bufferedImage.getHeight();
            // For example, a 1920×1080 frame (1.78) shown in a 400×600 slot (0.67) is wider, so a
            // 720×1080 strip starting at x 600 is kept.
            double cameraPhotoPaneScale = cameraPhotoImageWidth / cameraPhotoImageHeight;
            // 按照 cameraPhotoPane 的比例，裁剪出预览区域（居中显示，去掉多余部分）
            if (imageScale > cameraPhotoPaneScale) 
            {
                // 原图偏宽，预览时需要裁剪左右
                int previewHeight = bufferedImage.getHeight();
                int previewWidth = (int) (previewHeight * cameraPhotoPaneScale);
                int cropX = (bufferedImage.getWidth() - previewWidth) / 2; // 左右裁剪
                BufferedImage cropped = new BufferedImage(previewWidth, previewHeight, bufferedImage.getType());
                // The nine-argument drawImage copies the source rectangle into a destination of
                // the same size, so pixels are copied one to one rather than resampled.
                cropped.getGraphics().drawImage(bufferedImage, 0,0, previewWidth, previewHeight, cropX, 0, cropX + previewWidth,previewHeight,null);
                return cropped;
            } else 
            {
                // 原图偏高，预览时需要裁剪上下
                int previewWidth = bufferedImage.getWidth();
                int previewHeight = (int) (previewWidth / cameraPhotoPaneScale);
                int cropY = (bufferedImage.getHeight() - previewHeight) / 2; // 上下裁剪
                BufferedImage cropped = new BufferedImage(previewWidth, previewHeight, bufferedImage.getType());
                cropped.getGraphics().drawImage(bufferedImage, 0, 0, previewWidth,previewHeight,0,cropY,previewWidth,cropY + previewHeight,null);
                return cropped;
            }
        }
    }

    /**
     * 根据目标比例裁剪图片（保持原始分辨率，不压缩）
     *
     * @param bufferedImage 原始图片
     *
     * @return 裁剪后的图片
     */
    private BufferedImage cropImageToTargetRatio(BufferedImage bufferedImage)
    {
        // Crops a captured photo, centred, to the current slot's ratio at full resolution. The
        // ratio comes from the user-image entry at the current shot index, or from the selfie
        // template when the array is null or empty, or from the image itself as a last resort,
        // which leaves it uncropped.
        double imageScale = (double) bufferedImage.getWidth() / bufferedImage.getHeight();

        // 确定目标比例（从 userImage 获取）
        double targetScale;
        JSONArray userImageArray = Constant.session.getUserImageJsonArray();
        if (userImageArray != null && !userImageArray.isEmpty())
        {
            // Reads the current shot index before the caller advances it, so the crop matches the
            // slot being filled.
            JSONObject jsonObject = userImageArray.getJSONObject(Constant.session.getCurrentTakePhotoNum());
            targetScale = jsonObject.getDouble("width") / jsonObject.getDouble("height");
        }
        else if (Constant.selfieTemplate != null)
        {
            targetScale = Constant.selfieTemplate.getWidth() / Constant.selfieTemplate.getHeight();
        }
        else
        {
            // 无目标比例，使用原图比例
            targetScale = imageScale;
        }

        log.info(String.format("cropImageToTargetRatio: 原图=%dx%d(%.3f), 目标比例=%.3f",
                bufferedImage.getWidth(), bufferedImage.getHeight(), imageScale, targetScale));

        // 计算裁剪区域
        int cropW, cropH, cropX, cropY;

        // Wider than the target keeps full height. For example, 6000×4000 with a 102/152 target
        // gives width 2684 at x 1658. Narrower keeps full width: 4000×6000 with a 152/102 target
        // gives height 2684 at y 1658.
        if (imageScale > targetScale)
        {
            // 原图偏宽，裁剪左右
            cropW = (int) Math.round(bufferedImage.getHeight() * targetScale);
            cropH = bufferedImage.getHeight();
            cropX = (bufferedImage.getWidth() - cropW) / 2;
            cropY = 0;
        }
        else
        {
            // 原图偏高，裁剪上下
            cropH = (int) Math.round(bufferedImage.getWidth() / targetScale);
            cropW = bufferedImage.getWidth();
            cropX = 0;
            cropY = (bufferedImage.getHeight() - cropH) / 2;
        }

        // 直接裁剪到目标大小（保持原始分辨率）
        BufferedImage cropped = new BufferedImage(cropW, cropH, bufferedImage.getType());
        cropped.getGraphics().drawImage(bufferedImage,
                0, 0, cropW, cropH,
                cropX, cropY, cropX + cropW, cropY + cropH, null);
        cropped.getGraphics().dispose();

        log.info(String.format("cropImageToTargetRatio: 裁剪后=%dx%d（保留原始分辨率）", cropW, cropH));
        return cropped;
    }

    /**
     * 拍照时调用，利用佳能相机拍照，相机参数调好后才会拍照成功
     */
    public void takePhoto()
    {
        // Stops the live-view loop before the shutter so it no longer replaces cameraPhoto's image
        // or polls the camera during capture.
        isOpenView = false;
        try
        {
            threadPoolManager.submitCommonTask(() -> 
            {
                try {
                    /*判断是否拍摄成功*/
                    Path        cameraPhotoPath = null;
                    // Empties the watched directory, or creates it, so that the file
                    // waitForNewPhotoFile finds was written by this shot.
                    File takePhotoDir = new File(takePhotoDirStr);
                	if(takePhotoDir.exists())
                	{
                		 takePhotoService.deleteFileByDir(takePhotoDir);
                	}
                	else
                	{
                		 takePhotoDir.mkdirs();
                	}
                   
                    // Only the SDK camera path shoots here; in webcam mode isTakePhotoSuccess
                    // keeps its earlier value and nothing is captured.
                    if (settingService.getTakePhotoTool())
                    {
                        for (int i = 0; i < maxRetry; i++) 
                        {
                            long startTime=System.currentTimeMillis();
                            int takePhotoStatus = joySpaceCanonCameraService.takePhotoAuto();
                            long endTime=System.currentTimeMillis();
                            long takeTime=endTime-startTime;
                            log.debug("takeTime:{}",takeTime);
                            // A non-zero shutter status is treated as final: an error dialog
                            // leading to returnProduct is shown and no retry is made.
                            if (takePhotoStatus != 0) 
                            {
                                isTakePhotoSuccess = false;
                                Platform.runLater(() -> 
                                {
                                    showModal("提示", I18nMessageUtils.getMessage("take.photo.fail.message"), true, this::returnProduct);
                                });
                                break;
                            }
                            // get() blocks this pool thread until the file appears. An exceptional
                            // completion is logged in whenComplete, and get() then throws, which
                            // lands in the outer catch and re-shows the buttons.
                            CompletableFuture<Path> photoPathFuture = takePhotoService.waitForNewPhotoFile(takePhotoDir, maxRetry).whenComplete((photoPath, throwable) -> 
                            {
                                if (throwable != null) 
                                {
                                    log.error("takePhoto have a error:{}", throwable.getLocalizedMessage());
                                    isTakePhotoSuccess=false;
                                }

                            });
                            cameraPhotoPath = photoPathFuture.get();
                            // A null path counts as a miss, and the loop fires the shutter again,
                            // up to maxRetry times in all.
                            if (cameraPhotoPath != null) 
                            {
                                isTakePhotoSuccess = true;
                                break;
                            }
                            // After the last miss the retake and confirm buttons are shown so the
                            // user can retry manually; tempImageDirStr stays as it was.
                            if (i == maxRetry - 1)
                            {
                                isTakePhotoSuccess = false;
                                Platform.runLater(() -> hideButtonBox(true));
                            }
                        }
                        // Cleared after the retry loop whatever its outcome, so every later
                        // countdown in this process shoots through takePhotoByFull at zero.
                        isFirstPhoto=false;
                        log.info("首次拍照完成，后续拍照将使用全按模式");
                    }
                    if (isTakePhotoSuccess) 
                    {
                        String dirUrl = settingService.getWorkingDir() + "/Temp/cameraTemp/";
                        File dir = new File(dirUrl);
                        if (!dir.exists()) 
                        {
                            dir.mkdirs();
                        }
                        // 读取原始拍摄的图像
                        BufferedImage bufferedImage = ImageIO.read(cameraPhotoPath.toFile());
                        
                        log.info(String.format("拍照原始图像: %dx%d, 竖放=%s, 倒置=%s", bufferedImage.getWidth(), bufferedImage.getHeight(), isCameraPortrait, isCameraPortraitUpsideDown));
                        
                        // 1. 如果是竖装（相机物理方式竖装），先旋转成横图
                        if(isCameraPortrait)
                        {
                            log.info("执行竖放模式旋转，倒置={}", isCameraPortraitUpsideDown);
                            if(isCameraPortraitUpsideDown)
                            {
                                // 倒置：顺时针旋转90度
                                bufferedImage = rotateImageClockwise90(bufferedImage);
                                log.info(String.format("顺时针旋转后图像: %dx%d", bufferedImage.getWidth(), bufferedImage.getHeight()));
                            }
                            else
                            {
                                // 正常：逆时针旋转90度
                                bufferedImage = rotateImageCounterClockwise90(bufferedImage);
                                log.info(String.format("逆时针旋转后图像: %dx%d", bufferedImage.getWidth(), bufferedImage.getHeight()));
                            }
                        }
                        // 2. 按目标比例裁剪，不对裁剪后的图像进行缩放，保持原始分辨率
                        BufferedImage croppedImage = cropImageToTargetRatio(bufferedImage);
                        log.info(String.format("拍照裁剪后图像（保留原始分辨率）: %dx%d", croppedImage.getWidth(), croppedImage.getHeight()));
                        // Saved under a random name in the working directory's cameraTemp folder;
                        // returnProduct later empties that folder.
                        String noChangeUrl = settingService.getWorkingDir() + "/Temp/cameraTemp/" + UUID.randomUUID().toString().replace("-", "") + ".jpg";
                        ImageIO.write(croppedImage, "jpg", new File(noChangeUrl));
                        // For multi-slot templates the path is stored under the slot id and the
                        // shot index is advanced, so the next initTakePhotoButton and crop use the
                        // following slot. A single slot stores it as the AiBlind no-change path
                        // instead.
                        if (Constant.session.getUserImageJsonArray().size() > 1) 
                        {
                            JSONObject jsonObject = Constant.session.getUserImageJsonArray().getJSONObject(Constant.session.getCurrentTakePhotoNum());
                            Constant.session.getTakePhotoMap().put(jsonObject.getString("id"), noChangeUrl);
                            Constant.session.setCurrentTakePhotoNum(Constant.session.getCurrentTakePhotoNum() + 1);
                        } else 
                        {
                            Constant.session.setAiBlindNoChangeUrl(noChangeUrl);
                        }
                        String tempUrl = settingService.getWorkingDir() + "/Temp/cameraTemp/" + UUID.randomUUID().toString().replace("-", "") + ".jpg";
                        // With AiBlind and the people-frame tool, a second, head-cropped file
                        // becomes the result; otherwise the uncropped save is the result confirm
                        // will pass on.
                        if (Constant.isAiBlind && settingService.getPeopleFrameTool()) 
                        {
                            takePhotoService.cropCameraImageFast(noChangeUrl, tempUrl);
                            tempImageDirStr = tempUrl;
                        } else {
                            tempImageDirStr = noChangeUrl;
                        }
                        File tempFile = new File(noChangeUrl);
                        // The file is read fully into memory first, so the displayed Image reads
                        // from a byte array rather than from the file that cleanupTempFiles later
                        // deletes.
                        byte[] imageBytes = Files.readAllBytes(tempFile.toPath());
                        Image image = new Image(new ByteArrayInputStream(imageBytes));
                        Platform.runLater(() ->
                        {
                            cameraPhoto.setImage(image);
                            hideButtonBox(true);
                        });
                        Thread.sleep(1000);
                    }
                }catch (Exception e){
                    log.error("Take photo by canon have a error:",e);
                    Platform.runLater(() -> {
                        hideButtonBox(true);
                    });
                }
            });
        }catch (Exception e){
            log.error("Take photo error:",e);
        }
    }

    /**
     * 全按拍照方法
     */
    public void takePhotoByFull() {
        // Same sequence as takePhoto but fires takePhotoFull. Running out of retries does not
        // itself show the buttons, and isFirstPhoto is left unchanged. The countdown calls it for
        // every shot after the first.
        isOpenView = false;
        try {
            threadPoolManager.submitCommonTask(() -> {
                try {
                    /*判断是否拍摄成功*/
                    Path cameraPhotoPath = null;
                    File takePhotoDir = new File(takePhotoDirStr);
                    if(takePhotoDir.exists()){
                        takePhotoService.deleteFileByDir(takePhotoDir);
                    }else{
                        takePhotoDir.mkdirs();
                    }
                    
                    if (settingService.getTakePhotoTool())
                    {
                        for (int i = 0; i < maxRetry; i++) {
                            long startTime=System.currentTimeMillis();
                            int takePhotoStatus = joySpaceCanonCameraService.takePhotoFull();
                            long endTime=System.currentTimeMillis();
                            long takeTime=endTime-startTime;
                            log.debug("takePhotoFull time:{}",takeTime);
                            if (takePhotoStatus != 0) {
                                isTakePhotoSuccess = false;
                                Platform.runLater(() -> {
                                    showModal("提示", I18nMessageUtils.getMessage("take.photo.fail.message"), true, this::returnProduct);
                                });
                                break;
                            }
                            CompletableFuture<Path> photoPathFuture = takePhotoService
                                    .waitForNewPhotoFile(takePhotoDir, maxRetry)
                                    .whenComplete((photoPath, throwable) -> {
                                        if (throwable != null) {
                                            log.error("takePhotoByFull have a error:{}", throwable.getLocalizedMessage());
                                            isTakePhotoSuccess=false;
                                        }
                                    });
                            cameraPhotoPath = photoPathFuture.get();
                            if (cameraPhotoPath != null) {
                                isTakePhotoSuccess = true;
                                break;
                            }
                        }
                    }

                    if (isTakePhotoSuccess) {
                        String dirUrl = settingService.getWorkingDir() + "/Temp/cameraTemp/";
                        File dir = new File(dirUrl);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        // 读取原始拍摄的图像
                        BufferedImage bufferedImage = ImageIO.read(cameraPhotoPath.toFile());
                        
                        // 1. 如果是竖放（相机物理方式竖放），先旋转成横图
                        if (isCameraPortrait)
                        {
                            if (isCameraPortraitUpsideDown)
                            {
                                // 倒置：顺时针旋转90度
                                bufferedImage = rotateImageClockwise90(bufferedImage);
                            }
                            else
                            {
                                // 正常：逆时针旋转90度
                                bufferedImage = rotateImageCounterClockwise90(bufferedImage);
                            }
                        }
                        
                        // 2. 按目标比例裁剪，不对裁剪后的图像进行缩放，保持原始分辨率
                        BufferedImage croppedImage = cropImageToTargetRatio(bufferedImage);

                        String noChangeUrl = settingService.getWorkingDir() + "/Temp/cameraTemp/" + UUID.randomUUID().toString().replace("-", "") + ".jpg";
                        ImageIO.write(croppedImage, "jpg", new File(noChangeUrl));

                        if (Constant.session.getUserImageJsonArray().size() > 1) {
                            JSONObject jsonObject = Constant.session.getUserImageJsonArray().getJSONObject(Constant.session.getCurrentTakePhotoNum());
                            Constant.session.getTakePhotoMap().put(jsonObject.getString("id"), noChangeUrl);
                            Constant.session.setCurrentTakePhotoNum(Constant.session.getCurrentTakePhotoNum() + 1);
                        } else {
                            Constant.session.setAiBlindNoChangeUrl(noChangeUrl);
                        }

                        String tempUrl = settingService.getWorkingDir() + "/Temp/cameraTemp/" + UUID.randomUUID().toString().replace("-", "") + ".jpg";
                        if (Constant.isAiBlind && settingService.getPeopleFrameTool()) {
                            takePhotoService.cropCameraImageFast(noChangeUrl, tempUrl);
                            tempImageDirStr = tempUrl;
                        } else {
                            tempImageDirStr = noChangeUrl;
                        }
                        File tempFile = new File(noChangeUrl);
                        byte[] imageBytes = Files.readAllBytes(tempFile.toPath());
                        Image image = new Image(new ByteArrayInputStream(imageBytes));
                        Platform.runLater(() -> {
                            cameraPhoto.setImage(image);
                            hideButtonBox(true);
                        });
                        Thread.sleep(1000);
                    }
                } catch (Exception e) {
                    log.error("Take photo by full press have a error:", e);
                    Platform.runLater(() -> {
                        hideButtonBox(true);
                    });
                }
            });
        } catch (Exception e) {
            log.error("Take photo by full press error:", e);
        }
    }

    /**
     * 用USB摄像头拍照
     */
    private void takeJoySpaceCameraPhoto()
    {
        // Webcam capture on the image pool. It saves the frame currently shown in cameraPhoto
        // (frozen because showCountDown removed the frame consumer first) and records the result
        // path for confirm.
        threadPoolManager.submitImageTask(() -> 
        {
            BufferedImage bufferedImage;
            String takePhotoDirStr = settingService.getWorkingDir() + "/Temp/cameraTemp/";
            File dir = new File(takePhotoDirStr);
            if (!dir.exists())
            {
                dir.mkdirs();
            }
            String tempUrl = settingService.getWorkingDir() + "/Temp/cameraTemp/" + UUID.randomUUID().toString().replace("-", "") + ".jpg";
            String noChangeUrl = settingService.getWorkingDir() + "/Temp/cameraTemp/" + UUID.randomUUID().toString().replace("-", "") + ".jpg";
            try 
            {
                Image image = cameraPhoto.getImage();
                bufferedImage = SwingFXUtils.fromFXImage(image, null);
                // With AiBlind and the people-frame tool, the full frame is saved as the no-change
                // copy and the head region from getHeadCropInfo, sized to the frame, becomes the
                // result.
                if (Constant.isAiBlind && settingService.getPeopleFrameTool()) 
                {
                    ImageIO.write(bufferedImage, "jpg", new File(noChangeUrl));
                    Constant.session.setAiBlindNoChangeUrl(noChangeUrl);
                    HeadCropInfo headCropInfo = takePhotoService.getHeadCropInfo((int)image.getWidth(), (int)image.getHeight());
                    Image croppedImage = takePhotoService.cropImageFast(image, headCropInfo.getX(), headCropInfo.getY(), headCropInfo.getWidth(), headCropInfo.getHeight());
                    bufferedImage = SwingFXUtils.fromFXImage(croppedImage, null);
                } 
                else 
                {
                    // Other sessions save the image held by joySpaceCameraService instead of
                    // converting the displayed frame.
                    bufferedImage = joySpaceCameraService.getBufferedImage();
                }
               ImageIO.write(bufferedImage, "jpg", new File(tempUrl));
            }
            catch (IOException e) 
            {
                // An IOException is rethrown unchecked, ending the task before tempImageDirStr is
                // set or the buttons are shown.
                throw new RuntimeException(e);
            }
            tempImageDirStr = tempUrl;
            // Unlike the SDK camera paths, the slot map and shot index advance here only for plain
            // templates, never for card or AiBlind sessions.
            if (!Constant.isAiBlind && !Constant.isCard && (Constant.session.getUserImageJsonArray().size() > 1)) 
            {
                JSONObject jsonObject = Constant.session.getUserImageJsonArray().getJSONObject(Constant.session.getCurrentTakePhotoNum());
                Constant.session.getTakePhotoMap().put(jsonObject.getString("id"), tempUrl);
                Constant.session.setCurrentTakePhotoNum(Constant.session.getCurrentTakePhotoNum() + 1);
            }
            hideButtonBox(true);
        });
    }

    /**
     * 显示倒计时并渲染图片
     */
    public void startRenderedImage()
    {
        // Hides retake and confirm, then queues showCountDown on the FX thread; the preview source
        // is started immediately after, on the calling thread.
        hideButtonBox(false);
        Platform.runLater(this::showCountDown);
        if (settingService.getTakePhotoTool()) 
        {
            startPhotoView();
        } else 
        {
            // 先移除旧的消费者，避免重复注册
            if (frameConsumer != null) {
                joySpaceCameraService.removeFrameConsumer(frameConsumer);
                log.debug("移除旧的帧消费者: {}", System.identityHashCode(frameConsumer));
            }
            
            // AiBlind with the people-frame tool cuts webcam frames to the whole pane; other
            // sessions cut to the slot's fitted size from initTakePhotoButton.
            if(Constant.isAiBlind && settingService.getPeopleFrameTool()) 
            {
                // 设置裁剪尺寸为预览面板大小
                joySpaceCameraService.setCutSize(cameraPhotoPaneWidth, cameraPhotoPaneHeight);
            } 
            else 
            {
                joySpaceCameraService.setCutSize(cameraPhotoImageWidth, cameraPhotoImageHeight);
            }
            
            // Each delivered webcam frame replaces cameraPhoto's image directly, with no further
            // cropping here.
            frameConsumer = image -> 
            {
                cameraPhoto.setImage(image);
            };
            joySpaceCameraService.registerFrameConsumer(frameConsumer);
            log.debug("注册新的帧消费者: {}", System.identityHashCode(frameConsumer));
        }
    }

    /**
     * 从设置服务中获取拍摄延时，显示在界面上
     */
    public void showCountDown()
    {
        countDownLabel.setText(String.valueOf(settingService.getTakePhotoDelay()));
        countDownLabel.setVisible(true);
        secondsRemaining.setValue(settingService.getTakePhotoDelay());
        File takePhotoDir = new File(takePhotoDirStr);
        // Empties the SDK camera's drop directory at the start of every countdown, before any
        // shutter is fired.
        takePhotoService.deleteFileByDir(takePhotoDir);
        timer.cancel();
        // One key frame per second, repeated for the configured delay. For example, delay 5 gives
        // ticks showing 4, 3, 2, 1 and 0, after which the Timeline ends.
        countdown = new Timeline(new KeyFrame(javafx.util.Duration.seconds(1), event -> 
        {
            if (!isReturn)
            {
                secondsRemaining.set(secondsRemaining.get() - 1);
                countDownLabel.setText(String.valueOf(secondsRemaining.get()));
                countDownEach = countDownEach - 1;
                countDownLabelEach.setText(I18nMessageUtils.getMessage("takephoto.countdown.seconds", countDownEach));
                // At zero the shot depends on the source: webcam capture after removing the frame
                // consumer, takePhotoByFull once a first SDK photo exists, otherwise takePhoto.
                if(secondsRemaining.get()==0)
                {
                    if (!settingService.getTakePhotoTool()) 
                    {
                        // USB 摄像头模式：拍照前移除帧消费者，停止刷新预览
                        if (frameConsumer != null) {
                            joySpaceCameraService.removeFrameConsumer(frameConsumer);
                            frameConsumer = null;  // 将引用设为 null，以便下次重新创建
                            log.debug("倒计时结束，已移除帧消费者");
                        }
                        takeJoySpaceCameraPhoto();
                        countDownLabel.setVisible(false);
                    }
                    else if(settingService.getTakePhotoTool() && !isFirstPhoto)
                    {
                        takePhotoByFull();
                        countDownLabel.setVisible(false);
                    }
                    else if(settingService.getTakePhotoTool())
                    {
                        takePhoto();
                        countDownLabel.setVisible(false);
                    }
                }
                else if(secondsRemaining.get()==2 && settingService.getTakePhotoTool() && isFirstPhoto)
                {
                    // For the first SDK camera shot the shutter fires when two seconds remain and
                    // the Timeline is stopped, so the zero branch never runs for it. With delay 5
                    // that happens on the third tick.
                    takePhoto();
                    countDownLabel.setVisible(false);
                    countdown.stop();
                    countdown.getKeyFrames().clear();
                }
            }
            else
            {
                countdown.stop();
                countdown.getKeyFrames().clear();
            }
        }));
        // The cycle count matches the delay, so the Timeline stops on its own after the zero tick.
        // Webcam mode starts it here; SDK camera mode waits for the first good live-view frame.
        countdown.setCycleCount(settingService.getTakePhotoDelay());
        if(!settingService.getTakePhotoTool())
        {
            countdown.play();
        }
    }

    /**
     * 返回上一级界面
     */
    public void returnProduct()
    {
        try 
        {
            timer.cancel();
            // Set before stopping the Timeline so a tick already queued on the FX thread takes the
            // stop branch rather than shooting.
            isReturn=true;
            countdown.stop();
            countdown.getKeyFrames().clear();
            // Consumers and temp files are cleaned before navigation, so no webcam frame is pushed
            // into the page being left and the saved photos are discarded.
            cleanupCameraConsumers();
            cleanupTempFiles();
            if(settingService.getTakePhotoTool()) 
            {
                isOpenView=false;
            }
            // Only after the loop flag and the Timeline are stopped does control go back to the
            // previous page.
            joySpaceJavafxBaseService.returnLowerLevel();
        } catch (Exception e) 
        {
            log.error("Return product have a error:{}", e.getLocalizedMessage());
        }
    }

    /**
     * 清理临时文件
     */
    private void cleanupTempFiles()
    {
        try
        {
            // 清除图片使用，释放文件锁定
            cameraPhoto.setImage(null);
            // 触发垃圾回收，强制释放文件句柄
            System.gc();
            // 短暂延迟，让系统完成资源清理
            Thread.sleep(300);
            // Deletes everything in cameraTemp, including the files whose paths were stored in the
            // session by the capture methods.
            String dirUrl = settingService.getWorkingDir() + "/Temp/cameraTemp/";
            File dir = new File(dirUrl);
            if (dir.exists()) 
            {
                takePhotoService.deleteFileByDir(dir);
                log.info("临时文件已清理");
            }
        } catch (Exception e) 
        {
            log.warn("清理临时文件时出错: ", e);
        }
    }

    /**
     * 清理相机帧消费者
     */
    private void cleanupCameraConsumers()
    {
        try 
        {
            if (frameConsumer != null) 
            {
                joySpaceCameraService.removeFrameConsumer(frameConsumer);
                log.debug("清理相机消费者: {}", System.identityHashCode(frameConsumer));
                frameConsumer = null;
            }
        } catch (Exception e)
        {
            log.warn("清理相机消费者时出错: ", e);
        }
    }

    /**
     * 初始化拍照按钮
     * 根据模板类型和屏幕方向布局预览元素
     */
    public void initTakePhotoButton() 
    {
        try 
        {
            final Screen screen = Screen.getPrimary();
            final double screenHeight = screen.getVisualBounds().getHeight();
            // Plain templates place cameraPhoto over the current slot; card and AiBlind sessions
            // simply fill the whole pane with both the photo and the mask.
            if (!Constant.isAiBlind && !Constant.isCard) 
            {
                boolean isMultiImageTemplate = Constant.session.getUserImageJsonArray().size() > 1;
                Template template = Constant.selfieTemplate;
                // Uses the current shot index, so calling this again after a confirm lays out the
                // next slot of a multi-slot template.
                JSONObject jsonObject = Constant.session.getUserImageJsonArray().getJSONObject(Constant.session.getCurrentTakePhotoNum());
                double userImageHeight = DpiUtil.mmToPixelByDpi(jsonObject.getDouble("height"), 360);
                double userImageWidth = DpiUtil.mmToPixelByDpi(jsonObject.getDouble("width"), 360);
                double templateWidth = DpiUtil.mmToPixelByDpi(template.getWidth(), 360);
                double templateHeight = DpiUtil.mmToPixelByDpi(template.getHeight(), 360);
                log.info(String.format("模板计算: pane=%.1fx%.1f, template=%.1fx%.1f, userImage=%.1fx%.1f, userPos=(%.1f,%.1f)", 
                        cameraPhotoPaneWidth, cameraPhotoPaneHeight, templateWidth, templateHeight, 
                        userImageWidth, userImageHeight, DpiUtil.mmToPixelByDpi(jsonObject.getDouble("x"), 360), 
                        DpiUtil.mmToPixelByDpi(jsonObject.getDouble("y"), 360)));
                // Template and slot go through the same mm-to-pixel conversion at 360, and this
                // factor maps template pixels onto the pane. For example, a 1000 px pane and a
                // 2000 px template give 0.5, so a slot at (400, 200) of 800×1200 shows at (200,
                // 100) as 400×600.
                double userImageScale = cameraPhotoPaneWidth / templateWidth;
                if (!isMultiImageTemplate) 
                {
                    double userImageX = DpiUtil.mmToPixelByDpi(jsonObject.getDouble("x"), 360);
                    double userImageY = DpiUtil.mmToPixelByDpi(jsonObject.getDouble("y"), 360);
                    double cameraPhotoX = userImageX * userImageScale;
                    double cameraPhotoY = userImageY * userImageScale;
                    double cameraPhotoHeight = userImageHeight * userImageScale;
                    double cameraPhotoWidth = userImageWidth * userImageScale;
                    cameraPhoto.setFitWidth(cameraPhotoWidth);
                    cameraPhoto.setFitHeight(cameraPhotoHeight);
                    cameraPhotoImageHeight = cameraPhotoHeight;
                    cameraPhotoImageWidth = cameraPhotoWidth;
                    cameraPhoto.setLayoutX(cameraPhotoX);
                    cameraPhoto.setLayoutY(cameraPhotoY);
                    // When the service has no cached template image, a local copy is looked up.
                    // The http server URL is switched to https, that URL plus /assets is stripped
                    // from the template image URL, and the working directory is prefixed. If the
                    // file is also missing, the overlay is set to null.
                    Image image = takePhotoService.getTemplateImage(Constant.session.getCurrentTemplateId());
                    if (image == null) 
                    {
                        String httpsServerUrl=settingService.getServerUrl().replace("http:","https:");
                        String imagePath = settingService.getWorkingDir() + Constant.session.getCurrentTemplateImageUrl().replace(httpsServerUrl+"/assets", "");
                        File file = new File(imagePath);
                        if(file.exists()) 
                        {
                            image = new Image(Files.newInputStream(file.toPath()));
                        }
                    }
                    templateMaskPhoto.setImage(image);
                    // A slot taller than wide fits the overlay to the pane width; otherwise it
                    // fits to the pane height. The aspect ratio is preserved in both cases.
                    if (cameraPhotoImageHeight > cameraPhotoImageWidth) 
                    {
                        templateMaskPhoto.setFitWidth(cameraPhotoPaneWidth);
                    } else 
                    {
                        templateMaskPhoto.setFitHeight(cameraPhotoPaneHeight);
                    }
                    templateMaskPhoto.setPreserveRatio(true);
                } 
                else 
                {
                    // 多图模板预览：根据 userImage 的实际宽高比来缩放预览框
                    double availableWidth = cameraPhotoPaneWidth;
                    // For example, a 1000×700 pane with an 800×1200 slot gives scales 1.25 and
                    // 0.583. The smaller one yields 466.7×700, centred at x 266.7 and y 0.
                    double availableHeight = cameraPhotoPaneHeight;
                    double scaleX = availableWidth / userImageWidth;
                    double scaleY = availableHeight / userImageHeight;
                    double maxScale = Math.min(scaleX, scaleY);  // 取较小的缩放，保证完整放入可用区域
                    double cameraPhotoWidth = userImageWidth * maxScale;
                    double cameraPhotoHeight = userImageHeight * maxScale;
                    cameraPhoto.setFitWidth(cameraPhotoWidth);
                    cameraPhoto.setFitHeight(cameraPhotoHeight);
                    cameraPhotoImageHeight = cameraPhotoHeight;
                    cameraPhotoImageWidth = cameraPhotoWidth;
                    // 居中显示
                    cameraPhoto.setLayoutX((cameraPhotoPaneWidth - cameraPhotoWidth) / 2);
                    cameraPhoto.setLayoutY((cameraPhotoPaneHeight - cameraPhotoHeight) / 2);
                    log.info(String.format("多图模板预览图: userImage=%.1fx%.1f, 缩放后=%.1fx%.1f, 缩放因子=%.3f, available=%.1fx%.1f",
                            userImageWidth, userImageHeight, cameraPhotoWidth, cameraPhotoHeight, maxScale, availableWidth, availableHeight));
                }
            } 
            else 
            {
                if(!settingService.getTakePhotoTool()) 
                {
                    cameraPhoto.setFitWidth(cameraPhotoPaneWidth);
                    cameraPhoto.setFitHeight(cameraPhotoPaneHeight);
                    cameraPhotoImageHeight = cameraPhotoPaneHeight;
                    cameraPhotoImageWidth = cameraPhotoPaneWidth;
                } else 
                {
                    cameraPhoto.setFitWidth(cameraPhotoPaneWidth);
                    cameraPhoto.setFitHeight(cameraPhotoPaneHeight);
                    cameraPhotoImageHeight = cameraPhotoPaneHeight;
                    cameraPhotoImageWidth = cameraPhotoPaneWidth;
                }
                maskCardPhoto.setPreserveRatio(true);
                maskCardPhoto.setFitWidth(cameraPhotoPaneWidth);
                maskCardPhoto.setFitHeight(cameraPhotoPaneHeight);
            }
            takePhotoPromptTitle.setFont(CustomFontManager.getInstance().getCustomFont("NORMAL", 30));
            takePhotoPromptHBox.setAlignment(Pos.CENTER);
            takePhotoPromptHBox.setCache(true);
            // In portrait the prompt sits at 10% of the screen height; in landscape it sits at 3%
            // of the border pane's height and is centred horizontally in it.
            if (isPortraitOrientation) 
            {
                takePhotoPromptHBox.setLayoutY(screenHeight * 0.1);
            } else 
            {
                takePhotoPromptHBox.setLayoutY(borderPane.getPrefHeight() * 0.03);
                takePhotoPromptHBox.setLayoutX((borderPane.getPrefWidth() - takePhotoPromptHBox.getPrefWidth()) / 2);
            }
        } catch (Exception e) 
        {
            log.error("Init takePhoto button have a err", e);
        }
    }

    /**
     * 重拍
     */
    public void reshootButtonClick() 
    {
        // A retake is allowed only while at least one full delay of budget remains. For example,
        // with delay 5 it is refused once countDownEach falls below 5.
        if(countDownEach>=settingService.getTakePhotoDelay())
        {
            hideButtonBox(false);
            countdown.stop();
            countdown.getKeyFrames().clear();
            tempImageDirStr = null;
            if (Constant.session.getUserImageJsonArray().size() > 1) 
            {
                // A multi-slot shot has already advanced the index, so it is stepped back to
                // retake the same slot. The new shot is put under the same slot id, replacing the
                // old path in the map.
                Constant.session.setCurrentTakePhotoNum(Constant.session.getCurrentTakePhotoNum() - 1);
            }
            JSONObject jsonObject = Constant.session.getUserImageJsonArray().getJSONObject(Constant.session.getCurrentTakePhotoNum());
            Constant.session.getUserImageJsonArray().remove(jsonObject.getString("id"));
            Platform.runLater(() -> 
            {
                // The prompt is refreshed on the FX thread with the same eight-counts-as-four rule
                // before the preview restarts.
                int totalNum = Constant.session.getUserImageJsonArray().size() == 8 ? 4 : Constant.session.getUserImageJsonArray().size();
                takePhotoPromptTitle.setText(I18nMessageUtils.getMessage("takephoto.prompt.shooting.progress", (Constant.session.getCurrentTakePhotoNum() + 1), totalNum));
            });
            startRenderedImage();
        }
        else
        {
            showModal("提示", "已超过总用时，不可再重新拍照");
        }

    }

    /**
     * 确定
     */
    public void confirmButtonClick() 
    {
        // Buttons are hidden first; the branches that find no result yet show them again.
        hideButtonBox(false);
        try 
        {
            String tempUrl = tempImageDirStr;
            // Card and AiBlind sessions need a result path before moving on. Card goes to the
            // preview page and AiBlind to its own page with this screen's voice URL. An empty path
            // shows a "processing" notice and re-shows the buttons.
            if (Constant.isCard) 
            {
                if (StrUtil.isNotEmpty(tempUrl))
                {
                    Constant.session.setAiBlindTmpUrl(tempUrl);
                    Platform.runLater(() -> 
                    {
                        joySpaceJavafxBaseService.initJavafFxXml("/fxml/camera/previewPhoto.fxml");
                    });
                } 
                else 
                {
                    showModal("提示", "正在处理照片请稍候");
                    hideButtonBox(true);
                }
            } 
            else if (Constant.isAiBlind)
            {
                if (StrUtil.isNotEmpty(tempUrl)) 
                {
                    Constant.session.setAiBlindTmpUrl(tempUrl);
                    Platform.runLater(() -> 
                    {
                        // 设置下一个界面的语音
                        joySpaceJavafxBaseService.setVoice(mediaStr);
                        joySpaceJavafxBaseService.initJavafFxXml("/fxml/camera/aiBlindMain.fxml");
                    });
                } 
                else 
                {
                    showModal("提示", "正在处理照片请稍候");
                    hideButtonBox(true);
                }
            } 
            else 
            {
                // A plain single-slot template goes to the preview page, or, when the session is
                // in retry mode, calls takePhotoService.init instead.
                if (Constant.session.getUserImageJsonArray().size() == 1) 
                {
                    if (StrUtil.isNotEmpty(tempUrl)) 
                    {
                        Constant.session.setAiBlindTmpUrl(tempUrl);
                        if(!Constant.session.getRetryTakePhoto()) 
                        {
                            Platform.runLater(() -> 
                            {
                                joySpaceJavafxBaseService.initJavafFxXml("/fxml/camera/previewPhoto.fxml");
                            });
                        } 
                        else 
                        {
                            Platform.runLater(() -> 
                            {
                                takePhotoService.init();
                            });
                        }
                    } 
                    else 
                    {
                        showModal("提示", "正在处理照片请稍候");
                        hideButtonBox(true);
                    }
                } 
                else 
                {
                    int totalNum = Constant.session.getUserImageJsonArray().size() == 8 ? 4 : Constant.session.getUserImageJsonArray().size();
                    // Multi-slot capture finishes only when the map holds totalNum distinct slot
                    // ids. For example, with three slots the first confirm sees 1 ≠ 3, so it shows
                    // shot 2 of 3, lays out slot 1 and restarts the preview.
                    if (Constant.session.getTakePhotoMap().size() != totalNum) 
                    {
                        Platform.runLater(() -> 
                        {
                            takePhotoPromptTitle.setText(I18nMessageUtils.getMessage("takephoto.prompt.shooting.progress", (Constant.session.getCurrentTakePhotoNum() + 1), totalNum));
                        });
                        initTakePhotoButton();
                        startRenderedImage();
                    } 
                    else 
                    {
                        if(!Constant.session.getRetryTakePhoto()) 
                        {
                            Platform.runLater(() -> 
                            {
                                joySpaceJavafxBaseService.initJavafFxXml("/fxml/camera/previewPhoto.fxml");
                            });
                        } 
                        else 
                        {
                            Platform.runLater(() -> 
                            {
                                takePhotoService.init();
                            });
                        }
                    }
                }
            }
        } catch (Exception e) 
        {
            log.error("Take photo confirm have a err:", e);
        }
    }

    /**
     * 显示和隐藏重拍和确定按钮
     */
    private void hideButtonBox(boolean visible) 
    {
        // Sets the retake and confirm box to the given visibility: true shows it, false hides it.
        // The box is the one initialize built for the screen orientation.
        if (isPortraitOrientation)
        {
            buttonHBox.setVisible(visible);
        } 
        else 
        {
            buttonVBox.setVisible(visible);
        }
    }

    /**
     * Spring 容器销毁前清理资源
     */
    @PreDestroy
    public void cleanSDK() 
    {
        // Runs when the Spring container destroys the bean. It cancels the Timer, stops the
        // Timeline, stops live view in SDK camera mode and removes any webcam frame consumer.
        log.info("TakePhotoController 正在清理资源...");
        
        // 清理 Timer
        if (timer != null) 
        {
            timer.cancel();
            timer = null;
        }
        
        // 清理 Timeline
        if (countdown != null) 
        {
            countdown.stop();
            countdown = null;
        }
        
        // 停止实时取景
        if (settingService.getTakePhotoTool()) 
        {
            joySpaceCanonCameraService.stopLiveView();
        }
        
        // 清理相机消费者
        cleanupCameraConsumers();
        
        log.info("TakePhotoController 资源已清理");
    }
}

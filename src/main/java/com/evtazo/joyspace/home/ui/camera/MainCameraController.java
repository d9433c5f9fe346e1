/*
 * Builds the capture home menu and sends each choice on to the next page. initialize sizes the
 * panel and back button to the primary screen, lays out image buttons in a column or a row
 * depending on screen shape, and starts a camera on a pool thread. The take-photo-tool setting
 * picks which of two camera services it uses. Every button click goes through selectFunction,
 * which takes the base class's masker lock and writes the mode flags into shared Constant state.
 * It then loads the next FXML page, asks the server whether AI mode is allowed, or, for offline
 * photo mode, builds a fixed local product and copies its placeholder image first. The lock is
 * released with hideMasker, on the FX thread when the work ends in a callback or pool task.
 */
package com.evtazo.joyspace.home.ui.camera;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.evtazo.joyspace.home.config.ThreadPoolManager;
import com.evtazo.joyspace.home.model.Constant;
import com.evtazo.joyspace.home.model.Product;
import com.evtazo.joyspace.home.model.Template;
import com.evtazo.joyspace.home.scheme.CustomFontManager;
import com.evtazo.joyspace.home.sdk.LiveViewSDK;
import com.evtazo.joyspace.home.service.PrintStationService;
import com.evtazo.joyspace.home.service.SettingService;
import com.evtazo.joyspace.home.service.camera.JoySpaceCameraService;
import com.evtazo.joyspace.home.service.camera.JoySpaceCanonCameraService;
import com.evtazo.joyspace.home.service.camera.base.JoySpaceJavafxBaseService;
import com.evtazo.joyspace.home.util.CustomModalUtils;
import com.evtazo.joyspace.home.util.I18nMessageUtils;
import com.evtazo.joyspace.home.util.OkHttpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Screen;

import javax.annotation.Resource;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;

/**
 * ************   拍摄主界面    ***********
 */
@Controller
public class MainCameraController extends BaseMaskerController {

    private static final Logger log = LoggerFactory.getLogger(MainCameraController.class);

    /**
     * Scene switcher bound to the bean qualified "main"; close returns to the first scene through
     * it and selectFunction loads each next FXML page with it.
     */
    @Resource
    @Qualifier("main")
    private JoySpaceJavafxBaseService joySpaceJavafxBaseService;

    /**
     * Used only when the take-photo-tool setting is off: initialize lists cameras and then starts
     * capture with an empty argument.
     */
    @Resource
    private JoySpaceCameraService joySpaceCameraService;

    /**
     * Camera service used when the take-photo-tool setting is on; startCamera checks isRunning,
     * starts the camera and then retries live view.
     */
    @Resource
    private JoySpaceCanonCameraService joySpaceCanonCameraService;


    /**
     * Runs camera start-up as common tasks and the offline product setup as a network task, all
     * off the FX thread.
     */
    @Resource
    private ThreadPoolManager threadPoolManager;


    @FXML
    private Button exitButton;


    /**
     * Root area sized in initialize; initButton adds the button box to it, and modals are shown
     * over it.
     */
    @FXML
    private Pane borderPane;


    @FXML
    private AnchorPane mainPane;


    /**
     * Supplies the offline-mode, take-photo-tool, server URL, camera orientation and working
     * directory settings read in this class.
     */
    @Autowired
    private SettingService settingService;

    /**
     * Supplies the session id sent with the AI permission check.
     */
    @Resource
    private PrintStationService printStationService;

    /**
     * Its DLLs are loaded just before startCamera when the take-photo-tool setting is on.
     */
    @Resource
    private LiveViewSDK liveViewSDK;


    @FXML
    public void initialize() {

        Screen screen = Screen.getPrimary();
        double screenHeight = screen.getVisualBounds().getHeight();
        double screenWidth = screen.getVisualBounds().getWidth();
        CustomFontManager fontManager = CustomFontManager.getInstance();
        // The panel takes 98% of the visible bounds and is centered: on a 1920-wide screen it is
        // 1881.6 wide, with layoutX (1920 - 1881.6) / 2 = 19.2.
        double borderPaneWidth = screenWidth * 0.98;
        double borderPaneHeight = screenHeight * 0.98;

        borderPane.setPrefSize(borderPaneWidth, borderPaneHeight);
        borderPane.setLayoutX((screenWidth - borderPaneWidth) / 2);
        borderPane.setLayoutY((screenHeight - borderPaneHeight) / 2);


        exitButton.setText(I18nMessageUtils.getMessage("back.button.message"));
        exitButton.setFont(fontManager.getCustomFont("NORMAL", 32));
        exitButton.setPrefSize(200, 100);
        exitButton.setLayoutY(20);
        // Puts the back button a fifteenth of the screen width from the left, e.g. 1920 * 0.2 / 3
        // = 128.
        exitButton.setLayoutX(screenWidth * 0.2 / 3);
        // 屏幕竖装状态
        boolean isPortraitOrientation = screenWidth < screenHeight;
        // Equal width and height count as landscape, since the portrait test is a strict
        // less-than.
        initButton(isPortraitOrientation, borderPaneWidth, borderPaneHeight);
        // Camera start-up runs as a pool task rather than on the FX thread; any exception is
        // wrapped in a RuntimeException inside that task.
        threadPoolManager.submitCommonTask(() -> {

            try {
                if (!settingService.getTakePhotoTool()){
                    joySpaceCameraService.getCameraList();
                    joySpaceCameraService.startCapture("");
                }else {
                    // 加载DLL
                    liveViewSDK.loadDlls();
                    // startCamera submits yet another common task, so this task ends once the DLLs
                    // are loaded.
                    startCamera();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

    }

    /**
     * Creates the four function buttons, gives each an orientation-specific image and adds them to
     * borderPane. templateBtn gets no id, so selectFunction reads null for it and treats it as the
     * template case.
     */
    private void initButton(boolean isPortraitOrientation, double borderPaneWidth, double borderPaneheight) {

        Button photoBtn = new Button();
        Button idCardBtn = new Button();
        Button aiBlindBtn = new Button();
        Button templateBtn = new Button();

        photoBtn.setId("photoBtn");
        idCardBtn.setId("idCardBtn");
        aiBlindBtn.setId("aiBlindBtn");
        photoBtn.setBackground(new Background(new BackgroundFill(Color.TRANSPARENT, null, null)));
        idCardBtn.setBackground(new Background(new BackgroundFill(Color.TRANSPARENT, null, null)));
        aiBlindBtn.setBackground(new Background(new BackgroundFill(Color.TRANSPARENT, null, null)));
        templateBtn.setBackground(new Background(new BackgroundFill(Color.TRANSPARENT, null, null)));

        // All four route to selectFunction, which tells them apart only by node id.
        photoBtn.addEventFilter(MouseEvent.MOUSE_CLICKED, this::selectFunction);
        idCardBtn.addEventFilter(MouseEvent.MOUSE_CLICKED, this::selectFunction);
        aiBlindBtn.addEventFilter(MouseEvent.MOUSE_CLICKED, this::selectFunction);
        templateBtn.addEventFilter(MouseEvent.MOUSE_CLICKED, this::selectFunction);

        // Portrait buttons take 80% of the panel width, landscape ones 24%: for a 1881.6-wide
        // panel, 1881.6 * 0.24 = 451.6 each, so four fill about 96% of a row.
        double btnWidth = isPortraitOrientation ? borderPaneWidth * 0.8 : borderPaneWidth * 0.24;

        // When a resource is missing the button keeps no graphic and no text, yet it is still
        // added and still takes clicks.
        InputStream photoInputStarem = isPortraitOrientation ?
                this.getClass().getResourceAsStream("/images/camera/main/photo.png")
                : this.getClass().getResourceAsStream("/images/camera/main/photo_horizontal.png");

        if (photoInputStarem != null) {
            Image photoImage = new Image(photoInputStarem);

            ImageView photoImageView = new ImageView(photoImage);
            photoImageView.setPreserveRatio(true);
            // With the ratio preserved, fitting the width sets the button's height from the
            // image's aspect.
            photoImageView.setFitWidth(btnWidth);

            photoBtn.setGraphic(photoImageView);
            photoBtn.setCache(true);
        }

        InputStream idCardInputStarem = isPortraitOrientation ? this.getClass().getResourceAsStream("/images/camera/main/idCard.png") : this.getClass().getResourceAsStream("/images/camera/main/idCard_horizontal.png");

        if (idCardInputStarem != null) {
            Image idCardImage = new Image(idCardInputStarem);

            ImageView idCardImageView = new ImageView(idCardImage);
            idCardImageView.setPreserveRatio(true);
            idCardImageView.setFitWidth(btnWidth);

            idCardBtn.setGraphic(idCardImageView);
            idCardBtn.setCache(true);
        }

        InputStream aiBlindInputStarem = isPortraitOrientation ? this.getClass().getResourceAsStream("/images/camera/main/aiBlind.png") : this.getClass().getResourceAsStream("/images/camera/main/aiBlind_horizontal.png");

        if (aiBlindInputStarem != null) {
            Image aiBlindImage = new Image(aiBlindInputStarem);

            ImageView aiBlindImageView = new ImageView(aiBlindImage);
            aiBlindImageView.setPreserveRatio(true);
            aiBlindImageView.setFitWidth(btnWidth);

            aiBlindBtn.setGraphic(aiBlindImageView);
            aiBlindBtn.setCache(true);
        }

        InputStream templateInputStarem = isPortraitOrientation ? this.getClass().getResourceAsStream("/images/camera/main/template.png") : this.getClass().getResourceAsStream("/images/camera/main/template_horizontal.png");

        if (templateInputStarem != null) {
            Image templateImage = new Image(templateInputStarem);

            ImageView templateImageView = new ImageView(templateImage);
            templateImageView.setPreserveRatio(true);
            templateImageView.setFitWidth(btnWidth);

            templateBtn.setGraphic(templateImageView);
            templateBtn.setCache(true);
        }

        // Offline mode shows only photo and template; child order sets display order, top to
        // bottom or left to right.
        if (isPortraitOrientation) {
            VBox vBox = new VBox();
            vBox.setAlignment(Pos.CENTER);
            // 离线模式：只显示照片打印和模板打印按钮
            if (settingService.getOfflineMode()) {
                vBox.getChildren().addAll(photoBtn, templateBtn);
            } else {
                vBox.getChildren().addAll(photoBtn, aiBlindBtn, templateBtn, idCardBtn);
            }

            vBox.setLayoutY(250);
            // A 10% left offset plus 80% button width centers the column: for a 1058.4-wide panel,
            // x = 105.84. The top stays at 250 whatever the screen height.
            vBox.setLayoutX(borderPaneWidth * 0.1);
            borderPane.getChildren().add(vBox);
        } else {
            HBox hBox = new HBox();
            hBox.setAlignment(Pos.CENTER);
            // 离线模式：只显示照片打印和模板打印按钮
            if (settingService.getOfflineMode()) {
                hBox.getChildren().addAll(photoBtn, templateBtn);
            } else {
                hBox.getChildren().addAll(photoBtn, aiBlindBtn, templateBtn, idCardBtn);
            }
            // The landscape row spans the full width and 60% of the height, starting 15% down,
            // with buttons centered in it.
            hBox.setPrefHeight(borderPaneheight * 0.6);
            hBox.setPrefWidth(borderPaneWidth);
            hBox.setLayoutY(borderPaneheight * 0.15);
            hBox.setBackground(new Background(new BackgroundFill(Color.TRANSPARENT, null, null)));
            borderPane.getChildren().add(hBox);
        }
    }

    /**
     * 点击返回
     */
    public void close() {
        joySpaceJavafxBaseService.returnFirstScene();
    }


    /**
     * 开始拍摄页面
     */
    public void selectFunction(MouseEvent mouseEvent) {
        // The cast holds because only the buttons built in initButton register this handler;
        // templateBtn gives a null id here.
        String functionId = ((Button) mouseEvent.getSource()).getId();

        // 检查是否已有流程在进行中
        if (isProcessing()) {
            // Rejected clicks return before any mode flag changes, so the running flow keeps its
            // flags.
            log.debug("已有操作正在进行中，跳过本次点击: {}", functionId);
            return;
        }

        // 显示蒙版并开始处理，带超时保护
        if (!showMaskerAndStartProcessing(15000L)) {
            // The base class gets 15000 as the timeout; a false result means another flow took the
            // lock first, so there is nothing to release here.
            log.debug("无法开始处理，已有操作正在进行中");
            return;
        }

        // 每次点击都重置标志位，避免上次操作影响后续操作
        // 同时确保互斥：只能有一个为true
        if ("photoBtn".equals(functionId)) {
            // The flags are static Constant state; idCardBtn and templateBtn (null id) both fall
            // into the else branch with both flags false.
            Constant.isCard = true;  // 照片打印模式
            Constant.isAiBlind = false;
        } else if ("aiBlindBtn".equals(functionId)) {
            Constant.isCard = false;
            Constant.isAiBlind = true;   // AI换装模式
        } else {
            Constant.isCard = false;  // 其他模式（模板打印等）
            Constant.isAiBlind = false;
        }

        // 离线模式：照片打印跳过服务器请求，直接使用本地模板
        if ("photoBtn".equals(functionId) && settingService.getOfflineMode()) {
            // The masker stays up until the pool task in selectOfflineProductAndJump hides it.
            selectOfflineProductAndJump();
            return;
        }

        if ("aiBlindBtn".equals(functionId)) {
            // 检查是否可以使用ai盲盒功能
            Map<String, Object> params = new HashMap<>();
            params.put("sessionId", printStationService.getSessionId());
            // The request is async, so selectFunction returns with the masker still shown; OkHttp
            // callbacks run off the FX thread, so every UI change here goes through
            // Platform.runLater.
            OkHttpUtil.doGetAsync(settingService.getServerUrl() + "/homeApi/v2/homeTouch/checkAi", params, new Callback() {
                @Override
                public void onFailure(@NotNull Call call, @NotNull IOException e) {
                    Platform.runLater(() -> {
                        hideMasker();
                        // A network failure shows the same no-permission message as a denied
                        // check.
                        CustomModalUtils.showModal("提示", I18nMessageUtils.getMessage("print.not.have.ai.permission.message"), borderPane);
                    });
                }

                @Override
                public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                    // Only a 200 with a body is parsed; "result" equal to 1 grants access, and any
                    // other value, including a missing key read as 0, shows the denial.
                    if (response.code() == 200 && response.body() != null) {
                        JSONObject jsonObject = JSONObject.parseObject(response.body().string());
                        if (jsonObject.getIntValue("result") == 1) {
                            Platform.runLater(() -> {
                                hideMasker();
                                // AI mode opens the same preview FXML as photo and template modes,
                                // differing only in the flags set above.
                                joySpaceJavafxBaseService.initJavafFxXml("/fxml/camera/previewPhotoByControlsfx.fxml");
                            });
                        } else {
                            Platform.runLater(() -> {
                                hideMasker();
                                CustomModalUtils.showModal("提示", I18nMessageUtils.getMessage("print.not.have.ai.permission.message"), borderPane);
                            });
                        }
                    } else {
                        // 即使非 200 或 body 为空，也需要释放锁
                        Platform.runLater(() -> hideMasker());
                    }
                }
            });
        } else {
            // 非 AI 模式（照片、证件照、模板），在此处释放锁
            if ("idCardBtn".equals(functionId)) {
                // This handler runs on the FX thread, so the lock is released right away, before
                // the scene load.
                hideMasker();
                joySpaceJavafxBaseService.initJavafFxXml("/fxml/camera/idCardTemp.fxml");
            } else {
                hideMasker();
                // Reached by online photo and by templateBtn, whose id is null.
                joySpaceJavafxBaseService.initJavafFxXml("/fxml/camera/previewPhotoByControlsfx.fxml");
            }
        }
    }

    /**
     * Runs on a pool thread. The isRunning check keeps a second initialize from starting the
     * camera twice.
     */
    private void startCamera() {
        // Repeats the setting check made in initialize and submits its own common task, so
        // start-up runs on yet another pool thread.
        if (settingService.getTakePhotoTool()) {
            threadPoolManager.submitCommonTask(() -> {
                try {
                    // 启动前先检查当前状态
                    if (!joySpaceCanonCameraService.isRunning()) {
                        int cameraStatus = joySpaceCanonCameraService.startCanonCamera();
                        // A status of 97 or 1 from the camera start call ends the task without
                        // starting live view; any other value goes on to live view.
                        if (cameraStatus == 97|| cameraStatus == 1) {
                            return;
                        } else {
                            int startLiveView = joySpaceCanonCameraService.startLiveView();
                            // Live view is tried once, then retried up to 5 times at 1-second gaps
                            // until it returns 0. That is at most 6 calls over about 5 seconds; if
                            // all fail, the task just ends.
                            int maxRetry = 5;
                            int i = 0;
                            while (i < maxRetry && startLiveView != 0) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    // Restores the interrupt flag before throwing; the outer catch
                                    // then logs the RuntimeException.
                                    Thread.currentThread().interrupt();
                                    throw new RuntimeException(e);
                                }
                                startLiveView = joySpaceCanonCameraService.startLiveView();
                                i++;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Failures here are only logged; no modal is shown.
                    log.error("Start camera have a err:", e);
                }

            });
        }
    }

    /**
     * 离线模式：选择本地产品并跳转到拍照页面
     */
    private void selectOfflineProductAndJump() {
        // selectFunction has already set photo mode and holds the masker; this task releases it on
        // both success and failure.
        threadPoolManager.submitNetworkTask(() -> {
            try {
                // 离线模式：使用本地模板 38_v1（默认使用 102mm x 152mm 尺寸）
                // 实际尺寸将在后面根据相机方向动态调整
                String productJson = "{\n" +
                        "  \"state\": 0,\n" +
                        "  \"result\": {\n" +
                        "    \"id\": 38,\n" +
                        "    \"version\": 1,\n" +
                        "    \"name\": \"6寸照片\",\n" +
                        "    \"type\": 0,\n" +
                        "    \"printResolution\": 360,\n" +
                        "    \"scenes\": [\n" +
                        "      {\n" +
                        "        \"id\": 38,\n" +
                        "        \"name\": \"\",\n" +
                        "        \"index\": 0,\n" +
                        "        \"type\": \"page\",\n" +
                        "        \"width\": 102,\n" +
                        "        \"height\": 152,\n" +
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
                        "              {\n" +
                        "                \"id\": 988,\n" +
                        "                \"type\": \"user\",\n" +
                        "                \"x\": 0,\n" +
                        "                \"y\": 0,\n" +
                        "                \"width\": 102,\n" +
                        "                \"height\": 152,\n" +
                        "                \"angleClip\": 0,\n" +
                        "                \"bgcolor\": \"\",\n" +
                        "                \"resourceURL\": \"https://assets.example/assets/template/preview/38_v1/images/UserImagePlaceHolder.png\",\n" +
                        "                \"thumResourceURL\": \"\",\n" +
                        "                \"editResourceURL\": \"\"\n" +
                        "              }\n" +
                        "            ]\n" +
                        "          },\n" +
                        "          {\n" +
                        "            \"id\": 3,\n" +
                        "            \"type\": \"front\",\n" +
                        "            \"images\": []\n" +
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
                        "}";

                // 解析 JSON 并设置到 Constant
                JSONObject jsonObject = JSONObject.parseObject(productJson);
                // The fixed product JSON above has one scene with four layers, and only the image
                // layer holds an entry, a single user image.
                JSONObject result = jsonObject.getJSONObject("result");
                JSONArray scenes = result.getJSONArray("scenes");

                // 根据相机方向动态设置模板尺寸
                String cameraOrientation = settingService.getCameraOrientation();
                // A value starting with the portrait-mount label gives 102 x 152, anything else
                // 152 x 102. Only Constant.selfieTemplate gets these sizes; the scene JSON kept in
                // the session still says 102 x 152.
                boolean isPortrait = cameraOrientation.startsWith("相机竖装");
                double templateWidth = isPortrait ? 102 : 152;
                double templateHeight = isPortrait ? 152 : 102;

                log.info("离线模式设置模板，相机方向: {}, 是否竖版: {}, 宽: {}mm, 高: {}mm", 
                        cameraOrientation, isPortrait, templateWidth, templateHeight);

                // 设置模板尺寸到 Template 对象
                Template selfieTemplate = new Template();
                selfieTemplate.setWidth(templateWidth);
                selfieTemplate.setHeight(templateHeight);
                // Replaces any earlier selfie template in shared Constant state with a new object
                // holding only width and height.
                Constant.selfieTemplate = selfieTemplate;

                // 设置产品信息
                Constant.session.setCurrentTemplateId(scenes.getJSONObject(0).getInteger("id"));
                // The session gets template id 38 from the first scene and the raw JSON string
                // unchanged.
                Constant.session.setProductInformationStr(productJson);

                // 创建 Product 对象并设置
                Constant.product = new Product();
                // Product fields are set by hand to match the JSON: id 38, the same name, zero
                // price, empty description.
                Constant.product.setId(38L);
                Constant.product.setName("6寸照片");
                Constant.product.setMoney(0.0);
                Constant.product.setDescription("");

                // 设置用户图片占位信息
                JSONArray layers = scenes.getJSONObject(0).getJSONArray("layers");
                // Takes the images array of the first layer typed "image" (here layer 2, with one
                // user image) and stops there; with no such layer, the session's array is left as
                // it was.
                for (int i = 0; i < layers.size(); i++) {
                    JSONObject layer = layers.getJSONObject(i);
                    if ("image".equals(layer.getString("type"))) {
                        Constant.session.setUserImageJsonArray(layer.getJSONArray("images"));
                        break;
                    }
                }

                // 复制模板图片到工作目录
                copyTemplateImage();

                // 跳转到拍照示例页面
                Platform.runLater(() -> {
                    // Reached only after the copy succeeds, so the placeholder file exists and
                    // localProductPathStr is set before the page loads.
                    hideMasker();
                    joySpaceJavafxBaseService.initJavafFxXml("/fxml/camera/aiPeopleExample.fxml");
                });

            } catch (Exception e) {
                // Any failure, including a missing placeholder resource or a null orientation
                // setting, releases the masker and shows the exception message in a modal.
                log.error("离线模式选择产品失败", e);
                Platform.runLater(() -> {
                    hideMasker();
                    CustomModalUtils.showModal("错误", "加载产品信息失败：" + e.getMessage(), borderPane);
                });
            }
        });
    }

    /**
     * 复制模板图片到工作目录
     */
    private void copyTemplateImage() throws java.io.IOException {
        // 获取工作目录
        String workingDir = settingService.getWorkingDir();

        // 目标路径：Templates/preview/38_v1/images/UserImagePlaceHolder.png
        java.nio.file.Path targetDir = java.nio.file.Paths.get(workingDir, "Templates", "preview", "38_v1", "images");
        // createDirectories also makes missing parents, so a fresh working directory gets the
        // whole Templates/preview/38_v1/images chain.
        if (!java.nio.file.Files.exists(targetDir)) {
            java.nio.file.Files.createDirectories(targetDir);
        }

        java.nio.file.Path targetFile = targetDir.resolve("UserImagePlaceHolder.png");

        // 从资源文件复制到工作目录（使用源文件名）
        try (java.io.InputStream is = getClass().getResourceAsStream("/images/camera/UserImagePlaceHolder.png")) {
            if (is != null) {
                // REPLACE_EXISTING overwrites the file on every offline photo selection instead of
                // failing when it already exists.
                java.nio.file.Files.copy(is, targetFile, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                log.info("模板图片已复制到: {}", targetFile);
            } else {
                // The IOException reaches the catch in selectOfflineProductAndJump, and the
                // session path is then left unset.
                throw new java.io.IOException("无法找到资源文件: /images/camera/UserImagePlaceHolder.png");
            }
        }

        // 设置用户图片路径
        Constant.session.setLocalProductPathStr(targetFile.toString());
    }

}

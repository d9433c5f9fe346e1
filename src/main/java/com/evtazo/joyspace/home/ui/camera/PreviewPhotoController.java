/*
 * Shows the captured photo composited into the chosen template, then runs the print or pay flow
 * that follows. On load, initialize sizes the layout for portrait or landscape and composites the
 * photo on the image thread pool. It writes the result path back into Constant.session. The
 * confirm button then either prints locally in offline mode or creates a server order on the
 * network pool, and a 3-second poll waits for a paid state before switching to a printing modal.
 * Session data (photo path, order input, order id, photo map) is shared with other screens. Two
 * AtomicBoolean locks plus the timeline fields keep taps and poll ticks from overlapping.
 */
package com.evtazo.joyspace.home.ui.camera;

import cn.hutool.core.io.FileUtil;
import cn.hutool.extra.qrcode.QrCodeUtil;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;
import com.evtazo.joyspace.home.config.ThreadPoolManager;
import com.evtazo.joyspace.home.model.Constant;
import com.evtazo.joyspace.home.model.OrderInput;
import com.evtazo.joyspace.home.model.OrderItemInput;
import com.evtazo.joyspace.home.queue.TaskQueue;
import com.evtazo.joyspace.home.scheme.CustomFontManager;
import com.evtazo.joyspace.home.service.SettingService;
import com.evtazo.joyspace.home.service.SystemService;
import com.evtazo.joyspace.home.service.camera.JoySpaceVoiceLoopPlayService;
import com.evtazo.joyspace.home.service.camera.PreviewPhotoService;
import com.evtazo.joyspace.home.service.camera.TakePhotoService;
import com.evtazo.joyspace.home.service.camera.base.JoySpaceJavafxBaseService;
import com.evtazo.joyspace.home.service.oss.IOssUploadService;
import com.evtazo.joyspace.home.util.DpiUtil;
import com.evtazo.joyspace.home.util.FastImageCompositor;
import com.evtazo.joyspace.home.util.I18nMessageUtils;
import com.evtazo.joyspace.home.util.OkHttpUtil;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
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
import javafx.util.Duration;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;

/**
 * @Description: 照片合相中预览界面
 */
@Controller
public class PreviewPhotoController extends BaseMaskerController {

    private final Logger logger = LoggerFactory.getLogger(PreviewPhotoController.class);

    /**
     * Shows the composited photo; its image is set only from the background compositing task,
     * after it has written the output file.
     */
    @FXML
    public ImageView maxPhoto;
    @FXML
    public ImageView maxMaskPhoto;
    @FXML
    public Button exitButton;
    @FXML
    public Button toPayButton;
    @FXML
    public Pane borderPane;
    @FXML
    public StackPane stackPane;
    /**
     * Its visibility doubles as the ready flag: toPrinter proceeds only when it is visible, and
     * the landscape layout hides it until the composited image has been set.
     */
    @FXML
    public StackPane maxStackPane;
    @FXML
    public AnchorPane mainPane;
    @Autowired
    private SettingService settingService;
    @Resource
    private SystemService systemService;
    @Resource
    private PreviewPhotoService previewPhotoService;
    @Autowired
    private JoySpaceVoiceLoopPlayService joySpaceVoiceLoopPlayService;
    @Resource
    @Qualifier("main")
    private JoySpaceJavafxBaseService joySpaceJavafxBaseService;
    @Resource
    private TakePhotoService takePhotoService;
    @Resource
    private IOssUploadService ossUploadService;
    @Resource
    private TaskQueue taskQueue;
    @Resource
    private ThreadPoolManager threadPoolManager;

    /**
     * Visual bounds of the primary screen, captured in initialize and used for every size and
     * position calculation below.
     */
    double screenWidth = 0;
    double screenHeight = 0;
    /**
     * Filled from the create-order response; createOrder(false) skips the request and shows the QR
     * code again from this stored value.
     */
    String qrQcodeUrl = "";
    String orderId = "";

    boolean isStopDown = false;

    /**
     * The payment poll currently running; kept in a field so a new poll or exit() can stop the
     * previous one before it fires again.
     */
    private Timeline timeline;

    /** 缓存屏幕方向判断结果 */
    private boolean isPortraitOrientation;

    /**
     * Replaced on every showPrinteIng call; the tick lambda reads this field, so its stop() acts
     * on the newest timeline instance.
     */
    private Timeline checkPrintingTimeline = new Timeline();

    /**
     * Audio location for the printing prompt, resolved as a classpath resource from an i18n key
     * and kept as a string through String.valueOf.
     */
    String printingPleaseMediaStr = String.valueOf(getClass().getResource(I18nMessageUtils.getMessage("printing.please.wait.url")));

    // ==================== 轮询状态锁 ====================
    /**
     * 支付状态检测锁 - 防止请求堆积
     * compareAndSet 机制确保同一时间只有一个轮询请求在执行
     */
    private final AtomicBoolean isCheckingPayment = new AtomicBoolean(false);

    /**
     * 订单创建锁 - 防止快速点击导致重复创建
     */
    private final AtomicBoolean isCreatingOrder = new AtomicBoolean(false);

    /**
     * 照片预览页面初始化
     * 集成UI初始化和照片处理功能
     */
    @FXML
    public void initialize() {
        // ==================== 阶段1: 遮罩层初始化 ====================
        setDialogContainer(stackPane);
        // The dialog container and parent pane are handed to the base controller before any masker
        // or modal is shown, since both helpers are used later in this method.
        setParentPane(borderPane);
        stackPane.setVisible(false);
    
        isStopDown = false;

        // 预加载字体
        CustomFontManager fontManager = CustomFontManager.getInstance();

        // ==================== 阶段2: UI布局初始化 ====================
        // 初始化遮罩层
        Platform.runLater(() -> {
            // Queued on the FX thread so the masker appears once the current layout pass ends; the
            // photo step below reuses the same masker with new text.
            setMaskerText("正在初始化，请稍候...");
            showMasker();
        });

        // 获取屏幕尺寸
        Screen screen = Screen.getPrimary();
        // Visual bounds leave out areas such as the taskbar; e.g. 1920x1080 gives
        // isPortraitOrientation false and the landscape branches below.
        screenWidth = screen.getVisualBounds().getWidth();
        screenHeight = screen.getVisualBounds().getHeight();

        // 缓存屏幕方向判断结果
        isPortraitOrientation = screenWidth < screenHeight;

        // 设置容器尺寸和位置
        double borderPaneWidth = screenWidth * 0.98;
        // A 2% margin centred on screen: for 1920x1080 the pane is 1881.6 x 1058.4, placed at
        // (19.2, 10.8).
        double borderPaneHeight = screenHeight * 0.98;

        borderPane.setPrefSize(borderPaneWidth, borderPaneHeight);
        borderPane.setLayoutX((screenWidth-borderPaneWidth)/2);
        borderPane.setLayoutY((screenHeight-borderPaneHeight)/2);

        // ==================== 阶段3: 工具栏布局 ====================
        exitButton.setText(I18nMessageUtils.getMessage("return.button.message"));
        exitButton.setFont(fontManager.getCustomFont("NORMAL",32));
        exitButton.setPrefSize(200,100);

        // 创建标题标签（带透明背景）
        Label titleLabel = new Label();
        titleLabel.setTextAlignment(TextAlignment.CENTER);
        titleLabel.setText(I18nMessageUtils.getMessage("previewphoto.title"));
        titleLabel.setFont(fontManager.getCustomFont("NORMAL",32));
        titleLabel.setTextFill(Color.WHITE);

        // 加载标题背景图
        Image titleImage = new Image(
            Objects.requireNonNull(
                this.getClass().getResource("/images/camera/takePhoto/title.png"),
                "not find /images/camera/takePhoto/title.png").toExternalForm(),
            true
        );
        ImageView imageViewTitle = new ImageView(titleImage);
        imageViewTitle.setFitWidth(borderPaneWidth * 0.5);
        imageViewTitle.setPreserveRatio(true);

        // 创建堆叠面板（背景+文字）
        StackPane stackPane1 = new StackPane();
        stackPane1.getChildren().addAll(imageViewTitle, titleLabel);
        stackPane1.setLayoutX(screenWidth * 0.25);
        stackPane1.setLayoutY(20);
        borderPane.getChildren().add(stackPane1);

        toPayButton.setText(I18nMessageUtils.getMessage("button.confirm"));
        toPayButton.setFont(fontManager.getCustomFont("NORMAL",32));
        toPayButton.setPrefSize(200,100);

        // 根据屏幕方向调整布局
        if (isPortraitOrientation) {
            // 竖屏布局
            exitButton.setLayoutY(20);
            // Portrait puts both buttons in the top row; for width 1080, exit sits at x=72 and
            // confirm at 1080-72-200 = 808, the 200 being the preferred button width.
            exitButton.setLayoutX(screenWidth * 0.2 / 3);
            toPayButton.setLayoutY(20);
            toPayButton.setLayoutX(screenWidth - screenWidth * 0.2 / 3 - 200);
            imageViewTitle.setFitWidth(borderPaneWidth * 0.5);
            stackPane1.setLayoutX(borderPaneWidth * 0.25);
            stackPane1.setLayoutY(20);
        } else {
            // 横屏布局
            exitButton.setLayoutY(borderPaneHeight * 0.8 + (borderPaneHeight * 0.2 - exitButton.getPrefHeight()) / 2);
            exitButton.setLayoutX(screenWidth * 0.2 / 3);
            toPayButton.setLayoutY(borderPaneHeight * 0.8 + (borderPaneHeight * 0.2 - exitButton.getPrefHeight()) / 2);
            toPayButton.setLayoutX(screenWidth - screenWidth * 0.2 / 3 - 200);
            imageViewTitle.setFitWidth(borderPaneWidth * 0.2);
            stackPane1.setLayoutX(borderPaneWidth * 0.1);
            stackPane1.setLayoutY(20);
        }

        // 创建临时目录
        String dirPath = settingService.getWorkingDir() + "/Temp/" + System.currentTimeMillis();
        File file = new File(dirPath);
        file.mkdirs();

        // ==================== 阶段4: 图片展示布局 ====================
        if (isPortraitOrientation) {
            // 竖屏布局计算
            double maskPhotoY = borderPaneHeight * 0.1;
            maxPhoto.setFitWidth(borderPaneWidth * 0.8);
            maxPhoto.setPreserveRatio(true);

            maxMaskPhoto.setFitWidth(borderPaneWidth * 0.8);
            maxMaskPhoto.setPreserveRatio(true);

            maxStackPane.setPrefWidth(borderPaneWidth * 0.9);
            maxStackPane.setPrefHeight(borderPaneHeight * 0.85);
            maxStackPane.setLayoutX(borderPaneWidth * 0.05);
            maxStackPane.setLayoutY(maskPhotoY);
        }else {
            // 横屏布局计算
            double maskPhotoY = borderPaneHeight * 0.1;
            double maskPhotoHeight = borderPaneHeight * 0.8;

            // A template scale above 1 drops the photo height from 80% to 70% of the pane, so the
            // wider image still fits across the screen.
            if (Constant.selfieTemplate.getScale()>1) {
                maskPhotoHeight = borderPaneHeight * 0.7;
            }

            // The scale multiplies the height to give the shown width, and x centres that width:
            // height 740.88 with scale 1.5 gives (1920 - 1111.32) / 2 = 404.34.
            double maskPhotoX = (screenWidth - maskPhotoHeight*Constant.selfieTemplate.getScale()) / 2;

            maxPhoto.setFitHeight(maskPhotoHeight);
            maxPhoto.setPreserveRatio(true);
            maxPhoto.setLayoutX(maskPhotoX);
            maxPhoto.setLayoutY(maskPhotoY);

            maxMaskPhoto.setFitHeight(maskPhotoHeight);
            maxMaskPhoto.setPreserveRatio(true);
            maxMaskPhoto.setLayoutX(maskPhotoX);
            maxMaskPhoto.setLayoutY(maskPhotoY);

            maxStackPane.setPrefHeight(maskPhotoHeight);
            maxStackPane.setLayoutX(maskPhotoX);
            maxStackPane.setLayoutY(maskPhotoY);

            // Hidden until the composited image is set, which keeps toPrinter from accepting the
            // confirm tap too early.
            maxStackPane.setVisible(false);
        }

        // The masker text is updated and compositing is submitted from the FX thread; the task
        // itself runs on the image pool so the masker stays responsive.
        Platform.runLater(() -> {
            setMaskerText("正在处理照片，请稍候...");
            showMasker();

            // 记录开始时间
            long startTime = System.currentTimeMillis();
            // The elapsed time is checked once, just before compositing, so it covers the wait for
            // the pool and the size calculation but not the compositing call itself.
            final long TIMEOUT_MS = 10000; // 10秒超时

            // 使用线程池提交照片处理任务
            threadPoolManager.submitImageTask(() -> {
                try {
                    File photoFile;
                    // In AI mode this stored path is shown unchanged; otherwise it is the user
                    // photo that is pasted into the template.
                    String photoUrl = Constant.session.getAiBlindTmpUrl();

                    if (!Constant.isAiBlind) {
                        // 合成模板图
                        String tempUrl = settingService.getWorkingDir() + "/Temp/cameraTemp/" + UUID.randomUUID().toString().replace("-", "") + ".jpg";
                        JSONArray jsonArray = Constant.session.getUserImageJsonArray();
                        // Only the first slot's geometry is read here; the multi-slot branch
                        // passes the whole array to the compositor instead.
                        JSONObject jsonObject = jsonArray.getJSONObject(0);

                        int userImageHeight;
                        int userImageWidth;
                        int userImageX;
                        int userImageY;

                        // 按360DPI计算用户图像位置和尺寸
                        userImageHeight = DpiUtil.mmToPixelByDpi(jsonObject.getDouble("height"), 360).intValue();
                        userImageWidth = DpiUtil.mmToPixelByDpi(jsonObject.getDouble("width"), 360).intValue();
                        userImageX = DpiUtil.mmToPixelByDpi(jsonObject.getDouble("x"), 360).intValue();
                        userImageY = DpiUtil.mmToPixelByDpi(jsonObject.getDouble("y"), 360).intValue();

                        // ⚠️ 纯6寸照片模式：使用模板实际尺寸而不是JSON中的用户图像尺寸
                        if (Constant.isCard && Constant.selfieTemplate != null) {
                            // Card mode fills the template from its origin, so the template's own
                            // width and height replace the slot size and the position becomes (0,
                            // 0).
                            userImageWidth = DpiUtil.mmToPixelByDpi(
                                Constant.selfieTemplate.getWidth(),
                                360
                            ).intValue();

                            userImageHeight = DpiUtil.mmToPixelByDpi(
                                Constant.selfieTemplate.getHeight(),
                                360
                            ).intValue();

                            userImageX = 0;
                            userImageY = 0;

                            logger.info("纯6寸照片模式，使用模板实际尺寸: {}mm x {}mm -> {}x{}px",
                                Constant.selfieTemplate.getWidth(),
                                Constant.selfieTemplate.getHeight(),
                                userImageWidth,
                                userImageHeight);
                        } else {
                            logger.info("模板图模式，使用 JSON 模板尺寸: userImage={}x{}, 位置=({}, {}), Constant.selfieTemplate={}mm x {}mm",
                                userImageWidth,
                                userImageHeight,
                                userImageX,
                                userImageY,
                                Constant.selfieTemplate.getWidth(),
                                Constant.selfieTemplate.getHeight());
                        }

                        // 检查是否超时
                        long elapsed = System.currentTimeMillis() - startTime;
                        // On timeout the task ends without compositing; the masker is hidden and a
                        // retry prompt is shown, and maxStackPane stays hidden in landscape.
                        if (elapsed > TIMEOUT_MS) {
                            logger.warn("照片处理超时，已用时: {}ms", elapsed);
                            Platform.runLater(() -> {
                                hideMasker();
                                showModal("提示", "照片处理超时，请重试");
                            });
                            return;
                        }

                        // Three paths: card mode pastes the photo alone with no template image; a
                        // template with more than one slot composites every entry of the session
                        // photo map; a single slot pastes photoUrl into the computed box.
                        if (Constant.isCard) {
                            logger.info("调用 compositeNoCoverImage: userImageX={}, userImageY={}, userImageHeight={}, userImageWidth={}",
                                userImageX, userImageY, userImageHeight, userImageWidth);
                            FastImageCompositor.compositeNoCoverImage(photoUrl, tempUrl, userImageX, userImageY, userImageHeight, userImageWidth, "jpg");
                        } else if (Constant.session.getUserImageJsonArray().size() > 1) {
                            // 8个位置的模板需先重新分配照片
                            if (Constant.session.getUserImageJsonArray().size() == 8) {
                                // Must run before compositing because it rewrites the session
                                // photo map that compositeMultiBaseImages reads next.
                                makeEightPhoto();
                            }
                            FastImageCompositor.compositeMultiBaseImages(takePhotoService.getTemplateImagePath(Constant.session.getCurrentTemplateId()),
                                Constant.session.getUserImageJsonArray(), Constant.session.getTakePhotoMap(), tempUrl, "jpg");
                        } else {
                            logger.info("调用 composite: userImageX={}, userImageY={}, userImageHeight={}, userImageWidth={}",
                                userImageX, userImageY, userImageHeight, userImageWidth);
                            FastImageCompositor.composite(takePhotoService.getTemplateImagePath(Constant.session.getCurrentTemplateId()),
                                photoUrl, tempUrl, userImageX, userImageY, userImageHeight, userImageWidth, "jpg");
                        }

                        photoFile = new File(tempUrl);
                        // Storing the output path back in the session makes toPrinter, the local
                        // print and the upload all use the composited file rather than the raw
                        // shot.
                        Constant.session.setAiBlindTmpUrl(tempUrl);
                    } else {
                        photoFile = new File(photoUrl);
                    }

                    // UI 更新必须在 JavaFX 线程执行
                    final File finalPhotoFile = photoFile;
                    // The pane is shown, the image set and the masker hidden together on the FX
                    // thread; from here on toPrinter accepts the confirm tap.
                    Platform.runLater(() -> {
                        maxStackPane.setVisible(true);
                        maxPhoto.setImage(new Image(finalPhotoFile.toURI().toString()));
                        hideMasker();
                    });

                } catch (Exception e) {
                    // Any exception in the task ends with the masker hidden and a retry prompt, so
                    // the screen never stays blocked behind the masker.
                    logger.error("照片处理失败", e);
                    Platform.runLater(() -> {
                        hideMasker();
                        showModal("提示", "照片处理失败，请重试");
                    });
                }
            });
        });
    }

    /**
     * 打印控制方法
     * 集成OfflineMode和在线模式的统一处理
     */
    public void toPrinter() {
        // 防止重复点击和快速操作
        if (isProcessing()) {
            // isProcessing() comes from the base controller; when it reports true the tap is
            // dropped with only a debug log.
            logger.debug("已有操作正在进行中，跳过本次点击");
            return;
        }

        try {
            // Visible means the composited photo is on screen. Offline mode then prints that file
            // locally and returns to the first scene, with no order, payment poll or upload.
            if(maxStackPane.isVisible()) {
                // 离线模式处理
                if (settingService.getOfflineMode()) {
                    // 本地打印订单
                    previewPhotoService.printLocalOrder(Constant.session.getAiBlindTmpUrl());

                    // 自动返回主页面
                    joySpaceJavafxBaseService.returnFirstScene();

                    return;
                }

                // 在线模式处理
                // 获取打印站点ID
                int printStationId = settingService.getPrintStationId();
                // Online mode builds a one-item order for this print station: one copy of the
                // current product, pointing at the composited file.
                OrderInput orderInput = new OrderInput();
                orderInput.setPrintStationId(printStationId);

                List<OrderItemInput> orderItemInputs = new ArrayList<>();
                OrderItemInput orderItemInput = new OrderItemInput();
                orderItemInput.setCopies(1);
                orderItemInput.setProductId(Constant.product.getId());
                orderItemInput.setDownload(true);

                String filePath = Constant.session.getAiBlindTmpUrl();
                // Backslashes become forward slashes on Windows, so C:\work\a.jpg is sent as
                // C:/work/a.jpg.
                orderItemInput.setUrl(filePath.replace(File.separator,"/"));
                // The new item list is compared with the stored one through List.equals, which in
                // turn uses OrderItemInput.equals. A match means the same photo was already
                // ordered, so createOrder(false) reuses the stored order instead of posting again.
                orderItemInputs.add(orderItemInput);

                // 参数填充
                if(Constant.session.getOrderInput() != null &&orderItemInputs.equals(Constant.session.getOrderInput().getOrderItems())){
                    // 创建订单
                    createOrder(false);
                }else {
                    orderInput.setOrderItems(orderItemInputs);
                    // 0：单据 1：分享码 2：WiFi 3：二维码 4：原生打印
                    orderInput.setPrintType(0);
                    // The session keeps this input so a repeated tap on the same photo takes the
                    // reuse branch above.
                    Constant.session.setOrderInput(orderInput);

                    // 创建订单
                    createOrder(true);
                }
            }else{
                showModal("提示",  "照片正在加载，请稍候",false);
            }
        } catch (Exception e) {
            // Exceptions are only logged; the user sees no prompt from this path.
            logger.error("To printer have a err:", e);
        }
    }
    /**
     * 返回上一级界面
     */
    public void exit() {
        try {
            // Stops the payment poll so no further ticks query the server or start printing after
            // the user leaves this screen.
            if (timeline != null) {
                timeline.stop();
            }
            joySpaceJavafxBaseService.returnLowerLevel();
        } catch (Exception e) {
            logger.error("AiBlind main to lowerLevel have a err:", e);
        }
    }

    /**
     * 创建订单方法
     * 通过HTTP请求向服务器创建打印订单，并处理响应
     * 竞态条件防护：使用 AtomicBoolean 防止快速点击导致的重复创建
     *
     */
    private void createOrder(boolean isChange) {
        // 防止快速点击导致的重复创建
        if (!isCreatingOrder.compareAndSet(false, true)) {
            // compareAndSet lets only one caller through. The lock is released on the FX thread
            // once the modal and poll are set up, or after an error.
            logger.debug("订单创建请求已在进行中，跳过本次请求");
            return;
        }

        // 使用网络任务专用线程池
        threadPoolManager.submitNetworkTask(() -> {
            try {
                if(isChange){
                    // Posts the session OrderInput as JSON. The response's orderId and qrQcodeUrl
                    // are stored in the fields and the session for the QR modal and the poll.
                    String url = settingService.getServerUrl() + "/homeApi/v2/homeTouch/create";
                    String result = OkHttpUtil.doPost(url, JSONObject.toJSONString(Constant.session.getOrderInput(), new JSONWriter.Feature[0]));
                    JSONObject resultJson = JSONObject.parseObject(result);
                    orderId = resultJson.getString("orderId");
                    qrQcodeUrl = resultJson.getString("qrQcodeUrl");
                    Constant.session.setOrderId(orderId);
                }

                // A zero price skips payment. For example, 0.00 compares equal to ZERO, so isPayed
                // is false and the printing modal opens at once, while 9.90 gives true and a QR
                // code.
                BigDecimal bigDecimal = new BigDecimal(String.valueOf(Constant.product.getMoney()));
                boolean isPayed = bigDecimal.compareTo(BigDecimal.ZERO) != 0;

                // UI 更新必须在 JavaFX 线程执行
                Platform.runLater(() -> {
                    // Both branches then start the payment poll with the session order id, so free
                    // orders also go through the state check and order lookup.
                    if (isPayed) {
                        // 显示二维码
                        showPayQrCode(qrQcodeUrl);
                    } else {
                        // 显示打印中
                        showPrinteIng();
                    }

                    // 启动支付状态检查
                    detectionPayStatus(Constant.session.getOrderId(), isPayed);

                    // 释放订单创建锁
                    isCreatingOrder.set(false);
                });
            } catch (Exception e) {
                // On failure the lock is still released on the FX thread, so the user can tap
                // confirm again after the error modal.
                logger.error("创建订单失败", e);
                // 错误提示
                Platform.runLater(() -> {
                    isCreatingOrder.set(false);
                    showModal("错误", "创建订单失败：", false);
                });
            }
        });
    }

    /**
     * 支付状态检查方法
     * 使用定时器定期检查支付状态，支付成功后查询订单
     * 竞态条件防护：
     * 1. 使用 AtomicBoolean 防止请求堆积
     * 2. 使用线程池管理异步任务
     *
     * @param orderId 订单ID
     * @param isPayed 是否需要支付
     */
    private void detectionPayStatus(String orderId, boolean isPayed) {
        // 构建请求参数
        HashMap<String, Object> params = new HashMap<>(1);
        // The single orderId parameter is shared by every tick of this poll.
        params.put("orderId", orderId);

        // 创建计数器
        AtomicInteger currentCount = new AtomicInteger();
        AtomicInteger MAX_COUNT = new AtomicInteger(20);

        // Only one poll may run at a time; stopping the old one keeps two timelines from querying
        // at once.
        if (timeline != null) {
            timeline.stop();
        }

        // 创建时间轴，每3秒执行一次支付状态检查
        Timeline pollTimeline = new Timeline();
        // Ticks fire on the FX thread every 3 seconds, while the HTTP request itself runs on the
        // network pool.
        pollTimeline.getKeyFrames().add(new KeyFrame(Duration.seconds(3), event -> {
            // 防止请求堆积：检查是否有正在进行的检查请求
            if (!isCheckingPayment.compareAndSet(false, true)) {
                // A tick that finds a request still in flight returns before the counter
                // increment, so skipped ticks don't count toward the limit.
                logger.debug("支付状态检查请求还在进行中，跳过本次轮询");
                return;
            }

            // 使用网络任务专用线程池
            threadPoolManager.submitNetworkTask(() -> {
                try {
                    // 发起HTTP请求检查支付状态
                    String resultData = OkHttpUtil.doGet(settingService.getServerUrl() + "/homeApi/v2/homeCamera/verifyOrderPay", params);
                    JSONObject jsonObject = JSON.parseObject(resultData);
                    // A state of 0 is treated as paid; any other value just waits for the next
                    // tick.
                    int state = jsonObject.getIntValue("state");

                    if (state == 0) {
                        // 支付成功，切换到UI线程进行界面更新
                        Platform.runLater(() -> {
                            // Stopped first so later ticks can't repeat the print steps for the
                            // same order.
                            pollTimeline.stop(); // 停止定时器
                            joySpaceVoiceLoopPlayService.setVoiceFileAddress(printingPleaseMediaStr);
                            joySpaceVoiceLoopPlayService.startVoice();
                            // For a charged order the printing modal and the upload start only
                            // now; a free order already showed the printing modal in createOrder.
                            if (isPayed) {
                                showPrinteIng(); // 显示正在打印
                                uploadProcessedPhoto();
                            }
                            previewPhotoService.queryOrdreIsPayed(orderId); // 查询订单状态
                        });
                    }

                    // 检查是否达到最大检查次数
                    if (currentCount.intValue() >= MAX_COUNT.intValue()) {
                        // The counter is incremented on the FX thread right after each submission,
                        // so this read sees the ticks sent so far. At 20 ticks of 3 seconds, the
                        // poll ends after about a minute without a paid state.
                        Platform.runLater(pollTimeline::stop); // 停止定时器
                    }
                } catch (Exception ex) {
                    // Errors are only logged; the finally block still releases the lock so the
                    // next tick can send a request.
                    logger.error("检查支付状态失败", ex);
                } finally {
                    // 释放支付状态检查锁
                    isCheckingPayment.set(false);
                }
            });
            currentCount.getAndIncrement(); // 增加计数器
        }));
        timeline = pollTimeline;
        timeline.setCycleCount(Animation.INDEFINITE); // 设置为无限循环
        timeline.play(); // 开始定时器
    }

    /**
     * 8个位置模板的照片分区重映射（支持横版/竖版）
     *
     * 分区规则：
     * - 竖版：左1/2=主区域, 右1/2=副区域, 每区域内照片上下排列
     * - 横版：上1/2=主区域, 下1/2=副区域, 每区域内照片左右排列
     *
     * 核心逻辑：
     * 1. 拍摄的照片按顺序放入主区域，多余位置留空
     * 2. 副区域各位置复制主区域对应位置的照片，主区域空白时副区域也留空
     */
    private void makeEightPhoto() {
        // Worked case: a portrait template with eight slots and three photos. Slots are sorted by
        // x, the four leftmost become main, and each half is sorted by y. Main slots 1 to 3 get
        // the photos and main 4 stays empty. Each right-hand slot i copies main slot i, so right
        // slot 4 is empty as well.
        JSONArray userImageJsonArray = Constant.session.getUserImageJsonArray();
        Map<String, String> takePhotoMap = Constant.session.getTakePhotoMap();
        // Orientation comes from the template's own size, not the screen, so a portrait template
        // on a landscape screen still splits left and right.
        boolean templateisPortraitOrientation = Constant.selfieTemplate.getWidth() < Constant.selfieTemplate.getHeight();

        logger.info("makeEightPhoto 开始: userImageJsonArray.size={}, takePhotoMap.size={}, templatePortrait={}",
            userImageJsonArray.size(), takePhotoMap.size(), templateisPortraitOrientation);

        // 1. 获取已拍照片路径（按拍照顺序）
        List<String> takenPhotoPaths = new ArrayList<>(takePhotoMap.values());
        // The photo list follows the photo map's iteration order; the old keys are dropped when
        // the map is rebuilt below.
        logger.info("makeEightPhoto 已拍照片（按顺序）: {}", takenPhotoPaths);

        // 2. 解析模板各位置
        List<JSONObject> allPositions = new ArrayList<>();
        // Positions are copied out of the JSONArray so they can be sorted without reordering the
        // session array.
        for (int i = 0; i < userImageJsonArray.size(); i++) {
            allPositions.add(userImageJsonArray.getJSONObject(i));
        }

        // 3. 先按主轴分两区，再在每区按副轴排序
        if (templateisPortraitOrientation) {
            // 竖版：左1/2=主区域, 右1/2=副区域
            allPositions.sort(Comparator.comparingInt(j -> j.getIntValue("x")));
        } else {
            // 横版：上1/2=主区域, 下1/2=副区域
            allPositions.sort(Comparator.comparingInt(j -> j.getIntValue("y")));
        }

        // For eight slots halfSize is 4, giving four main and four sub positions. Each subList
        // view is copied so the later sorts leave allPositions as it is.
        int halfSize = allPositions.size() / 2;
        List<JSONObject> mainPositions = new ArrayList<>(allPositions.subList(0, halfSize));
        List<JSONObject> subPositions = new ArrayList<>(allPositions.subList(halfSize, allPositions.size()));

        // 4. 同区域内按副轴排序
        if (templateisPortraitOrientation) {
            // 竖版：同区域内按y从上到下
            mainPositions.sort(Comparator.comparingInt(j -> j.getIntValue("y")));
            subPositions.sort(Comparator.comparingInt(j -> j.getIntValue("y")));
        } else {
            // 横版：同区域内按x从左到右
            mainPositions.sort(Comparator.comparingInt(j -> j.getIntValue("x")));
            subPositions.sort(Comparator.comparingInt(j -> j.getIntValue("x")));
        }

        logger.info("makeEightPhoto 主区域（竖版=左侧/横版=上方）: {}", mainPositions.stream().map(j -> j.getString("id")).collect(java.util.stream.Collectors.joining(", ")));
        logger.info("makeEightPhoto 副区域（竖版=右侧/横版=下方）: {}", subPositions.stream().map(j -> j.getString("id")).collect(java.util.stream.Collectors.joining(", ")));

        // A LinkedHashMap keeps the main slots ahead of the sub slots in insertion order.
        Map<String, String> newTakePhotoMap = new LinkedHashMap<>();

        // 5. 放置拍摄照片到主区域（按拍照顺序）
        for (int i = 0; i < mainPositions.size(); i++) {
            JSONObject pos = mainPositions.get(i);
            String id = pos.getString("id");
            // Photos beyond the number of main slots are dropped, and a slot without a photo gets
            // no map entry at all.
            if (i < takenPhotoPaths.size()) {
                newTakePhotoMap.put(id, takenPhotoPaths.get(i));
                logger.info("makeEightPhoto 主区域: id={} <- 照片{}", id, i + 1);
            } else {
                // 未拍到的位置留空
                logger.info("makeEightPhoto 主区域: id={} <- 空白", id);
            }
        }

        // 6. 副区域：复制主区域对应位置的照片
        for (int i = 0; i < subPositions.size(); i++) {
            JSONObject subPos = subPositions.get(i);
            JSONObject mainPos = mainPositions.get(i);
            String subId = subPos.getString("id");
            String mainId = mainPos.getString("id");

            // Pairing is by rank inside each half, so the i-th sub slot mirrors the i-th main slot
            // after the secondary-axis sort.
            if (newTakePhotoMap.containsKey(mainId)) {
                newTakePhotoMap.put(subId, newTakePhotoMap.get(mainId));
                logger.info("makeEightPhoto 副区域: id={} <- 复制自主区域id={}", subId, mainId);
            } else {
                // 主区域没有照片，副区域就是空的
                logger.info("makeEightPhoto 副区域: id={} <- 空白（主区域对应位置空白）", subId);
            }
        }

        // 7. 更新takePhotoMap
        Constant.session.getTakePhotoMap().clear();
        // Cleared and refilled in place rather than replaced, so any other holder of this map
        // object sees the new mapping.
        Constant.session.getTakePhotoMap().putAll(newTakePhotoMap);

        // 8. 输出最终结果
        logger.info("makeEightPhoto 完成:");
        // The log walks the original slot order, showing null for each slot left empty.
        for (int i = 0; i < userImageJsonArray.size(); i++) {
            JSONObject item = userImageJsonArray.getJSONObject(i);
            String id = item.getString("id");
            String path = Constant.session.getTakePhotoMap().get(id);
            logger.info("  位置{} (id={}, x={}, y={}): {}", i + 1, id, item.getInteger("x"), item.getInteger("y"), path);
        }
    }
    /**
     * 显示支付二维码
     *
     * @param qrCodeUrl 二维码URL
     */
    private void showPayQrCode(String qrCodeUrl) {
        try {
            // 生成二维码图片
            String qrCodeImagePath = settingService.getWorkingDir() + "/Temp/wxPayQrCode.jpg";
            // Written to a fixed file name, so each new QR code overwrites the previous one.
            File qrFile = FileUtil.file(qrCodeImagePath);
            // Hutool renders the order URL as a 300x300 QR image file, which is then loaded into
            // JavaFX from its file URI.
            QrCodeUtil.generate(qrCodeUrl, 300, 300, qrFile);

            // 使用弹框形式显示二维码
            Image image = new Image(qrFile.toURI().toString());
            ImageView imageView = new ImageView(image);

            // The price is shown through BigDecimal.doubleValue(), so a price of 9.9 renders as
            // 共计：9.9元 above the code.
            BigDecimal bigDecimal = new BigDecimal(Constant.product.getMoney());
            double money = bigDecimal.doubleValue();

            // 创建价格标签
            Label priceLabel = createModalLabel("共计：" + money + "元", 32, Color.WHITE);

            // 组合内容：价格标签 + 二维码
            VBox vBox = new VBox(priceLabel, imageView);
            vBox.setAlignment(Pos.CENTER);

            StackPane contentPane = createMessageContainer();
            contentPane.getChildren().add(vBox);
            contentPane.setAlignment(Pos.CENTER);

            // 创建带取消按钮的底部
            HBox buttonBox = createCancelButtonBox(false, null);
            // Only this modal gets a cancel button box; the printing modal passes null and has no
            // buttons.
            showCustomModal("请使用微信扫码", contentPane, buttonBox);
        } catch (Exception e) {
            logger.error("Show QrCode have a err:", e);
        }
    }

    /**
     * 显示打印中界面
     * 使用定时器检查打印队列，打印完成后返回首页
     */
    private void showPrinteIng() {
        try {
            // requireNonNull turns a missing GIF resource into an exception, which the catch below
            // logs.
            Image image = new Image(Objects.requireNonNull(getClass().getResourceAsStream("/images/gif/printing.gif")));
            ImageView imageView = new ImageView(image);
            imageView.setFitWidth(300);
            imageView.setFitHeight(300);

            // 使用弹框形式显示打印中，不带按钮
            StackPane contentPane = createMessageContainer();
            contentPane.getChildren().add(imageView);

            showCustomModal("正在打印", contentPane, null);

            joySpaceVoiceLoopPlayService.setVoiceFileAddress(printingPleaseMediaStr);
            joySpaceVoiceLoopPlayService.startVoice();

            // 每秒检查一次打印队列
            checkPrintingTimeline = new Timeline(new KeyFrame(Duration.seconds(1), event -> {
                // Checks the print task queue once a second. When it reports size 0, the check
                // stops and a one-shot 5-second timeline returns to the first scene.
                if (taskQueue.getSize() == 0) {
                    // 打印完成，停止检查
                    checkPrintingTimeline.stop();

                    // 5秒后返回首页
                    Timeline toHome = new Timeline(new KeyFrame(Duration.seconds(5), ee -> {
                        // KeyFrame handlers already run on the FX thread, so this runLater only
                        // defers the scene change to a later pulse.
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                joySpaceJavafxBaseService.returnFirstScene();
                            }
                        });
                    }));
                    toHome.setCycleCount(1);
                    toHome.play();
                }
            }));
            // 60 cycles limit the wait to about 60 seconds. onFinished fires only when all cycles
            // run out, since stop() does not trigger it, so closeMask runs only if the queue never
            // emptied.
            checkPrintingTimeline.setCycleCount(60);
            checkPrintingTimeline.setOnFinished(event -> closeMask());
            checkPrintingTimeline.play();
        } catch (Exception e) {
            logger.error("Show QrCode have a err:", e);
        }
    }

    /**
     * 上传处理后的照片到OSS
     */
    private void uploadProcessedPhoto() {
        try {
            // The key is a fixed prefix, the print station id, then the file name after the last
            // '/': station 12 and …/cameraTemp/ab12.jpg give prefix + 12/ab12.jpg.
            String filePath = Constant.session.getAiBlindTmpUrl();
            // 按打印站点ID分目录
            String key = "assets/joyspace_ai_temp/processed_photo/" + settingService.getPrintStationId() + "/" + filePath.substring(filePath.lastIndexOf("/")+1);

            try {
                // An upload failure is logged and swallowed, so printing and the order lookup go
                // on regardless.
                ossUploadService.uploadLocalFile(filePath,key,false);
            } catch (Exception e) {
                logger.error("Failed to upload ai processed photo file to oss",e);
            }

        } catch (Exception e) {
            logger.error("Failed to upload ai processed photo file to oss",e);
        }
    }

    /**
     * 关闭弹框
     */
    public void closeMask() {
        // Called from the printing timeline's onFinished once its 60 checks run out; it hides the
        // current modal through the base controller.
        hideModal();
    }
}

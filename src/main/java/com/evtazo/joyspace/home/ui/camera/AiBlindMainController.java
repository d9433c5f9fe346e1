/*
 * Runs a kiosk screen that uploads the session's photo for AI processing, polls the server for the
 * generated images, lets the user pick some, and then either hands the pick to another screen
 * (landscape) or sells it through a QR-code order and waits for printing (portrait). initialize
 * builds the layout and starts the upload on a network thread; a usable task id from the server
 * starts retryReadTaskList, whose 2-second timeline downloads new images into addImageToList,
 * which appends them to the list shown by the paged strip. In portrait, toPrinter leads to toPay,
 * createOrder, showPayQrCode and detectionPayStatus, and a confirmed payment leads to
 * showPrinteIng. The three timelines each guard their network call with an AtomicBoolean so ticks
 * never overlap a request in flight, and exit stops all three and clears those flags.
 */
package com.evtazo.joyspace.home.ui.camera;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.extra.qrcode.QrCodeUtil;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.evtazo.joyspace.home.component.AiProductHBoxCell;
import com.evtazo.joyspace.home.component.JoySpacePagedHBox;
import com.evtazo.joyspace.home.component.config.AiProductCellConfig;
import com.evtazo.joyspace.home.config.ThreadPoolManager;
import com.evtazo.joyspace.home.listener.DownloadListener;
import com.evtazo.joyspace.home.model.AiProduct;
import com.evtazo.joyspace.home.model.Constant;
import com.evtazo.joyspace.home.model.OrderInput;
import com.evtazo.joyspace.home.model.OrderItemInput;
import com.evtazo.joyspace.home.queue.TaskQueue;
import com.evtazo.joyspace.home.scheme.CustomFontManager;
import com.evtazo.joyspace.home.service.CommonUrlDownloaderService;
import com.evtazo.joyspace.home.service.SettingService;
import com.evtazo.joyspace.home.service.camera.AiBlindMainService;
import com.evtazo.joyspace.home.service.camera.JoySpaceVoiceLoopPlayService;
import com.evtazo.joyspace.home.service.camera.PreviewPhotoService;
import com.evtazo.joyspace.home.service.camera.base.JoySpaceJavafxBaseService;
import com.evtazo.joyspace.home.service.oss.IOssUploadService;
import com.evtazo.joyspace.home.util.I18nMessageUtils;
import com.evtazo.joyspace.home.util.OkHttpUtil;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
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
import javafx.util.Duration;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;

/**
 * Spring-managed FXML controller; the dialog helpers it calls (showModal, showCustomModal,
 * hideModal, createMessageContainer, createModalLabel, createCancelButtonBox) and
 * setDialogContainer/setParentPane come from BaseMaskerController.
 */
@Controller
public class AiBlindMainController extends BaseMaskerController{
    private final Logger logger = LoggerFactory.getLogger(AiBlindMainController.class);

    // FXML绑定
    @FXML private ImageView maxPhoto;
    /**
     * Overlay above maxPhoto that holds a text watermark; addImageToList fills it once, sized from
     * the first downloaded image, and never replaces it afterwards.
     */
    @FXML public ImageView maxMaskPhoto;
    @FXML private Button exitButton;
    @FXML private Button toPayButton;
    @FXML private Pane borderPane;
    @FXML private StackPane stackPane;
    @FXML private StackPane maxStackPane;
    @FXML private Label loadingLabel;
    @FXML private StackPane loadingStackPane;

    // 依赖注入
    @Autowired
    private SettingService settingService;
    @Resource
    private PreviewPhotoService previewPhotoService;
    @Resource
    private ThreadPoolManager threadPoolManager;
    @Resource
    private CommonUrlDownloaderService commonUrlDownloaderService;
    @Autowired
    private AiBlindMainService aiBlindMainService;
    @Autowired
    private JoySpaceVoiceLoopPlayService joySpaceVoiceLoopPlayService;
    @Resource
    @Qualifier("main")
    private JoySpaceJavafxBaseService joySpaceJavafxBaseService;
    @Resource
    private TaskQueue taskQueue;
    @Resource
    IOssUploadService ossUploadService;

    // UI组件
    private JoySpacePagedHBox<AiProduct> joySpacePagedHBox;

    // 状态变量
    private Integer taskListRetryNum = 0;
    /**
     * Number of images added so far; addImageToList uses it as the thumbnail id before
     * incrementing and stores the new value as maxPhoto's user data.
     */
    private final AtomicInteger downloadSucessNum = new AtomicInteger(0);
    /**
     * Backing list of the paged strip; initialize replaces it before binding, addImageToList
     * appends on the FX thread, and the polling code compares its size with the server's item
     * count to decide when all images have arrived.
     */
    private ObservableList<AiProduct> aiProductObservableList = FXCollections.observableArrayList();
    /**
     * Thumbnail height, set in initialize to 15% of the border pane height, e.g. 1058.4 * 0.15 =
     * 158.76 on a 1080-pixel screen.
     */
    private double tmpPhotoHeight = 0.0;
    double screenWidth = 0;
    double screenHeight = 0;
    /**
     * Filled by createOrder from the server's reply on a network thread; createOrder(false) shows
     * this stored code again instead of creating a new order.
     */
    String qrQcodeUrl = "";
    String orderId = "";
    /**
     * Set to true when a task item reports status 2; every later polling tick then goes straight
     * to the stop branch. initialize and exit clear it.
     */
    boolean isStopDown = false;
    
    /**
     * Payment-polling timeline; detectionPayStatus stops any previous one before building a new
     * one, so at most one payment poll runs at a time.
     */
    private Timeline timeline;
    /**
     * Replaced by each call to retryReadTaskList; toPrinter and exit stop whichever instance is
     * current.
     */
    private Timeline selectImageTimeline = new Timeline();
    /**
     * Print-queue timeline; showPrinteIng replaces this initial empty instance.
     */
    private Timeline checkPrintingTimeline = new Timeline();
    
    // 防止轮询重复请求的标志位
    private final AtomicBoolean isTaskListRequesting = new AtomicBoolean(false);
    /**
     * Counts task-list requests that threw in a row; reset when a state-0 list is processed in
     * full and when polling or exit starts over.
     */
    private final AtomicInteger consecutiveFailures = new AtomicInteger(0);
    /**
     * Keeps the 3-second payment timeline from starting a new verify request while the previous
     * one is still running.
     */
    private final AtomicBoolean isPaymentCheckRequesting = new AtomicBoolean(false);
    
    // 防止重复操作的标志位
    private final AtomicBoolean isToPrinterProcessing = new AtomicBoolean(false);

    /**
     * True when the screen is narrower than it is tall; chooses the layout in initialize and the
     * branch in toPrinter.
     */
    private boolean isPortraitOrientation;

    /**
     * Voice prompt resource locations, looked up from i18n keys when the instance is created: the
     * wait prompt, the select prompt (next line) and the printing prompt.
     */
    String mediaStr =  String.valueOf(getClass().getResource(I18nMessageUtils.getMessage("makeing.photo.pelase.wait.url")));
    String mediaSelectStr =  String.valueOf(getClass().getResource(I18nMessageUtils.getMessage("plaese.select.photo.to.print.url")));
    String printingPleaseMediaStr =   String.valueOf(getClass().getResource(I18nMessageUtils.getMessage("printing.please.wait.url")));
    
    @FXML
    public void initialize() {
        // 初始化对话框容器
        setDialogContainer(stackPane);
        setParentPane(borderPane);
        
        stackPane.setVisible(false);
        isStopDown = false;
        aiProductObservableList = FXCollections.observableArrayList();
        taskListRetryNum = 0;
        tmpPhotoHeight = 0;
        downloadSucessNum.set(0);
        // Clears the selection left in the session by a previous visit, which toPrinter refills in
        // landscape mode.
        Constant.session.getAiBlindProducts().clear();
        CustomFontManager fontManager = CustomFontManager.getInstance();
        
        // 布局参数计算
        Screen screen = Screen.getPrimary();
        screenWidth = screen.getVisualBounds().getWidth();
        screenHeight = screen.getVisualBounds().getHeight();
        // The loading overlay shows a generating message built from the current product's name
        // until the first image arrives and addImageToList hides it.
        loadingLabel.setText(I18nMessageUtils.getMessage("aiblind.generating", Constant.product.getName()));
        loadingLabel.setTextAlignment(TextAlignment.CENTER);
        
        // The pane takes 98% of the visible screen and is centered by offsetting half of the spare
        // 2%, e.g. width 1920 gives 1881.6 with layoutX (1920 - 1881.6) / 2 = 19.2.
        double borderPaneWidth = screenWidth * 0.98;
        double borderPaneHeight = screenHeight * 0.98;
        borderPane.setPrefSize(borderPaneWidth, borderPaneHeight);
        borderPane.setLayoutX((screenWidth - borderPaneWidth) / 2);
        borderPane.setLayoutY((screenHeight - borderPaneHeight) / 2);
        
        // 设置退出按钮
        exitButton.setText(I18nMessageUtils.getMessage("return.button.message"));
        exitButton.setFont(fontManager.getCustomFont("NORMAL", 32));
        exitButton.setPrefSize(200,100);

        // 设置标题
        Label titleLabel = new Label();
        titleLabel.setTextAlignment(TextAlignment.CENTER);
        titleLabel.setText(I18nMessageUtils.getMessage("aiblind.title.preview"));
        titleLabel.setFont(fontManager.getCustomFont("NORMAL", 32));
        titleLabel.setTextFill(Color.WHITE);
        // requireNonNull makes a missing title image fail right away with a NullPointerException
        // instead of passing a null stream to Image.
        Image titleImage = new Image(Objects.requireNonNull(
                getClass().getResourceAsStream( "/images/camera/takePhoto/title.png")));
        ImageView imageViewTitle = new ImageView(titleImage);
        imageViewTitle.setPreserveRatio(true);
        StackPane stackPane1 = new StackPane();
        stackPane1.getChildren().addAll(imageViewTitle, titleLabel);
        
        // 设置确定按钮
        toPayButton.setText(I18nMessageUtils.getMessage("button.confirm"));
        toPayButton.setFont(fontManager.getCustomFont("NORMAL", 32));
        toPayButton.setPrefSize(200,100);
        isPortraitOrientation = screenWidth < screenHeight;
        //临时文件路径 每次都是新文件路径
        String dirPath = settingService.getWorkingDir()+"/Temp/" +  System.currentTimeMillis();
        File file = new File(dirPath);
        file.mkdirs();
        tmpPhotoHeight = borderPaneHeight * 0.15;
        // 根据屏幕方向选择竖屏或横屏布局
        if (isPortraitOrientation) {
            // 竖屏布局
            // 设置退出按钮位置和大小
            exitButton.setLayoutY(20);
            // Both buttons sit one third of 20% of the width in from their edges; at width 1080
            // that is 72 px, so the 200 px confirm button starts at 1080 - 72 - 200 = 808.
            exitButton.setLayoutX(screenWidth * 0.2 / 3);

            toPayButton.setLayoutY(20);
            toPayButton.setLayoutX(screenWidth - (screenWidth * 0.2 / 3) - 200);
            
            // 调整标题大小
            imageViewTitle.setFitWidth(borderPaneWidth * 0.5);
            stackPane1.setLayoutX(screenWidth * 0.25);
            stackPane1.setLayoutY(20);
            
            maxPhoto.setFitWidth(borderPaneWidth * 0.8);
            maxPhoto.setPreserveRatio(true);
            
            maxMaskPhoto.setFitWidth(borderPaneWidth * 0.8);
            maxMaskPhoto.setPreserveRatio(true);
            
            // 设置主预览图区域
            double maskPhotoY = borderPaneHeight * 0.1;
            
            maxStackPane.setPrefWidth(borderPaneWidth * 0.9);
            maxStackPane.setPrefHeight(borderPaneHeight * 0.65);
            maxStackPane.setLayoutX(borderPaneWidth * 0.05);
            maxStackPane.setLayoutY(maskPhotoY);


            // Three thumbnails per page, each 20% of the pane height, with check boxes so several
            // images can be picked for printing.
            int showCellNum = 3;
            AiProductCellConfig aiProductCellConfig = new AiProductCellConfig();
            aiProductCellConfig.setImageFitHeight(borderPaneHeight * 0.20);
            aiProductCellConfig.setHaveCheck(true);
            aiProductCellConfig.setCheckBoxSize(3.5);
            joySpacePagedHBox = new JoySpacePagedHBox<>(showCellNum);
            joySpacePagedHBox.setLayoutY(borderPaneHeight * 0.8);
            joySpacePagedHBox.setCellHeight(borderPaneHeight * 0.20);
            joySpacePagedHBox.setItems(aiProductObservableList);
            joySpacePagedHBox.setAlignment(Pos.CENTER);
            joySpacePagedHBox.setSelectCellIsToBig(false);
            // Each cell wraps one AiProduct; a click reads the local file at its image path (the
            // absolute path stored by addImageToList) and shows it in the main preview on the FX
            // thread.
            joySpacePagedHBox.setCellFactory(t -> {
                AiProduct aiProduct = t;
                AiProductHBoxCell cell = new AiProductHBoxCell(aiProduct, aiProductCellConfig, null);
                cell.setOnCellClicked(e -> {
                    Platform.runLater(() -> {
                        File tempFile = new File(aiProduct.getImageUrl());
                        Image image = null;
                        try {
                            image = new Image(Files.newInputStream(tempFile.toPath()));
                            maxPhoto.setImage(image);
                        } catch (IOException ex) {
                            throw new RuntimeException(ex);
                        }
                    });
                });
                cell.setPadding(new Insets(10));
                return cell;
            });
            
            borderPane.getChildren().addAll(stackPane1, joySpacePagedHBox);
        } else {
            // 横屏布局
            // 调整主预览图大小
            double maskPhotoHeight = borderPaneHeight * 0.9;
            // In landscape the preview is as wide as the selfie template at 90% of the pane
            // height, e.g. 952.56 * 0.75 = 714.42 for a template scale of 0.75.
            double templateWidth = maskPhotoHeight * Constant.selfieTemplate.getScale();
            imageViewTitle.setFitWidth(borderPaneWidth * 0.4);
            stackPane1.setLayoutX(borderPaneWidth * 0.55);
            stackPane1.setLayoutY(20);
            
            double maskPhotoY = borderPaneHeight * 0.05;
            double maskPhotoX = borderPaneWidth * 0.05;
            
            // 主预览图
            maxPhoto.setFitHeight(maskPhotoHeight);
            maxPhoto.setPreserveRatio(true);
            maxPhoto.setLayoutX(maskPhotoX);
            maxPhoto.setLayoutY(maskPhotoY);
            
            // 水印图
            maxMaskPhoto.setFitHeight(maskPhotoHeight);
            maxMaskPhoto.setPreserveRatio(true);
            maxMaskPhoto.setLayoutX(maskPhotoX);
            maxMaskPhoto.setLayoutY(maskPhotoY);
            
            maxStackPane.setPrefHeight(maskPhotoHeight);
            maxStackPane.setPrefWidth(templateWidth);
            maxStackPane.setLayoutX(maskPhotoX);
            maxStackPane.setLayoutY(maskPhotoY);

            // 设置按钮布局
            double hboxStatX = templateWidth + maskPhotoX + borderPaneWidth * 0.01;
            HBox buttonHBox = new HBox();
            buttonHBox.setSpacing(borderPaneWidth * 0.1);
            buttonHBox.setCache(true);
            buttonHBox.setPrefSize(borderPaneWidth - hboxStatX, 100);
            buttonHBox.setAlignment(Pos.CENTER);
            buttonHBox.setLayoutY(borderPaneHeight * 0.9 - 100);
            buttonHBox.setLayoutX(hboxStatX);
            // Adding the FXML buttons to this row moves them out of their FXML parent, since a
            // JavaFX node can have only one parent.
            buttonHBox.getChildren().addAll(exitButton, toPayButton);
            
            // 照片展示控件
            int showCellNum = 3;

            AiProductCellConfig aiProductCellConfig = new AiProductCellConfig();
            // Landscape thumbnails take 40% of the pane height, twice the portrait size, because
            // the strip has the column beside the preview to itself.
            aiProductCellConfig.setImageFitHeight(borderPaneHeight * 0.4);
            aiProductCellConfig.setHaveCheck(true);
            aiProductCellConfig.setCheckBoxSize(3.5);
            joySpacePagedHBox = new JoySpacePagedHBox<>(showCellNum);
            joySpacePagedHBox.setLayoutY(borderPaneHeight * 0.2);
            joySpacePagedHBox.setLayoutX(hboxStatX);
            joySpacePagedHBox.setCellHeight(borderPaneHeight * 0.4);
            joySpacePagedHBox.setItems(aiProductObservableList);
            joySpacePagedHBox.setAlignment(Pos.CENTER);
            joySpacePagedHBox.setSelectCellIsToBig(false);
            joySpacePagedHBox.setCellFactory(t -> {
                AiProduct aiProduct = t;
                AiProductHBoxCell cell = new AiProductHBoxCell(aiProduct, aiProductCellConfig, null);
                cell.setOnCellClicked(e -> {
                    Platform.runLater(() -> {
                        File tempFile = new File(aiProduct.getImageUrl());
                        Image image = null;
                        try {
                            image = new Image(Files.newInputStream(tempFile.toPath()));
                            maxPhoto.setImage(image);
                        } catch (IOException ex) {
                            throw new RuntimeException(ex);
                        }
                    });
                });
                cell.setPadding(new Insets(10));
                return cell;
            });
            
            // 垂直布局
            VBox vBox = new VBox();
            vBox.setPrefSize(borderPaneWidth - hboxStatX, borderPaneHeight);
            vBox.setSpacing(borderPaneHeight * 0.1);
            vBox.setAlignment(Pos.CENTER);
            vBox.setLayoutX(hboxStatX);
            vBox.getChildren().addAll(stackPane1, joySpacePagedHBox, buttonHBox);
            
            borderPane.getChildren().add(vBox);
        }


        // The wait prompt loops until polling reports that every image has arrived or that no face
        // was found.
        joySpaceVoiceLoopPlayService.setVoiceFileAddress(mediaStr);
        joySpaceVoiceLoopPlayService.startVoice();

        // Upload and task creation run off the FX thread. Any failure is logged and shown to the
        // user, and no polling is started.
        threadPoolManager.submitNetworkTask(() -> {
            try {
                String filePath = Constant.session.getAiBlindTmpUrl();
                // Object key is a fixed folder, a dash-free random UUID and the file name after
                // the last '/', e.g. ".../shot.jpg" becomes "handle_photo/<32 hex
                // chars>/shot.jpg".
                String key =  "handle_photo/"  + UUID.randomUUID().toString().replace("-", "") + "/" +  filePath.substring(filePath.lastIndexOf("/")+1);
                try {
                    boolean result = ossUploadService
                            .uploadLocalFileByBucketname(filePath, key, "joyspace-order-files-huhehaote", false);
                    if(result){
                        try {
                            // Task request body: the uploaded key, the current product id and a
                            // fixed user id field.
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("ossKey",key);
                            jsonObject.put("productLogicalClassificationId", Constant.product.getId());
                            jsonObject.put("joyspaceUserId", 696878);
                            String reStr = OkHttpUtil.doPost(settingService.getServerUrl() + "/homeApi/v2/ai/task",jsonObject.toJSONString());
                            logger.info("AI task response: {}", reStr);

                            JSONObject resultData = JSON.parseObject(reStr);
                            // 检查响应状态
                            if (resultData.getInteger("state") == 0) {
                                Integer resultCode = resultData.getInteger("result");
                                if (resultCode != null && resultCode != 0) {
                                    retryReadTaskList(resultCode);
                                }
                            } else {
                                logger.warn("AI task returned non-zero state: {}", resultData.getInteger("state"));
                                showAiTaskFailed();
                            }
                        } catch (Exception e) {
                            logger.error("Error processing AI task response", e);
                            showAiTaskFailed();
                        }
                    } else {
                        showAiTaskFailed();
                    }
                } catch (Exception e) {
                    logger.error("Failed to upload ai processed photo file to oss", e);
                    showAiTaskFailed();
                }

            } catch (Exception e) {
                logger.error("Failed to upload AI file to OSS", e);
                showAiTaskFailed();
            }
        });

    }

    /**
     * Switches to the FX thread, stops the wait prompt and shows the AI failure modal with a
     * localized title and a fixed message.
     */
    private void showAiTaskFailed() {
        Platform.runLater(() -> {
            joySpaceVoiceLoopPlayService.stopVoice();
            showModal(I18nMessageUtils.getMessage("aiblind.main.error.message"), "生成失败，请稍后再试！", true);
        });
    }

    /**
     * 去打印
     */
    public void toPrinter(){
        // compareAndSet lets only one call through at a time; the finally block clears the flag as
        // soon as this synchronous body returns, including the early return for an empty
        // selection.
        if (!isToPrinterProcessing.compareAndSet(false, true)) {
            logger.debug("toPrinter 操作已在进行中，跳过本次请求");
            return;
        }
        
        try {
            // 验证是否有选中的图片
            if (joySpacePagedHBox.getCheckedList().isEmpty()) {
                showModal("提示", "请选择需要打印的图片",false);
                return;
            }
            
            // Portrait goes straight to payment here; landscape stops the prompt and the polling,
            // stores the checked items in the session and loads the next FXML screen.
            if (isPortraitOrientation) {
                toPay();
            }else{
                this.joySpaceVoiceLoopPlayService.stopVoice();
                if(this.selectImageTimeline!=null){
                    this.selectImageTimeline.stop();
                }
                Constant.session.setAiBlindProducts(joySpacePagedHBox.getCheckedList());
                this.joySpaceJavafxBaseService.initJavafFxXml("/fxml/camera/aiBlindShowChange.fxml");
            }
        } finally {
            isToPrinterProcessing.set(false);
        }
    }

    private void toPay(){
        // Builds one order line per checked image (1 copy, current product, download on) and
        // gathers the task item ids that go with them.
        try {
           int printStationId = settingService.getPrintStationId();
            OrderInput orderInput = new OrderInput();
            orderInput.setPrintStationId(printStationId);
            List<OrderItemInput> orderItemInputs = new ArrayList<>();
            List<Long> aiBlindTaskItemIds = new ArrayList<>();
            joySpacePagedHBox.getCheckedList().forEach(aiProduct -> {
                OrderItemInput orderItemInput = new OrderItemInput();
                orderItemInput.setCopies(1);
                orderItemInput.setProductId(Constant.product.getId());
                orderItemInput.setDownload(true);
                aiBlindTaskItemIds.add(aiProduct.getId());
                // The URL is the local file path with platform separators turned into '/', e.g.
                // C:\Temp\17\5.jpg becomes C:/Temp/17/5.jpg.
                orderItemInput.setUrl(aiProduct.getImageUrl().replace(File.separator, "/"));
                orderItemInputs.add(orderItemInput);
            });

            if(!orderItemInputs.isEmpty()){
                // If the new lines equal those of the order already in the session, the earlier
                // order and QR code are reused through createOrder(false); otherwise a new
                // OrderInput with print type 3 replaces the session's and a new order is created.
                if(Constant.session.getOrderInput()!=null && orderItemInputs.equals(Constant.session.getOrderInput().getOrderItems())){
                    createOrder(false);  //走开始去支付流程，这里orderId、qrQcodeUrl已经存在
                }else{
                    orderInput.setOrderItems(orderItemInputs);
                    orderInput.setTaskItemIds(aiBlindTaskItemIds);
                    orderInput.setPrintType(3);
                    Constant.session.setOrderInput(orderInput);
                    createOrder(true);
                }
            }else{
                Platform.runLater(()->{
                    showModal("提示", I18nMessageUtils.getMessage("aiblind.main.not.select.image.message"), false);
                });

            }
        }catch (Exception e){
            logger.error("To printer have a err:",e);
        }
    }
    
    /**
     * 重试读取任务列表
     */
    private void retryReadTaskList(int taskId) {
        // Each polling run downloads into its own timestamped temp folder as <itemId>.jpg.
        String dirPath = settingService.getWorkingDir()+"/Temp/" +  System.currentTimeMillis();
        File file = new File(dirPath);
        file.mkdirs();
        // Item ids already sent for download in this run, so an item listed again on later ticks
        // is not downloaded twice; an item without an ossUrl is not added and gets another chance
        // on the next tick.
        HashSet<Integer> taskItemIdHashSet = new HashSet<>(15);
        AtomicBoolean noPeople = new AtomicBoolean(false);
        taskListRetryNum = 0;
        
        // 重置轮询状态和失败计数
        isTaskListRequesting.set(false);
        consecutiveFailures.set(0);
        // A fresh timeline for this run; the tick counter and request flags were reset just above
        // so a new run starts with a full 60-tick budget.
        selectImageTimeline = new Timeline();

        // Ticks every 2 seconds for at most 60 sent requests (about 2 minutes). The counter rises
        // only after the in-flight check passes, so ticks skipped while a request is still running
        // do not use up the budget.
        KeyFrame keyFrame = new KeyFrame(Duration.seconds(2),  event -> {
            if (taskListRetryNum < 60 && !isStopDown) {
                // 检查是否有上一个请求还在进行中
                if (!isTaskListRequesting.compareAndSet(false, true)) {
                    // 如果上一个请求还在进行中，跳过本次轮询
                    if (logger.isDebugEnabled()) {
                        logger.debug("上一个请求还在进行中，跳过本次轮询");
                    }
                    return;
                }
                
                // Execute HTTP request in background thread to avoid blocking UI
                Integer finalTaskListRetryNum = taskListRetryNum;
                taskListRetryNum = taskListRetryNum + 1;
                threadPoolManager.submitNetworkTask(() -> {
                    try {
                        String taskListStr = OkHttpUtil.doGet(settingService.getServerUrl() + "/homeApi/v2/ai/task/list/" + taskId, null);
                        logger.info("Task list response: {}", taskListStr);

                        JSONObject taskListJosnObject = JSON.parseObject(taskListStr);
                        
                        // 检查响应状态
                        if (taskListJosnObject.getInteger("state") == 0) {
                            JSONArray jsonArray = taskListJosnObject.getJSONArray("result");

                            // The run counts as complete once the server lists no more items than
                            // are already shown, e.g. 4 items listed and 4 images added; images
                            // count only after their download finishes, so completion is seen a
                            // tick or more after the last download.
                            if(aiProductObservableList!=null && jsonArray.size()<=aiProductObservableList.size()){
                                // 所有任务完成，重置轮询状态
                                isTaskListRequesting.set(false);
                                Platform.runLater(()->{
                                    selectImageTimeline.stop();
                                    joySpaceVoiceLoopPlayService.setVoiceFileAddress(mediaSelectStr);

                                    joySpaceVoiceLoopPlayService.startVoice();
                                });
                                return;
                            }

                            // Items are checked in order and the first one with status 2 ends the
                            // whole run, even if later items have images.
                            for (int i = 0; i < jsonArray.size(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                int status = jsonObject.getInteger("status");

                                String  ossUrl = jsonObject.getString("ossUrl");

                                // Status 2 stops polling for good through isStopDown; the user
                                // then picks from the images already shown or, if there are none,
                                // gets the no-people error modal.
                                if(status == 2){
                                    noPeople.set(true);
                                    // 没有人脸，停止轮询
                                    isTaskListRequesting.set(false);
                                    Platform.runLater(()->{
                                        selectImageTimeline.stop();
                                        if(noPeople.get()){
                                            isStopDown = true;
                                            joySpaceVoiceLoopPlayService.stopVoice();

                                            if(!aiProductObservableList.isEmpty()){
                                                joySpaceVoiceLoopPlayService.setVoiceFileAddress(mediaSelectStr);
                                                joySpaceVoiceLoopPlayService.startVoice();
                                            }else{
                                                showModal(I18nMessageUtils.getMessage("aiblind.main.error.message"),  I18nMessageUtils.getMessage("aiblind.main.find.no.people.message"), true);

                                            }
                                        }
                                    });
                                    return;
                                }else{
                                    if(ObjectUtil.isEmpty(ossUrl)){
                                        continue;
                                    }
                                    int taskItenId = jsonObject.getInteger("id");
                                    if(taskItemIdHashSet.add(taskItenId)){
                                        // Download runs asynchronously; a successful download is
                                        // added through addImageToList, while a failed one is only
                                        // logged and stays in the id set, so this run does not
                                        // request it again.
                                        commonUrlDownloaderService.downloadWithRetry(ossUrl,
                                                dirPath+"/" +  taskItenId + ".jpg", new DownloadListener() {
                                                    @Override
                                                    public void onProgress(long totalSize, long downloadedSize) {

                                                    }

                                                    @Override
                                                    public void onSuccess(File file) {
                                                        addImageToList(file, taskItenId);
                                                    }

                                                    @Override
                                                    public void onFailure(Throwable error, int retryCount, int maxRetries) {
                                                        logger.error("Download failed after {} retries", retryCount, error);
                                                    }

                                                    @Override
                                                    public void onRetry(int retryAttempt, int maxRetries, int retryIntervalMillis, int remainingMillis) {

                                                    }

                                                    @Override
                                                    public void onNetworkEvaluation(String conclusion) {

                                                    }
                                                });
                                    }
                                }
                            }
                            
                            // 处理完成，重置轮询状态
                            isTaskListRequesting.set(false);
                            // 成功后重置失败计数
                            consecutiveFailures.set(0);
                        } else {
                            // A non-zero state frees the flag for the next tick but leaves the
                            // failure counter unchanged, since no exception occurred.
                            logger.warn("AI task returned non-zero state: {}", taskListJosnObject.getInteger("state"));
                            // 重置轮询状态，允许下次轮询
                            isTaskListRequesting.set(false);
                        }
                    } catch (Exception e) {
                        logger.error("Error fetching task list", e);
                        // 异常时也要重置轮询状态
                        isTaskListRequesting.set(false);
                        // 记录连续失败次数，达到5次时提示网络异常
                        int failures = consecutiveFailures.incrementAndGet();
                        if (failures >= 5) {
                            Platform.runLater(() -> {
                                showModal("网络异常", "连续 " + failures + " 次请求失败，请检查网络连接", true);
                            });
                        }
                    }
                });
            } else {
                // Reached after the 60th sent request or after a status 2 item; the timeline stops
                // itself.
                selectImageTimeline.stop();
                // 停止轮询，重置状态
                isTaskListRequesting.set(false);
            }
        },new KeyValue[0]);
        selectImageTimeline.getKeyFrames().add(keyFrame);
        // A cycle count of -1 is Animation.INDEFINITE, so only the stop calls in this method,
        // toPrinter and exit end the run.
        selectImageTimeline.setCycleCount(-1);
        selectImageTimeline.play();
    }

    /**
     * 将下载的彩图添加到列表
     */
    private synchronized void addImageToList(File file, int itemId) {
        // synchronized together with the one-second sleep on the download callback's thread spaces
        // out images that arrive close together by at least a second each; the UI changes are then
        // queued to the FX thread.
        try {
            Thread.sleep(1000);
            Platform.runLater( new Runnable() {
                @Override
                public void run(){
                    loadingStackPane.setVisible(false);
                    Image image = new Image(file.toURI().toString());
                    ImageView imageView = new ImageView(image);
                    imageView.setFitHeight(tmpPhotoHeight);
                    imageView.setPreserveRatio(true);
                    // The id is the count before the increment, so the first image gets "0" and
                    // maxPhoto's user data becomes 1.
                    imageView.setId(downloadSucessNum.toString());
                    downloadSucessNum.incrementAndGet();
                    AiProduct aiProduct = new AiProduct();
                    aiProduct.setId((long) itemId);
                    aiProduct.setImageUrl(file.getAbsolutePath());

                    aiProductObservableList.add(aiProduct);
                    
                    // 第一张下载完成后，更新水印图
                    if (Objects.isNull(maxMaskPhoto.getImage())) {
                        maxMaskPhoto.setImage(aiBlindMainService.addTextWatermark(
                                image.getWidth(), image.getHeight(), "云图AI",
                                100, Color.rgb(255,255,255)));
                    }
                    
                    // The newest download always replaces the main preview, even if the user had
                    // clicked another thumbnail.
                    maxPhoto.setImage(image);
                    maxPhoto.setUserData(downloadSucessNum.get());
                }
            });
        } catch (Exception e){
            logger.error("add Image to list err:{}", e.getMessage());
        }
    }
    
    /**
     * 退出
     */
    public void exit() {
        // Stops all three timelines and resets the stop flag, request flags and failure count
        // before going back to the previous screen, so a later visit does not inherit a stopped or
        // locked poll.
        try {
            // 停止轮询定时器
            if(this.selectImageTimeline!=null){
                this.selectImageTimeline.stop();
            }
            // 停止支付检查定时器
            if(this.timeline!=null){
                this.timeline.stop();
            }
            // 停止打印状态检查定时器
            if(this.checkPrintingTimeline!=null){
                this.checkPrintingTimeline.stop();
            }
            
            isStopDown = false;
            // 重置轮询状态
            isTaskListRequesting.set(false);
            isPaymentCheckRequesting.set(false);
            consecutiveFailures.set(0);
            
            this.joySpaceJavafxBaseService.returnLowerLevel();
        }catch (Exception e){
            logger.error("AiBlind main to lowerLevel have a err:",e);
        }
    }
    
    /**
     * 创建订单并显示支付二维码
     * 创建订单请求失败时允许重试
     */
    private void createOrder(boolean isChange){
        // true creates a new order from the session's OrderInput; false shows the QR code and
        // polls payment again with the orderId and qrQcodeUrl stored by the last successful
        // create.
        if(isChange){
            Platform.runLater(()-> {
                loadingLabel.setText(I18nMessageUtils.getMessage("aiblind.creating.order"));
                loadingStackPane.setVisible(true);
            });
            
            threadPoolManager.submitNetworkTask(()->{
                // 重试机制：最多重试3次，每次重试前等待2秒
                int maxRetries = 3;
                String result = null;
                
                for (int i = 0; i < maxRetries; i++) {
                    try {
                        String url = settingService.getServerUrl() + "/homeApi/v2/homeTouch/create";
                        result = OkHttpUtil.doPost(url, JSONObject.toJSONString(Constant.session.getOrderInput()));
                        
                        // 如果成功返回，跳出重试循环
                        if (result != null && !result.isEmpty()) {
                            break;
                        }
                    } catch (Exception e) {
                        logger.warn("创建订单第 {}/{} 次尝试失败", i + 1, maxRetries, e);
                        if (i == maxRetries - 1) {
                            // 最后一次尝试也失败了，结束重试
                            break;
                        }
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
                
                // After every attempt has failed, the modal's callback returns to the previous
                // screen instead of leaving the user on a dead loading overlay.
                if (result == null || result.isEmpty()) {
                    Platform.runLater(()-> {
                        loadingStackPane.setVisible(false);
                        showModal("提示", "创建订单失败，请稍后再试！", true, joySpaceJavafxBaseService::returnLowerLevel);
                    });
                    return;
                }
                JSONObject resultJson = JSONObject.parseObject(result);
                orderId = resultJson.getString("orderId");
                qrQcodeUrl = resultJson.getString("qrQcodeUrl");
                
                Platform.runLater(()-> {
                    loadingStackPane.setVisible(false);
                    // An orderId of "-1" in an otherwise valid reply means the server did not
                    // create the order, and it is handled like a failed request.
                    if("-1".equals(orderId)){
                        // 订单创建失败，提示用户
                        showModal("提示", "创建订单失败，请稍后再试！", true, joySpaceJavafxBaseService::returnLowerLevel);
                    }else{
                        Constant.session.setOrderId(orderId);
                        showPayQrCode(qrQcodeUrl);
                        // The session's order id, set on the line above, is what payment polling
                        // verifies.
                        detectionPayStatus(Constant.session.getOrderId());
                    }
                });
            });
        }else{
            showPayQrCode(qrQcodeUrl);
            detectionPayStatus(Constant.session.getOrderId());
        }
    }
    
    /**
     * 检测支付状态，支付成功后执行后续操作
     */
    private void detectionPayStatus(String orderId){
        // Sends at most 20 verify requests, one per 3-second tick (about a minute when no tick is
        // skipped); after that the timeline stops and the QR modal stays open.
        HashMap<String,Object> params = new HashMap<>(1);
        params.put("orderId",orderId);
        AtomicInteger currentCount = new AtomicInteger();
        AtomicInteger maxCount = new AtomicInteger(20);
        
        // 重置支付检查状态
        isPaymentCheckRequesting.set(false);
        if (timeline != null) {
            timeline.stop();
        }
        timeline = new Timeline(new KeyFrame(Duration.seconds(3), event -> {
            if(currentCount.intValue()>=maxCount.intValue()){
                timeline.stop();
                isPaymentCheckRequesting.set(false);
                return;
            }
            
            // 检查是否有上一个请求还在进行中
            if (!isPaymentCheckRequesting.compareAndSet(false, true)) {
                logger.debug("支付状态检查请求还在进行中，跳过本次轮询");
                return;
            }
            
            // Only ticks that actually send a request count toward the limit of 20.
            currentCount.getAndIncrement();
            
            // Execute HTTP request in background thread to avoid blocking UI
            threadPoolManager.submitNetworkTask(() -> {
                try {
                    String resultData = OkHttpUtil.doGet(settingService.getServerUrl() + "/homeApi/v2/homeCamera/verifyOrderPay", params);
                    JSONObject jsonObject = JSON.parseObject(resultData);
                    int state = jsonObject.getIntValue("state");
                    
                    // State 0 means the order is paid: polling stops and the printing modal opens,
                    // which then replaces the voice file just set with the printing prompt; the
                    // order id is passed on to the preview photo service after that.
                    if(state==0){
                        // 支付成功
                        isPaymentCheckRequesting.set(false);
                        Platform.runLater(()->{
                            timeline.stop();
                            joySpaceVoiceLoopPlayService.setVoiceFileAddress(mediaStr);
                            joySpaceVoiceLoopPlayService.startVoice();
                            showPrinteIng();
                            this.previewPhotoService.queryOrdreIsPayed(orderId);
                        });
                    }else{
                        // 支付未成功，继续检查
                        isPaymentCheckRequesting.set(false);
                    }
                } catch (Exception ex) {
                    logger.error("检查支付状态失败", ex);
                    isPaymentCheckRequesting.set(false);
                }
            });
        }));
        
        timeline.setCycleCount(-1);
        timeline.play();
    }
    
    /**
     * 显示微信支付二维码（使用统一的蒙版样式）
     */
    private void showPayQrCode(String qrCodeUrl) {
        try{
            // The QR image goes to one fixed file in the Temp folder, 300 x 300 px, overwritten on
            // each call.
            String qrCodeImagePath = settingService.getWorkingDir() + "/Temp/wxPayQrCode.jpg";
            File qrFile = FileUtil.file(qrCodeImagePath);
            QrCodeUtil.generate(qrCodeUrl, 300, 300, qrFile);
            
            Image image = new Image(qrFile.toURI().toString());
            ImageView imageView = new ImageView(image);
            
            // Total is the product price times the number of checked images, multiplied as
            // BigDecimal, e.g. 9.9 with 3 images shows 29.7.
            BigDecimal bigDecimal = new BigDecimal(Constant.product.getMoney());
            bigDecimal = bigDecimal.multiply(new BigDecimal(joySpacePagedHBox.getCheckedList().size()));
            double money = bigDecimal.doubleValue();
            
            Label priceLabel = createModalLabel("共计：" + money + "元", 32, Color.WHITE);
            
            VBox vBox = new VBox(priceLabel, imageView);
            vBox.setAlignment(Pos.CENTER);
            
            StackPane contentPane = createMessageContainer();
            contentPane.getChildren().add(vBox);
            contentPane.setAlignment(Pos.CENTER);
            
            HBox buttonBox = createCancelButtonBox(false, null);
            showCustomModal("请使用微信扫码", contentPane, buttonBox);
        }catch (Exception e){
            logger.error("Show QrCode have a err:",e);
        }
    }
    
    
    /**
     * 显示打印中状态
     */
    private void showPrinteIng() {
        // Shows a printing animation and prompt, then checks the print task queue once a second
        // until it is empty.
        try{

            Image image = new Image(Objects.requireNonNull(
                    getClass().getResourceAsStream( "/images/gif/printing.gif")));
            ImageView imageView = new ImageView(image);
            imageView.setFitWidth(300);
            imageView.setFitHeight(300);
            
            StackPane contentPane = createMessageContainer();
            contentPane.getChildren().add(imageView);
            
            showCustomModal("正在打印", contentPane, null);
            this.joySpaceVoiceLoopPlayService.setVoiceFileAddress(printingPleaseMediaStr);
            this.joySpaceVoiceLoopPlayService.startVoice();
            checkPrintingTimeline = new Timeline(new KeyFrame(Duration.seconds(1), e -> {
                // An empty queue stops the check and schedules a one-shot 5-second timeline that
                // returns to the first scene.
                if(taskQueue.getSize()==0) {
                    // 打印完成，停止轮询
                    checkPrintingTimeline.stop();
                    // 延迟5秒后返回首页
                    Timeline toHome = new Timeline(new KeyFrame(Duration.seconds(5), ee -> {
                        Platform.runLater(joySpaceJavafxBaseService::returnFirstScene);
                    }));
                    toHome.setCycleCount(1);
                    toHome.play();
                }
            }));
            // 最大轮询次数：60次 * 1秒 = 60秒（1分钟）
            checkPrintingTimeline.setCycleCount(60);
            checkPrintingTimeline.setOnFinished(event -> closeMask());
            checkPrintingTimeline.play();
        }catch (Exception e){
            logger.error("Show QrCode have a err:",e);
        }
    }
    
    /**
     * Hides the modal opened by the inherited dialog helpers; also used as the print check's
     * finish handler.
     */
    public void closeMask(){
        hideModal();
    }
}

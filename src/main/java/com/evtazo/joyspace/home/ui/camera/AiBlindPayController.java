/*
 * Runs the pay screen for AI blind-box photos: it shows the chosen images next to a total price
 * and a payment QR code, creates or reuses an order on the server, then polls the payment state.
 * Once the order is paid, it shows a printing dialog and goes back to the first scene when the
 * print queue is empty. initialize builds the layout and hands off to a pool task that fills the
 * image list and calls toPay. toPay builds the order request and calls createOrder, which posts
 * it, draws the QR code and starts detectionPayStatus. Network work runs on pool threads, all UI
 * changes go through Platform.runLater, two atomic flags allow one order request and one status
 * check in flight at a time, and the order request and id are shared through Constant.session.
 */
package com.evtazo.joyspace.home.ui.camera;

import cn.hutool.core.io.FileUtil;
import cn.hutool.extra.qrcode.QrCodeUtil;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;
import com.evtazo.joyspace.home.component.AiProductHBoxCell;
import com.evtazo.joyspace.home.component.JoySpacePagedHBox;
import com.evtazo.joyspace.home.component.config.AiProductCellConfig;
import com.evtazo.joyspace.home.config.ThreadPoolManager;
import com.evtazo.joyspace.home.model.AiProduct;
import com.evtazo.joyspace.home.model.Constant;
import com.evtazo.joyspace.home.model.OrderInput;
import com.evtazo.joyspace.home.model.OrderItemInput;
import com.evtazo.joyspace.home.queue.TaskQueue;
import com.evtazo.joyspace.home.scheme.CustomFontManager;
import com.evtazo.joyspace.home.service.SettingService;
import com.evtazo.joyspace.home.service.camera.CameraCommonService;
import com.evtazo.joyspace.home.service.camera.JoySpaceVoiceLoopPlayService;
import com.evtazo.joyspace.home.service.camera.PreviewPhotoService;
import com.evtazo.joyspace.home.service.camera.base.JoySpaceJavafxBaseService;
import com.evtazo.joyspace.home.util.I18nMessageUtils;
import com.evtazo.joyspace.home.util.OkHttpUtil;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.animation.KeyFrame;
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

@Controller
public class AiBlindPayController extends BaseMaskerController {
    private final Logger logger = LoggerFactory.getLogger(AiBlindPayController.class);
    @FXML
    private Button exitButton;
    @FXML
    private Pane borderPane;
    @FXML
    private StackPane stackPane;
    @FXML
    private VBox vBox;
    private Timeline timeline;
    @Autowired
    private CameraCommonService cameraCommonService;
    @Autowired
    private SettingService settingService;
    @Autowired
    private PreviewPhotoService previewPhotoService;
    @Autowired
    private JoySpaceVoiceLoopPlayService joySpaceVoiceLoopPlayService;
    @Resource
    private ThreadPoolManager threadPoolManager;
    @Resource
    @Qualifier("main")
    private JoySpaceJavafxBaseService joySpaceJavafxBaseService;
    @Resource
    private TaskQueue taskQueue;

    /**
     * Backing list for the paged image strip; it is cleared in initialize and filled on the JavaFX
     * thread once the pool task runs.
     */
    private final ObservableList<AiProduct> aiProductObservableList = FXCollections.observableArrayList();
    private JoySpacePagedHBox<AiProduct> joySpacePagedHBox;
    private ImageView qrImageView;
    /**
     * Order id and QR payload from the last create call. A later createOrder(false) reuses
     * whatever these fields still hold instead of asking the server again.
     */
    String qrQcodeUrl = "";
    String orderId = "";
    /**
     * Resource URL of the voice clip, looked up through an i18n key so each language can point to
     * its own file. It is played both when payment is detected and when the printing dialog opens.
     */
    String mediaStr = String.valueOf(getClass().getResource(I18nMessageUtils.getMessage("printing.please.wait.url")));
    double screenHeight = 0;
    double screenWidth = 0;
    /**
     * Replaced on each showPrinteIng call; the tick handler stops it through this field.
     */
    private Timeline checkPrintingTimeline = new Timeline();

    /**
     * Set by the compareAndSet at the start of createOrder and cleared in its finally block, so a
     * second call made while a request is running is dropped, not queued.
     */
    private final AtomicBoolean isCreatingOrder = new AtomicBoolean(false);
    /**
     * Guards the polling loop so a slow verify request is never overlapped by the next 3-second
     * tick.
     */
    private final AtomicBoolean isCheckingPayment = new AtomicBoolean(false);

    @FXML
    public void initialize() {
        // Both panes are handed to the base controller, whose modal methods (showModal,
        // showCustomModal, hideModal) draw into them.
        setDialogContainer(stackPane);
        setParentPane(borderPane);
        //获取主屏幕
        Screen screen = Screen.getPrimary();
        //获取屏幕宽度
        screenWidth = screen.getVisualBounds().getWidth();
        //获取屏幕高度
        screenHeight = screen.getVisualBounds().getHeight();
        CustomFontManager fontManager = CustomFontManager.getInstance();

        //主界面弹窗区域
        double borderPaneWidth = screenWidth * 0.98;
        // The popup takes 98% of the visible screen and is centred. For example, a 1920x1080 area
        // gives 1881.6x1058.4 with a layout offset of 19.2 and 10.8.
        double borderPaneHeight = screenHeight * 0.98;
        borderPane.setPrefSize(borderPaneWidth, borderPaneHeight);
        borderPane.setLayoutX((screenWidth - borderPaneWidth) / 2);
        borderPane.setLayoutY((screenHeight - borderPaneHeight) / 2);

        //退出按钮
        exitButton.setText(I18nMessageUtils.getMessage("return.button.message"));
        exitButton.setFont(fontManager.getCustomFont("NORMAL", 32));
        exitButton.setPrefSize(200, 100);

        //标题
        Label titleLabel = new Label();
        titleLabel.setTextAlignment(TextAlignment.CENTER);
        titleLabel.setText(I18nMessageUtils.getMessage("aiblind.pay.scan.wechat"));
        titleLabel.setFont(fontManager.getCustomFont("NORMAL", 32));
        titleLabel.setTextFill(Color.WHITE);
        Image titleImage = new Image(Objects.requireNonNull(getClass().getResourceAsStream("/images/camera/takePhoto/title.png")));
        //创建一个ImageView
        ImageView imageViewTitle = new ImageView(titleImage);
        // 限制标题图片的宽度
        imageViewTitle.setFitWidth(borderPaneWidth * 0.5);
        // 保持宽高比
        imageViewTitle.setPreserveRatio(true);
        // The label sits over the title image in a StackPane so the text is drawn on the banner;
        // the banner starts a quarter of the way in, which centres an image half the pane wide.
        StackPane stackPane1 = new StackPane();
        stackPane1.getChildren().addAll(imageViewTitle, titleLabel);
        stackPane1.setLayoutX(borderPaneWidth * 0.25);
        stackPane1.setLayoutY(20);

        //计算价格
        BigDecimal bigDecimal = new BigDecimal(String.valueOf(Constant.product.getMoney())).multiply(new BigDecimal(String.valueOf(Constant.session.getAiBlindProducts().size())));
        double money = bigDecimal.doubleValue();

        //价格
        Label priceLabel = new Label();
        priceLabel.setText(I18nMessageUtils.getMessage("aiblind.pay.total.amount", money));
        priceLabel.setFont(fontManager.getCustomFont("NORMAL", 32));
        priceLabel.setTextFill(Color.rgb(51, 51, 51));

        //二维码
        Image image = new Image(Objects.requireNonNull(getClass().getResourceAsStream("/images/gif/loading.gif")));
        qrImageView = new ImageView(image);
        //设置图片大小
        qrImageView.setFitHeight(300);
        qrImageView.setFitWidth(300);

        //竖版布局界面
        //按模板比例计算图片宽度
        double maxPhotoWidth = borderPaneHeight * 0.80 * Constant.selfieTemplate.getScale();
        vBox.setPrefSize((borderPaneWidth * 0.9) - maxPhotoWidth, borderPaneHeight * 0.8);
        vBox.getChildren().addAll(stackPane1, priceLabel, qrImageView, exitButton);
        vBox.setAlignment(Pos.CENTER);
        vBox.setSpacing(borderPaneHeight * 0.05);
        vBox.setLayoutX(borderPaneWidth * 0.15 + maxPhotoWidth);
        vBox.setLayoutY(borderPaneHeight * 0.1);

        //图片队列
        AiProductCellConfig aiProductCellConfig = new AiProductCellConfig();
        aiProductCellConfig.setImageFitHeight(borderPaneHeight * 0.8);
        aiProductCellConfig.setImageFitWidth(maxPhotoWidth);
        // Cells show each image at the photo-column size, with no enlargement of the selected
        // cell.
        joySpacePagedHBox = new JoySpacePagedHBox<>(1);
        joySpacePagedHBox.setAlignment(Pos.CENTER);
        joySpacePagedHBox.setItems(aiProductObservableList);
        joySpacePagedHBox.setSelectCellIsToBig(false);
        joySpacePagedHBox.setCellFactory(item -> {
            AiProductHBoxCell cell = new AiProductHBoxCell(item, aiProductCellConfig, null);
            cell.setPadding(new Insets(10));
            return cell;
        });
        joySpacePagedHBox.setLayoutX(borderPaneWidth * 0.05);
        joySpacePagedHBox.setLayoutY(borderPaneHeight * 0.05);

        aiProductObservableList.clear();
        // The list fill is posted back to the JavaFX thread because an ObservableList bound to a
        // view must change there. toPay itself stays on the pool thread, so the order request
        // never blocks the UI.
        threadPoolManager.submitImageTask(() -> {
            Platform.runLater(() -> aiProductObservableList.addAll(Constant.session.getAiBlindProducts()));

            toPay();
        });

        borderPane.getChildren().addAll(joySpacePagedHBox);
    }

    /**
     * Builds one order item per blind-box image, one copy each, all with the current product id.
     * Backslash separators are turned into "/" so Windows paths become URL paths. If the items
     * equal those of the order already in the session, the existing order is reused
     * (createOrder(false)). Otherwise a new request with print type 3 and the image ids as task
     * item ids replaces the session order (createOrder(true)). With no images, a notice is shown
     * and no order is made.
     */
    private void toPay() {
        try {
            int printStationId = settingService.getPrintStationId();

            OrderInput orderInput = new OrderInput();
            orderInput.setPrintStationId(printStationId);
            List<OrderItemInput> orderItemInputs = new ArrayList<>();

            //新增云盲盒预留值taskItemIds
            List<Long> aiBlindTaskItemIds = new ArrayList<>();

            Constant.session.getAiBlindProducts().forEach((aiProduct) -> {
                OrderItemInput orderItemInput = new OrderItemInput();
                orderItemInput.setCopies(1);
                orderItemInput.setProductId(Constant.product.getId());
                orderItemInput.setDownload(true);
                //新增云盲盒itemId
                aiBlindTaskItemIds.add(aiProduct.getId());
                orderItemInput.setUrl(aiProduct.getImageUrl().replace(File.separator, "/"));
                orderItemInputs.add(orderItemInput);
            });
            // This check reaches the empty branch when the session holds no blind-box images.
            if (!orderItemInputs.isEmpty()) {
                //查询当前的订单请求是否相同，相同则不再重新创建
                if(Constant.session.getOrderInput() != null && orderItemInputs.equals(Constant.session.getOrderInput().getOrderItems())){
                    createOrder(false);
                } else {
                    orderInput.setOrderItems(orderItemInputs);
                    //新增云盲盒预留值taskItemIds
                    orderInput.setTaskItemIds(aiBlindTaskItemIds);
                    orderInput.setPrintType(3);
                    Constant.session.setOrderInput(orderInput);
                    createOrder(true);
                }
            }else{
                Platform.runLater(() -> showModal("提示", I18nMessageUtils.getMessage("aiblind.main.not.select.image.message")));
            }
        }catch (Exception e){
            logger.error("To printer have a err:",e);
        }
    }

    /**
     * isChange true posts the session order and stores the returned orderId and qrQcodeUrl. false
     * skips the post and reuses the fields. Both paths then check for the "-1" failure id, write
     * the QR image to Temp/wxPayQrCode.jpg under the working dir, show it, and start payment
     * polling for the session's order id on the JavaFX thread. The finally block clears the busy
     * flag on every exit, including the early returns.
     */
    private void createOrder(boolean isChange) {
        // 使用compareAndSet确保同一时间只有一个请求在执行
        if(!isCreatingOrder.compareAndSet(false, true)) {
            logger.debug("订单创建请求已在进行中，跳过本次请求");
            return;
        }

        threadPoolManager.submitNetworkTask(() -> {
            try {
                if (isChange) {
                    String url = settingService.getServerUrl() + "/homeApi/v2/homeTouch/create";
                    String result = OkHttpUtil.doPost(url, JSONObject.toJSONString(Constant.session.getOrderInput(), new JSONWriter.Feature[0]));
                    JSONObject resultJson = JSONObject.parseObject(result);
                    orderId = resultJson.getString("orderId");
                    qrQcodeUrl = resultJson.getString("qrQcodeUrl");
                    Constant.session.setOrderId(orderId);
                    // "-1" is the server's failure id; returning here skips the QR and polling
                    // steps, leaving the loading image in place.
                    if("-1".equals(orderId)){
                        // 使用Platform.runLater确保后续在JavaFX线程执行
                        Platform.runLater(() -> {
                            showModal(I18nMessageUtils.getMessage("aiblind.main.error.message"), I18nMessageUtils.getMessage("aiblind.main.create.order.fail.message"));
                            isCreatingOrder.set(false);
                        });
                        return; //停止
                    }

                    if(qrQcodeUrl!=null){
                        // An old file from an earlier order is deleted first so the generate call
                        // writes a fresh image.
                        String qrCodeImagePath = settingService.getWorkingDir() + "/Temp/wxPayQrCode.jpg";
                        File qrFile = FileUtil.file(qrCodeImagePath);
                        if (qrFile.exists()) {
                            qrFile.delete();
                        }
                        QrCodeUtil.generate(qrQcodeUrl, 300, 300, qrFile);
                        Platform.runLater(() -> {
                            File file1 = new File(qrCodeImagePath);
                            Image qrCodeImage = new Image(file1.toURI().toString());
                            qrImageView.setImage(qrCodeImage);
                        });

                    }
                }

                // Repeated so the reuse path, which skips the block above, still stops on a stored
                // failure id.
                if("-1".equals(orderId)){
                    // 使用Platform.runLater确保后续在JavaFX线程执行
                    Platform.runLater(() -> {
                        showModal(I18nMessageUtils.getMessage("aiblind.main.error.message"), I18nMessageUtils.getMessage("aiblind.main.create.order.fail.message"));
                        isCreatingOrder.set(false);
                    });
                    return; //停掉
                }

                String qrCodeImagePath = settingService.getWorkingDir() + "/Temp/wxPayQrCode.jpg";
                File qrFile = FileUtil.file(qrCodeImagePath);
                QrCodeUtil.generate(qrQcodeUrl, 300, 300, qrFile);
                Platform.runLater(() -> {
                    File file1 = new File(qrCodeImagePath);
                    Image qrCodeImage = new Image(file1.toURI().toString());
                    qrImageView.setImage(qrCodeImage);
                    // The price check result is not used; polling starts whatever the price is.
                    BigDecimal bigDecimal = new BigDecimal(String.valueOf(Constant.product.getMoney()));
                    boolean isPayed = bigDecimal.compareTo(BigDecimal.ZERO) != 0;
                    detectionPayStatus(Constant.session.getOrderId());
                });
            } catch (Exception e) {
                logger.error("创建订单失败", e);
                // 使用Platform.runLater确保后续在JavaFX线程执行
                Platform.runLater(() -> {
                    showModal(I18nMessageUtils.getMessage("aiblind.main.error.message"), "创建订单失败：" + e.getMessage());
                    isCreatingOrder.set(false);
                });
            } finally {
                isCreatingOrder.set(false);
            }
        });
    }

    /**
     * Polls the verify endpoint every 3 seconds on an open-ended timeline, stopping any earlier
     * poll first so only one loop runs. A reply of state 0 is taken as paid: it stops polling,
     * starts the voice, opens the printing dialog and hands the order id to the preview service. A
     * null reply stops polling. Ticks skipped by the busy flag do not advance the counter, so the
     * loop ends after about 20 polls, roughly 60 seconds when replies are quick.
     */
    private void detectionPayStatus(String orderId) {
        HashMap<String,Object> params = new HashMap<>(1);
        params.put("orderId",orderId);
        AtomicInteger currentCount = new AtomicInteger();
        AtomicInteger MAX_COUNT = new AtomicInteger(20);
        if (timeline != null) {
            timeline.stop();
        }
        Timeline pollTimeline = new Timeline();
        pollTimeline.getKeyFrames().add(new KeyFrame(
                Duration.seconds(3),
                event -> {
                    // 使用compareAndSet确保同一时间只有一个线程能执行
                    if(!isCheckingPayment.compareAndSet(false, true)) {
                        logger.debug("支付状态检查请求还在进行中，跳过本次轮询");
                        return;
                    }

                    threadPoolManager.submitNetworkTask(() -> {
                        try {
                            String resultData = OkHttpUtil.doGet(settingService.getServerUrl() + "/homeApi/v2/homeCamera/verifyOrderPay", params);
                            JSONObject jsonObject = JSON.parseObject(resultData);
                            if (jsonObject == null) {
                                pollTimeline.stop();
                                return;
                            }
                            int state = jsonObject.getIntValue("state");
                            if (state == 0) {
                                // 使用Platform.runLater确保在JavaFX线程中执行UI操作
                                Platform.runLater(() -> {
                                    pollTimeline.stop();
                                    joySpaceVoiceLoopPlayService.setVoiceFileAddress(mediaStr);
                                    joySpaceVoiceLoopPlayService.startVoice();
                                    showPrinteIng();
                                    previewPhotoService.queryOrdreIsPayed(orderId);
                                });
                            }
                            // The counter is raised on the JavaFX thread after the task is
                            // submitted, so a worker may see the count before or after its own
                            // tick was added.
                            if(currentCount.intValue() >= MAX_COUNT.intValue()){
                                // 确保在JavaFX线程中停止Timeline
                                Platform.runLater(pollTimeline::stop);
                            }
                        } catch (Exception e) {
                            logger.error("检查支付状态失败", e);
                        } finally {
                            isCheckingPayment.set(false);
                        }
                    });
                    currentCount.getAndIncrement();
                }));
        // Kept in the field so exit and the next call can stop this loop; -1 is
        // Timeline.INDEFINITE.
        timeline = pollTimeline;
        timeline.setCycleCount(-1);
        timeline.play();
    }

    /**
     * Stops payment polling before leaving. The print-check timeline started by showPrinteIng is
     * not stopped here.
     */
    public void exit() {
        try {
            if (timeline != null) {
                timeline.stop();
            }
            joySpaceJavafxBaseService.returnLowerLevel();
        }catch (Exception e){
            logger.error("AiBlind main to lowerLevel have a err:",e);
        }
    }

    /**
     * 显示打印提示
     * 显示“正在打印”弹窗并播放语音，每秒检查一次打印队列（最多60次），
     * 队列为空后5秒返回首页，检查结束时关闭弹窗
     */
    private void showPrinteIng() {
        try{
            Image image = new Image(Objects.requireNonNull(getClass().getResourceAsStream("/images/gif/printing.gif")));
            ImageView imageView = new ImageView(image);
            // 设置图片大小（例如：宽度和高度）
            imageView.setFitWidth(300);
            imageView.setFitHeight(300);
            StackPane contentPane = createMessageContainer();
            contentPane.getChildren().add(imageView);
            // 显示模态窗口
            showCustomModal("正在打印", contentPane, null);
            joySpaceVoiceLoopPlayService.setVoiceFileAddress(mediaStr);
            joySpaceVoiceLoopPlayService.startVoice();
            // 设置检查打印状态的定时器
            checkPrintingTimeline = new Timeline(new KeyFrame(Duration.seconds(1), e -> {
                if (taskQueue.getSize() == 0) {
                    checkPrintingTimeline.stop();
                    Timeline toHome = new Timeline(new KeyFrame(Duration.seconds(5), ee -> Platform.runLater(()->joySpaceJavafxBaseService.returnFirstScene())));
                    toHome.setCycleCount(1);
                    toHome.play();
                }
            }));
            checkPrintingTimeline.setCycleCount(60);
            // Timeline.stop() does not fire onFinished, so the dialog is closed here only when all
            // 60 checks pass without the queue ever becoming empty.
            checkPrintingTimeline.setOnFinished(event -> closeMask());
            // 启动检查循环
            checkPrintingTimeline.play();
        }catch (Exception e){
            logger.error("Show QrCode have a err:",e);
        }
    }

    /**
     * 关闭模态框
     */
    public void closeMask() {
        hideModal();
    }
}

/*
 * Builds a full-screen picker for products or photo templates, laid out as a drag-scrolled grid
 * when the primary screen is taller than it is wide and as a paged horizontal row with a confirm
 * button otherwise. initialize picks one of three loaders from static Constant flags. Each loader
 * registers segment-button handlers and submits a background load into the shared
 * aiProductObservableList, then hands it to whichever view exists on the FX thread. Choosing an
 * item runs selectProduct, which fetches detail JSON locally when offline or over HTTP when
 * online. It stores template id, size, layer images and the product in static Constant and session
 * state, downloads the template image when there is one, and then loads the next FXML page.
 */
package com.evtazo.joyspace.home.ui.camera;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import javafx.scene.control.skin.VirtualFlow;
import com.evtazo.joyspace.home.component.AiProductGridCell;
import com.evtazo.joyspace.home.component.AiProductHBoxCell;
import com.evtazo.joyspace.home.component.CustomSegmentedButton;
import com.evtazo.joyspace.home.component.JoySpacePagedHBox;
import com.evtazo.joyspace.home.component.config.AiProductCellConfig;
import com.evtazo.joyspace.home.component.skin.NoScrollBarGridViewSkin;
import com.evtazo.joyspace.home.config.ThreadPoolManager;
import com.evtazo.joyspace.home.listener.DownloadListener;
import com.evtazo.joyspace.home.model.AiProduct;
import com.evtazo.joyspace.home.model.Constant;
import com.evtazo.joyspace.home.model.Product;
import com.evtazo.joyspace.home.model.Template;
import com.evtazo.joyspace.home.scheme.CustomFontManager;
import com.evtazo.joyspace.home.service.SettingService;
import com.evtazo.joyspace.home.service.camera.JoySpaceVoiceLoopPlayService;
import com.evtazo.joyspace.home.service.camera.PreviewPhotoByControlsfxService;
import com.evtazo.joyspace.home.service.camera.base.JoySpaceJavafxBaseService;
import com.evtazo.joyspace.home.util.I18nMessageUtils;
import com.evtazo.joyspace.home.util.OkHttpUtil;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;
import javafx.stage.Screen;

import javax.annotation.Resource;

import org.controlsfx.control.GridView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;

/**
 * Works as both a Spring bean and the FXML controller, and relies on the inherited masker and
 * modal helpers for every loading indicator and message shown here.
 */
@Controller
public class PreviewPhotoByControlsfxController extends BaseMaskerController {
    private final Logger logger = LoggerFactory.getLogger(PreviewPhotoByControlsfxController.class);

    /**
     * Injected by fx:id from the FXML file; borderPane is the parent of every node built in code,
     * and stackPane becomes the dialog container.
     */
    @FXML public CustomSegmentedButton customSegmentedButton;
    @FXML public Pane borderPane;
    @FXML public Button exitButton;
    @FXML public javafx.scene.layout.StackPane stackPane;
    @FXML public AnchorPane mainPane;

    // 商品网格视图，用于竖屏展示
    private GridView<AiProduct> productGridView;

    // 分页水平视图，用于横屏展示
    private JoySpacePagedHBox<AiProduct> productPagedHBox;

    @Resource
    private PreviewPhotoByControlsfxService previewPhotoByControlsfxService;
    @Resource
    private SettingService settingService;
    @Resource
    private JoySpaceVoiceLoopPlayService joySpaceVoiceLoopPlayService;
    @Resource
    private ThreadPoolManager threadPoolManager;
    /**
     * The qualifier picks the bean named "main" when several JoySpaceJavafxBaseService beans
     * exist; it drives page navigation and voice hand-off.
     */
    @Resource
    @Qualifier("main")
    private JoySpaceJavafxBaseService joySpaceJavafxBaseService;

    // 商品数据列表
    ObservableList<AiProduct> aiProductObservableList = FXCollections.observableArrayList();
    /**
     * Holds the result of the most recent load. In AI mode it is the full set that each group
     * button filters, while the other modes show it as is. It is written from pool threads and
     * from button handlers.
     */
    List<AiProduct> aiProductList;

    // 用于滚动处理
    private double startMouseY;
    /**
     * Drag anchors are rebased on every drag event, so each event applies only the movement since
     * the previous one.
     */
    private double startScrollValue;
    /**
     * Cached after the first successful lookup inside the grid's skin. While it is null, each
     * mouse press tries the lookup again.
     */
    private ScrollBar vScrollBar;
    /**
     * Fixed once in initialize. Only the matching view field, productGridView or productPagedHBox,
     * is ever created, so every later branch must test this flag before touching a view.
     */
    private boolean isPortraitOrientation;

    /**
     * Runs at construction, before initialize. The resource path comes from a localized message,
     * and if the resource is missing, String.valueOf turns the null URL into the text "null". The
     * same string feeds loop playback and the voice passed on when navigating.
     */
    String mediaStr = String.valueOf(getClass().getResource(I18nMessageUtils.getMessage("product.main.please.select.photo.url")));
    /**
     * Called by FXMLLoader after field injection. It lays out the page for the screen orientation,
     * builds one of the two views, starts the matching loader and then starts the looping voice.
     */
    @FXML
    public void initialize() {
        // 设置遮罩容器
        setDialogContainer(stackPane);
        // The dialog container must be set before any showModal, showMasker or showCustomModal
        // call below can use it.
        setParentPane(borderPane);

        //初始化鼠标位置和滚动条
        startMouseY = 0;
        startScrollValue = 0;
        // A rebuilt grid has its own skin, so the scroll bar cached from an earlier load is
        // dropped and looked up again on the next press.
        vScrollBar = null;

        // 清空商品列表数据
        aiProductObservableList = FXCollections.observableArrayList();
        // 获取自定义字体管理器
        CustomFontManager fontManager = CustomFontManager.getInstance();
        // 获取屏幕尺寸
        Screen screen = Screen.getPrimary();
        double screenWidth = screen.getVisualBounds().getWidth();
        double screenHeight = screen.getVisualBounds().getHeight();
        // A square screen counts as landscape. For example, 1080 by 1920 is portrait and 1920 by
        // 1080 is landscape.
        isPortraitOrientation = screenWidth < screenHeight;

        // 设置主体面板大小和位置
        double borderPaneWidth = screenWidth * 0.98;
        double borderPaneHeight = screenHeight * 0.98;
        borderPane.setPrefSize(borderPaneWidth, borderPaneHeight);
        borderPane.setLayoutX((screenWidth - borderPaneWidth) / 2);
        // Centers a 98% box. On 1080 by 1920, the pane is 1058.4 by 1881.6 at x 10.8, y 19.2.
        borderPane.setLayoutY((screenHeight - borderPaneHeight) / 2);

        // 配置退出按钮
        exitButton.setText(I18nMessageUtils.getMessage("return.button.message"));
        exitButton.setFont(fontManager.getCustomFont("NORMAL", 32));
        exitButton.setPrefSize(200, 100);

        // 标题组件
        Label titleLabel = new Label();
        titleLabel.setTextAlignment(TextAlignment.CENTER);
        titleLabel.setText(I18nMessageUtils.getMessage("preview.photo.controlsfx.title.message"));
        titleLabel.setFont(fontManager.getCustomFont("NORMAL", 32));
        titleLabel.setTextFill(Color.WHITE);

        //加载图片
        Image imageToTakePhoto = new Image(Objects.requireNonNull(getClass().getResource("/images/camera/takePhoto/title.png"), "not find /images/camera/takePhoto/title.png").toExternalForm(), true);
        //创建ImageView
        ImageView imageViewToTakePhoto = new ImageView(imageToTakePhoto);
        imageViewToTakePhoto.setPreserveRatio(true); // 保持宽高比
        // 创建 StackPane 并设置图片和标题
        StackPane stackPane1 = new StackPane();
        stackPane1.getChildren().addAll(imageViewToTakePhoto,titleLabel);
        stackPane1.setLayoutY(20);
        // Added before the view so the product view sits above the title image in the z-order.
        borderPane.getChildren().add(stackPane1);

        // 退出按钮底部位置
        double exitHeight = exitButton.getLayoutY() + exitButton.getPrefHeight();
        Font font = fontManager.getCustomFont("BOLD", 32);
        String fontName = font.getFamily(); // 获取字体名称

        // 根据屏幕方向设置不同布局
        if (isPortraitOrientation) {
            exitButton.setLayoutY(20);
            // A left margin of one third of 20% of the screen width, for example 72 on a 1080 px
            // wide screen. The segment buttons share this margin.
            exitButton.setLayoutX(((screenWidth * 0.2) / 3));
            imageViewToTakePhoto.setFitWidth(borderPaneWidth * 0.5); // 设置ImageView宽度为面板宽度的50%
            // An image at 50% of the pane width offset by 25% ends up centered horizontally.
            stackPane1.setLayoutX(borderPaneWidth * 0.25);
            customSegmentedButton.setMaxWidth(borderPaneWidth);
            customSegmentedButton.setButtonSpacing(20);
            customSegmentedButton.setButtonSize(200, 100);
            customSegmentedButton.setFontFamily(fontName);
            customSegmentedButton.setFontSize(32);
            customSegmentedButton.setLayoutY(exitHeight+30);
            customSegmentedButton.setLayoutX(((screenWidth * 0.2) / 3));

            // 创建GridView（展示商品）
            productGridView = new GridView();
            // Replaces the default skin. bindGridViewEvent later looks up the VirtualFlow and its
            // vertical ScrollBar inside whatever skin is installed, so drag scrolling depends on
            // that skin still containing them.
            productGridView.setSkin(new NoScrollBarGridViewSkin<>(productGridView));

            // 配置单元格
            AiProductCellConfig aiProductCellConfig = new AiProductCellConfig();
            aiProductCellConfig.setImageFitWidth(borderPaneWidth * 0.4);
            productGridView.setPrefWidth(borderPaneWidth);
            productGridView.setMinHeight(borderPaneHeight * 0.85);
            // 网格布局
            double itemPadding = (borderPaneWidth * 0.2 / 4) - 5;
            productGridView.setLayoutY(exitHeight + 150);
            productGridView.setCellWidth(borderPaneWidth * 0.4);
            // Cell height is tied to pane width, not height, so cells keep a fixed 0.4 : 0.7 shape
            // on any portrait screen.
            productGridView.setCellHeight(borderPaneWidth * 0.7);
            productGridView.setVerticalCellSpacing(20); //行之间的间距
            productGridView.setHorizontalCellSpacing(itemPadding); //列之间的间距
            // 创建单元格工厂，并添加自定义的点击事件处理
            productGridView.setCellFactory(gridView -> {
                AiProductGridCell aiProductGridCell = new AiProductGridCell(aiProductCellConfig);
                aiProductGridCell.setOnCellClicked(aiProduct -> {
                    Platform.runLater(() -> {
                        showGoodsDetailDialog(aiProduct);
                    });
                });
                return aiProductGridCell;
            });
            // 注册事件监听器
            bindGridViewEvent();
            borderPane.getChildren().addAll(productGridView);
        } else {
            // Centers the 100 px button in the bottom 20% band. For a pane height of 1058.4 this
            // is 846.72 + (211.68 − 100) / 2 = 902.56.
            exitButton.setLayoutY(borderPaneHeight * 0.8 + (borderPaneHeight * 0.2 - exitButton.getPrefHeight()) / 2);
            exitButton.setLayoutX(((screenWidth * 0.2) / 3));
            imageViewToTakePhoto.setFitWidth(borderPaneWidth * 0.4); // 设置ImageView宽度为面板宽度的40%
            stackPane1.setLayoutX(50);
            customSegmentedButton.setMaxWidth(borderPaneWidth*0.5);
            customSegmentedButton.setButtonSpacing(20);
            customSegmentedButton.setButtonSize(200, 100);
            customSegmentedButton.setFontFamily(fontName);
            customSegmentedButton.setFontSize(32);
            customSegmentedButton.setLayoutY(30);
            // Landscape puts the segment buttons on the right half of the top row, beside the
            // title image at x 50.
            customSegmentedButton.setLayoutX(borderPaneWidth * 0.5);
            // 配置单元格
            AiProductCellConfig aiProductCellConfig = new AiProductCellConfig();
            aiProductCellConfig.setImageFitHeight(borderPaneHeight * 0.5);
            aiProductCellConfig.setImageFitWidth(borderPaneWidth * 0.18);
            aiProductCellConfig.setvBoxHeight(borderPaneHeight * 0.65);
            aiProductCellConfig.setvBoxWidth(borderPaneWidth * 0.20);
            // 创建分页水平视图（展示商品）
            productPagedHBox = new JoySpacePagedHBox<>(4);
            productPagedHBox.setPrefWidth(borderPaneWidth * 0.98);
            productPagedHBox.setLayoutX(borderPaneWidth * 0.01);
            productPagedHBox.setLayoutY(borderPaneHeight * 0.15);
            productPagedHBox.setAlignment(Pos.CENTER);
            // Binds the shared list once, so the landscape branches of the initial loaders only
            // need addAll and never call setItems.
            productPagedHBox.setItems(aiProductObservableList);
            // 配置单元格工厂
            productPagedHBox.setCellFactory(aiProduct -> {
                AiProductHBoxCell cell = new AiProductHBoxCell(aiProduct, aiProductCellConfig, null);
                cell.setPadding(new Insets(8));
                return cell;
            });
            // 创建确认按钮（仅横屏）
            Button confirmButton = new Button(I18nMessageUtils.getMessage("confirm.button.message"));
            confirmButton.setFont(fontManager.getCustomFont("NORMAL", 32));
            confirmButton.setPrefSize(200, 100);
            // Uses the exit button's preferred height, which equals this button's 100, so both
            // buttons line up in the bottom band.
            confirmButton.setLayoutY(borderPaneHeight * 0.8 + (borderPaneHeight * 0.2 - exitButton.getPrefHeight()) / 2);
            // Mirrors the exit button's left margin from the right edge, subtracting the button's
            // 200 px preferred width.
            confirmButton.setLayoutX(screenWidth - ((screenWidth * 0.2) / 3) - 200);
            confirmButton.getStyleClass().add("exit-button"); // 增加类

            // 点击确认按钮处理选中的商品
            confirmButton.setOnMouseClicked(event -> {
                // The selection is read when the click happens. A null or empty selection shows
                // the please-select modal instead of the detail flow.
                AiProduct aiProduct = productPagedHBox.getSelectedItem();
                Platform.runLater(() ->{
                    if (ObjectUtil.isNotEmpty(aiProduct)) {
                        showGoodsDetailDialog(aiProduct);
                    } else {
                        showModal(I18nMessageUtils.getMessage("product.main.please.select.product"),
                                I18nMessageUtils.getMessage("product.main.please.select.product.message"));
                    }
                });
            });
            borderPane.getChildren().addAll(confirmButton, productPagedHBox);
        }
        // The flags are tested in order, so isAiBlind wins when isCard is also set, and the
        // template list is the fallback.
        if(Constant.isAiBlind){
            initAiProductList();
        }else if(Constant.isCard){
            initCardList();
        }else {
            initTemplateList();
        }
        // The loaders only submit background work, so the voice starts without waiting for any
        // data.
        joySpaceVoiceLoopPlayService.setVoiceFileAddress(mediaStr);
        joySpaceVoiceLoopPlayService.startVoice();
    }
   /**
    * Each segment button carries a numeric group id as user data. Selecting a button filters the
    * already loaded aiProductList instead of fetching again.
    */
   private void initAiProductList(){
        // 配置按钮组
        customSegmentedButton.addButton(I18nMessageUtils.getMessage("preview.photo.controlsfx.ai.product.woman.message"), 1316);
        customSegmentedButton.addButton(I18nMessageUtils.getMessage("preview.photo.controlsfx.ai.product.man.message"), 1315);
        customSegmentedButton.addButton(I18nMessageUtils.getMessage("preview.photo.controlsfx.ai.product.girl.message"), 1318);
        customSegmentedButton.addButton(I18nMessageUtils.getMessage("preview.photo.controlsfx.ai.product.boy.message"), 1317);

        // 设置按钮选择监听器
        customSegmentedButton.setOnButtonSelected(toggleButton -> {
            // 显示遮罩
            showMasker();
            // toString before parseInt accepts the user data whether it is stored as an Integer or
            // a String. The group id is written to Constant before the filter call, which receives
            // only the full list.
            Constant.currentAiProductGroupId = Integer.parseInt(toggleButton.getUserData().toString());
            List<AiProduct> productList = previewPhotoByControlsfxService.selectAiProductByGroupId(aiProductList);
            // 清空当前列表
            aiProductObservableList.clear();
            // 更新UI
            Platform.runLater(() -> {
                // 隐藏遮罩
                hideMasker();
                aiProductObservableList.addAll(productList);
                if (isPortraitOrientation) {
                    productGridView.setItems(aiProductObservableList);
                } else {
                    productPagedHBox.setItems(aiProductObservableList);
                }
            });
        });

        // 使用异步线程加载商品数据
        threadPoolManager.submitImageTask(() -> {
            //默认选中第一个
            Constant.currentAiProductGroupId = 1316;
            try {
                // 显示遮罩
                showMasker();
                // 加载AI商品数据
                aiProductList = previewPhotoByControlsfxService.loadAiPorductMessage(true);
            } catch (SocketTimeoutException e) {
                // 隐藏遮罩
                hideMasker();
                showModal("网络异常", "当前网络不可用，请稍后重试");
                return;
            }
            // 获取第一个分组的商品列表
            List<AiProduct> selectAiProductList = previewPhotoByControlsfxService.selectAiProductByGroupId(aiProductList);
            // A null or empty filter result only hides the masker and leaves the views as they
            // were.
            if (ObjectUtil.isNotEmpty(selectAiProductList)) {
                if(isPortraitOrientation){ // 竖屏场景
                    aiProductObservableList.clear();
                    aiProductObservableList.addAll(selectAiProductList);
                    Platform.runLater(() -> {
                        // 隐藏遮罩
                        hideMasker();
                        productGridView.setItems(aiProductObservableList);
                    });
                }else{ // 横屏场景
                    aiProductObservableList.clear();
                    Platform.runLater(() -> {
                        // 隐藏遮罩
                        hideMasker();
                        aiProductObservableList.addAll(selectAiProductList);
                    });
                }
            } else {
                // 隐藏遮罩
                Platform.runLater(this::hideMasker);
            }
        });
    }
    /**
     * The first segment, id 2, is always added, and the other three are added only when offline
     * mode is off. Offline, the bar therefore holds a single button.
     */
    private void initTemplateList(){
        // 配置按钮组
        customSegmentedButton.addButton("氛围模板", 2);
        if (!settingService.getOfflineMode()){ // 在线模式
            customSegmentedButton.addButton("口袋照", 11);
            customSegmentedButton.addButton("人生四格", 12);
            customSegmentedButton.addButton("自营模板", 29);
        }

        // 设置按钮选择监听器
        customSegmentedButton.setOnButtonSelected(toggleButton -> {
            // 显示遮罩
            showMasker();
            try {
                // Each click reloads from the service for the clicked id. The cast requires the
                // user data to be stored as an Integer, which the int literals passed to addButton
                // produce.
                aiProductList = previewPhotoByControlsfxService.loadTemplatePorductMessage(false, (Integer) toggleButton.getUserData());
            } catch (SocketTimeoutException e) {
                // 隐藏遮罩
                hideMasker();
                showModal("网络异常", "当前网络不可用，请稍后重试");
                return;
            }
            // 清空当前列表
            aiProductObservableList.clear();
            // 更新UI
            Platform.runLater(() -> {
                // 隐藏遮罩
                hideMasker();
                // A null load result leaves the list cleared instead of failing inside addAll.
                if (aiProductList != null) {
                    aiProductObservableList.addAll(aiProductList);
                    if (isPortraitOrientation) {
                        productGridView.setItems(aiProductObservableList);
                    } else {
                        productPagedHBox.setItems(aiProductObservableList);
                    }
                }
            });
        });
        // 使用异步线程加载商品数据
        threadPoolManager.submitImageTask(() -> {
            try {
                // The initial load uses id 2, the one segment present in both online and offline
                // mode.
                aiProductList = previewPhotoByControlsfxService.loadTemplatePorductMessage(true,2);
            } catch (SocketTimeoutException e) {
                // 隐藏遮罩
                hideMasker();
                showModal("网络异常", "当前网络不可用，请稍后重试");
                return;
            }
            aiProductObservableList.clear();
            // This initial task never shows the masker, so an empty result needs no hideMasker
            // call.
            if (ObjectUtil.isNotEmpty(aiProductList)) {
                if (isPortraitOrientation) {
                    Platform.runLater(() -> {
                        // 隐藏遮罩
                        hideMasker();
                        aiProductObservableList.addAll(aiProductList);
                        productGridView.setItems(aiProductObservableList);
                    });
                } else {
                    Platform.runLater(() -> {
                        // 隐藏遮罩
                        hideMasker();
                        aiProductObservableList.addAll(aiProductList);
                    });
                }
            }
        });
    }

    /**
     * Card mode has one segment. Its handler ignores the button's user data and reloads the whole
     * card list on each selection.
     */
    private void initCardList(){
        // 配置按钮组
        customSegmentedButton.addButton("照片打印", 1);
        // 设置按钮选择监听器
        customSegmentedButton.setOnButtonSelected(new Consumer<ToggleButton>() {
            @Override
            public void accept(ToggleButton toggleButton) {
                // 隐藏遮罩
                hideMasker();
                try {
                    aiProductList = previewPhotoByControlsfxService.loadCardPorductMessage(false);
                } catch (SocketTimeoutException e) {
                    // 隐藏遮罩
                    hideMasker();
                    showModal("网络异常", "当前网络不可用，请稍后重试");
                    return;
                }
                // 清空当前列表
                aiProductObservableList.clear();
                // 更新UI
                Platform.runLater(() -> {
                    // 隐藏遮罩
                    hideMasker();
                    aiProductObservableList.addAll(aiProductList);
                    if (isPortraitOrientation) {
                        productGridView.setItems(aiProductObservableList);
                    } else {
                        productPagedHBox.setItems(aiProductObservableList);
                    }
                });
            }
        });
        // 使用异步线程加载商品数据
        threadPoolManager.submitImageTask(() -> {
            try {
                aiProductList = previewPhotoByControlsfxService.loadCardPorductMessage(true);
            } catch (SocketTimeoutException e) {
                // 隐藏遮罩
                hideMasker();
                showModal("网络异常", "当前网络不可用，请稍后重试");
                return;
            }
            // Unlike the template loader, there is no emptiness check before the list is refilled
            // on the FX thread.
            aiProductObservableList.clear();
            if (isPortraitOrientation) {
                Platform.runLater(() -> {
                    // 隐藏遮罩
                    hideMasker();
                    aiProductObservableList.addAll(aiProductList);
                    productGridView.setItems(aiProductObservableList);
                });
            } else {
                Platform.runLater(() -> {
                    // 隐藏遮罩
                    hideMasker();
                    aiProductObservableList.addAll(aiProductList);
                });
            }
        });
    }
    /**
     * 显示商品详情对话框 - 按屏幕方向分别处理
     */
    private void showGoodsDetailDialog(AiProduct aiProduct) {
        // Landscape selections have already gone through the confirm button, so they go straight
        // to selection. Portrait taps get a confirm dialog first.
        if(!isPortraitOrientation){
            showMasker();
            // Hops to the common pool, where selectProduct then submits the actual fetch to the
            // network pool.
            threadPoolManager.submitCommonTask(() -> {
                selectProduct(aiProduct);
            });
        }else {
            // 创建提示内容
            Label infoLabel = createModalLabel("是否使用当前模板进行合成", 32, Color.WHITE);
            infoLabel.setAlignment(Pos.CENTER);
            StackPane contentPane = createMessageContainer();
            contentPane.getChildren().add(infoLabel);
            // 创建按钮容器
            HBox buttonBox = new HBox(20);
            buttonBox.setAlignment(Pos.CENTER);
            // 创建按钮
            StackPane confirmButton = createModalButton("设备拍照", () -> {
                // 处理点击事件
                hideModal();//关闭对话框
                showMasker();
                threadPoolManager.submitCommonTask(() -> {
                    selectProduct(aiProduct);
                });
            });
            StackPane cancelButton = createModalButton("取消", this::hideModal);
            // 添加按钮到容器
            buttonBox.getChildren().addAll(confirmButton, cancelButton);
            //显示自定义模态窗口
            showCustomModal("请点击选择", contentPane, buttonBox);
        }
    }

    /**
     * 关闭退出处理
     */
    public void exit() {
        try {
            joySpaceJavafxBaseService.returnLowerLevel();
        } catch (Exception e) {
            logger.error("Close page have a err:", e);
        }
    }
    /**
     * Runs on a common pool thread. The outer try only covers submitting the network task, while
     * the inner try covers fetching, parsing and starting the download.
     */
    private void selectProduct(AiProduct aiProduct){
        try {
            threadPoolManager.submitNetworkTask(() -> {
                try {
                    String returnData = "";
                    // Offline mode reads detail JSON through the service by product id. Online
                    // mode appends the product id, or 1 in AI-blind mode, as the last segment of
                    // the detail path under the configured server URL.
                    if(settingService.getOfflineMode()){ //查本地json
                        returnData = previewPhotoByControlsfxService.findProductMessage(aiProduct.getId());
                    } else{//查在线接口
                        String templateUrl = settingService.getServerUrl() + "/homeApi/v2/product/detailInMM/" + (Constant.isAiBlind ? 1L: aiProduct.getId());
                        returnData = OkHttpUtil.doGet(templateUrl, new HashMap<>());
                    }
                    // Must run first, because besides returning the scene id it sets
                    // Constant.selfieTemplate. Malformed JSON throws here and ends in the inner
                    // catch as an error modal.
                    Constant.session.setCurrentTemplateId(this.getTemplateIdFormProductInformationStr(returnData));
                    String templateImageUrl = this.getTemplateImageUrl(returnData);
                    // An empty URL means there is no "front" layer or its image list is empty.
                    if(!templateImageUrl.isEmpty()){
                        Constant.session.setCurrentTemplateImageUrl(templateImageUrl);
                        Constant.session.setLocalProductPathStr(aiProduct.getImageUrl());
                        // returnData is reassigned above, so it is not effectively final. This
                        // copy lets the anonymous listener capture it.
                        String finalReturnData = returnData;
                        // All session and product state is written on the FX thread only after the
                        // image downloads. The file argument is not used, and after the state is
                        // stored the voice is stopped, handed on and the next page is loaded.
                        previewPhotoByControlsfxService.downloadTemplateImage(templateImageUrl, new DownloadListener() {
                            @Override
                            public void onProgress(long totalSize, long downloadedSize) {
                            }

                            @Override
                            public void onSuccess(File file) {
                                Platform.runLater(() -> {
                                    Constant.session.setProductInformationStr(finalReturnData);
                                    // 保存选中的商品
                                    Constant.product = new Product();
                                    Constant.product.setId(aiProduct.getId());
                                    Constant.product.setName(aiProduct.getName());
                                    Constant.product.setMoney(aiProduct.getPrice());
                                    Constant.product.setUrl(aiProduct.getImageUrl());
                                    // Set to "6x2" for type 30 and to an empty string otherwise.
                                    Constant.product.setDescription(getLocalTemplateProductType(finalReturnData));
                                    JSONArray jsonArray = getTemplateLayersImageList(finalReturnData);
                                    // A null result means there is no "image" layer, and any array
                                    // already in the session is kept.
                                    if(jsonArray != null)
                                        Constant.session.setUserImageJsonArray(jsonArray);
                                    // 隐藏遮罩
                                    hideMasker();
                                    joySpaceVoiceLoopPlayService.stopVoice();
                                    joySpaceJavafxBaseService.setVoice(mediaStr);
                                    // 页面跳转
                                    joySpaceJavafxBaseService.initJavafFxXml("/fxml/camera/aiPeopleExample.fxml");
                                });
                            }

                            @Override
                            public void onFailure(Throwable e, int retryCount, int maxRetryCount) {
                                // Every failure callback logs the error and shows the retry
                                // message on the FX thread.
                                logger.error("下载模板失败", e);
                                Platform.runLater(() -> {
                                    // 隐藏遮罩
                                    hideMasker();
                                    showModal("提示", "下载模板失败，请重新尝试");
                                });
                            }

                            @Override
                            public void onRetry(int retryCount, int maxRetryCount, int connectTimeout, int readTimeout) {

                            }

                            @Override
                            public void onNetworkEvaluation(String conclusion) {

                            }
                        });
                    }else{
                        //无模板图片时，专属模板和外面买走模板直接跳转
                        if(Constant.isAiBlind || Constant.isCard){
                            String finalReturnData1 = returnData;
                            Platform.runLater(() -> {
                                // 隐藏遮罩
                                hideMasker();
                                Constant.session.setProductInformationStr(finalReturnData1);
                                // 保存选中的商品
                                Constant.product = new Product();
                                Constant.product.setId(aiProduct.getId());
                                Constant.product.setName(aiProduct.getName());
                                Constant.product.setMoney(aiProduct.getPrice());
                                Constant.product.setUrl(aiProduct.getImageUrl());
                                JSONArray jsonArray = getTemplateLayersImageList(finalReturnData1);
                                if(jsonArray != null)
                                    Constant.session.setUserImageJsonArray(jsonArray);
                                joySpaceVoiceLoopPlayService.stopVoice();
                                joySpaceJavafxBaseService.setVoice(mediaStr);
                                // 页面跳转
                                joySpaceJavafxBaseService.initJavafFxXml("/fxml/camera/aiPeopleExample.fxml");
                            });
                        }else{
                            //其他模板没有模板图片时提示重试
                            Platform.runLater(() -> {
                                // 隐藏遮罩
                                hideMasker();
                                showModal("提示", "请稍后再试");
                            });
                        }
                    }
                } catch (Exception e) {
                    logger.error("选择产品失败", e);
                    Platform.runLater(() -> {
                        // 隐藏遮罩
                        hideMasker();
                        showModal("错误", "加载产品信息失败：" + e.getMessage());
                    });
                }
            });
        } catch (Exception e) {
            logger.error("Select product have a err:", e);
            Platform.runLater(() -> {
                // 隐藏遮罩
                hideMasker();
                showModal("错误", "加载产品信息失败：" + e.getMessage());
            });
        }
    }

    /**
     * Reads only the first entry of result.scenes. For
     * {"result":{"scenes":[{"id":7,"width":1200,"height":1800}]}} it stores a 1200 by 1800 selfie
     * template and returns 7. A missing result or scenes throws.
     */
    private Integer getTemplateIdFormProductInformationStr(String productInformationStr){
        JSONObject jsonObject = JSONObject.parseObject(productInformationStr);// 解析为JSONObject
        JSONObject result = jsonObject.getJSONObject("result");
        JSONArray scenes = result.getJSONArray("scenes");
        Template selfieTemplate = new Template();
        selfieTemplate.setWidth(scenes.getJSONObject(0).getDouble("width"));
        selfieTemplate.setHeight(scenes.getJSONObject(0).getDouble("height"));
        Constant.selfieTemplate = selfieTemplate;
        return  scenes.getJSONObject(0).getInteger("id");
    }
    /**
     * 获取模板类型：类型为30时返回6x2，否则返回空串
     */
    private String getLocalTemplateProductType(String productInformationStr){
        JSONObject jsonObject = JSONObject.parseObject(productInformationStr);// 解析为JSONObject
        JSONObject result = jsonObject.getJSONObject("result");
        // fastjson2's getIntValue returns 0 for a missing key, so a missing type gives an empty
        // string.
        return result.getIntValue("type") == 30 ? "6x2" : "";
    }

    /**
     * Scans the first scene's layers in order and returns the images array of the first layer
     * whose type equals "image", or null when there is none.
     */
    private JSONArray getTemplateLayersImageList(String productInformationStr){
        JSONObject jsonObject = JSONObject.parseObject(productInformationStr);// 解析为JSONObject
        JSONObject result = jsonObject.getJSONObject("result");
        JSONArray scenes = result.getJSONArray("scenes");
        JSONArray layers = scenes.getJSONObject(0).getJSONArray("layers");
        JSONArray imageList = null;
        for (int i = 0; i < layers.size(); i++) {
            JSONObject layer = layers.getJSONObject(i);
            // equals on the string literal is null-tolerant, so layers with no type, or a
            // non-string type, are skipped.
            if("image".equals(layer.get("type"))){ //取第一个类型为“image”的图层的图片列表
                imageList = layer.getJSONArray("images");
                break;
            }
        }
        return imageList;
    }


    /**
     * For layers [{"type":"front","images":[{"resourceURL":"a.png"}]}] this returns "a.png". With
     * no "front" layer or an empty images array it returns an empty string, which selectProduct
     * reads as having no template image.
     */
    private String getTemplateImageUrl(String productInformationStr){
        JSONObject jsonObject = JSONObject.parseObject(productInformationStr);// 解析为JSONObject
        JSONObject result = jsonObject.getJSONObject("result");
        JSONArray scenes = result.getJSONArray("scenes");
        JSONArray layers = scenes.getJSONObject(0).getJSONArray("layers");
        JSONArray imageList = null;
        for (int i = 0; i < layers.size(); i++) {
            JSONObject layer = layers.getJSONObject(i);
            if("front".equals(layer.get("type"))){ // 取第一个类型为“front”的图层
                imageList = layer.getJSONArray("images");
                break;
            }
        }
        return imageList != null ? (!imageList.isEmpty() ? imageList.getJSONObject(0).getString("resourceURL") : "") : "";
    }

    /**
     * 设置GridView的事件监听器，处理拖动滚动
     */
    private void bindGridViewEvent() {
        // 鼠标按下事件 - 记录初始位置
        productGridView.setOnMousePressed(event -> {
            // 查找滚动条
            if (ObjectUtil.isNull(vScrollBar)) {
                // Looks up skin nodes by CSS selector, which only works once the GridView's skin
                // has built its VirtualFlow. Until then the field stays null and dragging does
                // nothing.
                VirtualFlow<?> virtualFlow = (VirtualFlow<?>) productGridView.lookup(".virtual-flow");
                if (virtualFlow != null) {
                    vScrollBar = (ScrollBar) virtualFlow.lookup(".scroll-bar:vertical");
                }
            }
            // 记录初始位置
            startMouseY = event.getScreenY();
            if (vScrollBar != null) {
                startScrollValue = vScrollBar.getValue();
            }
        });

        // 鼠标拖动事件 - 滚动内容
        productGridView.setOnMouseDragged(event -> {
            // 如果找不到滚动条，不处理
            if (vScrollBar == null) return;
            // 计算拖动距离和新的滚动值
            double deltaY = event.getScreenY() - startMouseY;
            double scrollSpeed = 0.8; // 滚动速度系数
            // A downward drag lowers the scroll value. The distance is scaled by 0.8 and divided
            // by the pane height, so on a 1881.6 px pane a 235.2 px drag changes the value by
            // 235.2 × 0.8 / 1881.6 = 0.1.
            double newScrollValue = startScrollValue - (deltaY * scrollSpeed / borderPane.getPrefHeight());
            // 限制滚动范围
            newScrollValue = Math.max(0.0, Math.min(newScrollValue, vScrollBar.getMax()));
            // 设置新的滚动值
            vScrollBar.setValue(newScrollValue);
            // 更新起始点 - 实现连续滚动
            startMouseY = event.getScreenY();
            // Rebasing means a fast drag with many events adds up the same total movement as one
            // slow drag.
            startScrollValue = newScrollValue;
            // 消费事件，防止传递
            event.consume();
        });

    }
}

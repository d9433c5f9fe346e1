package com.evtazo.joyspace.home.ui.camera;

import com.evtazo.joyspace.home.component.AiProductHBoxCell;
import com.evtazo.joyspace.home.component.JoySpacePagedHBox;
import com.evtazo.joyspace.home.component.config.AiProductCellConfig;
import com.evtazo.joyspace.home.config.ThreadPoolManager;
import com.evtazo.joyspace.home.model.AiProduct;
import com.evtazo.joyspace.home.model.Constant;
import com.evtazo.joyspace.home.scheme.CustomFontManager;
import com.evtazo.joyspace.home.service.camera.base.JoySpaceJavafxBaseService;
import com.evtazo.joyspace.home.util.I18nMessageUtils;

import java.io.File;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.Screen;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;

/**
 * Product preview screen shown before payment; the product list is filled after initialize()
 * returns, not during it.
 */
@Controller
public class AiBlindShowChangeController {
    private final Logger logger = LoggerFactory.getLogger(AiBlindShowChangeController.class);
    @FXML
    private Button exitButton;
    @FXML
    private Button toPayButton;
    @FXML
    private Pane borderPane;
    @FXML
    private HBox hBox;
    @Resource
    private ThreadPoolManager threadPoolManager;
    @Resource
    @Qualifier("main")
    private JoySpaceJavafxBaseService joySpaceJavafxBaseService;
    private final ObservableList<AiProduct> aiProductObservableList = FXCollections.observableArrayList();
    private JoySpacePagedHBox<AiProduct> joySpacePagedHBox;
    double screenWidth, screenHeight;

    @FXML
    public void initialize() {
        // 使用单例CustomFontManager获取自定义字体
        Screen screen = Screen.getPrimary();
        screenWidth = screen.getVisualBounds().getWidth();
        screenHeight = screen.getVisualBounds().getHeight();
        CustomFontManager fontManager = CustomFontManager.getInstance();
        // The panel takes 98% of the visible screen and is centred. For a 1920-wide screen that
        // gives 1881.6 wide at layoutX 19.2.
        double borderPaneWidth = screenWidth * 0.98;
        double borderPaneHeight = screenHeight * 0.98;
        // 设置边框面板的大小
        this.borderPane.setPrefSize(borderPaneWidth, borderPaneHeight);
        // 居中显示
        this.borderPane.setLayoutX((screenWidth - borderPaneWidth) / 2);
        this.borderPane.setLayoutY((screenHeight - borderPaneHeight) / 2);

        this.exitButton.setText(I18nMessageUtils.getMessage("return.button.message"));
        this.exitButton.setFont(fontManager.getCustomFont("NORMAL", 32));
        this.exitButton.setPrefSize(200, 100);
        // Centres the 100-high button vertically in the bottom 20% band. For a panel height of
        // 1000 that is 800 + (200 - 100) / 2 = 850.
        this.exitButton.setLayoutY(borderPaneHeight * 0.8 + (borderPaneHeight * 0.2 - exitButton.getPrefHeight()) / 2);
        this.exitButton.setLayoutX(screenWidth * 0.2 / 3);

        this.toPayButton.setText(I18nMessageUtils.getMessage("button.confirm"));
        this.toPayButton.setFont(fontManager.getCustomFont("NORMAL", 32));
        this.toPayButton.setPrefSize(200, 100);
        this.toPayButton.setLayoutY(borderPaneHeight * 0.8 + (borderPaneHeight * 0.2 - exitButton.getPrefHeight()) / 2);
        // Mirrors the exit button's left inset from the right edge, minus the 200 button width.
        this.toPayButton.setLayoutX(screenWidth - screenWidth * 0.2 / 3 - 200);

        File file = new File(Constant.session.getAiBlindNoChangeUrl());
        // JavaFX Image records a load failure in its error property instead of throwing, so a bad
        // session path shows an empty view.
        Image image = new Image(file.toURI().toString());
        ImageView imageView = new ImageView(image);
        imageView.setFitHeight((borderPaneHeight * 0.7));
        imageView.setPreserveRatio(true);
        // Caps the cell image width at 80% of the panel width scaled by the template scale.
        // Example: 1000 wide at scale 0.5 gives 400.
        double maxPhotoWidth = borderPaneWidth * 0.8 * Constant.selfieTemplate.getScale();
        AiProductCellConfig aiProductCellConfig = new AiProductCellConfig();
        aiProductCellConfig.setImageFitHeight(borderPaneHeight * 0.7);
        aiProductCellConfig.setImageFitWidth(maxPhotoWidth);
        this.joySpacePagedHBox = new JoySpacePagedHBox<>(1);
        this.joySpacePagedHBox.setAlignment(Pos.CENTER);
        this.joySpacePagedHBox.setItems(aiProductObservableList);
        this.joySpacePagedHBox.setSelectCellIsToBig(false);
        this.joySpacePagedHBox.setCellFactory(item -> {
            AiProduct model = (AiProduct) item;
            AiProductHBoxCell aiProductHBoxCell = new AiProductHBoxCell(model, aiProductCellConfig, null);
            aiProductHBoxCell.setPadding(new Insets(10));
            return aiProductHBoxCell;
        });

        this.hBox.getChildren().addAll(imageView, this.joySpacePagedHBox);
        this.hBox.setAlignment(Pos.CENTER);
        this.hBox.setPrefWidth(borderPaneWidth * 0.8);
        this.hBox.setLayoutX(borderPaneWidth * 0.1);
        // Worked example: panel 1000 x 500 at scale 0.5 gives 800 - 175 - 400 = 225 spacing.
        this.hBox.setSpacing(borderPaneWidth * 0.8 - borderPaneHeight * 0.7 * Constant.selfieTemplate.getScale() - maxPhotoWidth);
        this.hBox.setLayoutY(20);
        // The list is bound to the paged box, so it is changed only on the FX thread. The products
        // are added through Platform.runLater after a pool task runs.
        this.aiProductObservableList.clear();
        this.threadPoolManager.submitCommonTask(() -> {
            Platform.runLater(() -> {
                this.aiProductObservableList.addAll(Constant.session.getAiBlindProducts());
            });
        });
    }

    public void toPay() {
        joySpaceJavafxBaseService.initJavafFxXml("/fxml/camera/aiBlindPay.fxml");
    }

    public void exit() {
        joySpaceJavafxBaseService.returnLowerLevel();
    }
}

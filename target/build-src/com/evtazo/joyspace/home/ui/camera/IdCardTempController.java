package com.evtazo.joyspace.home.ui.camera;

import com.evtazo.joyspace.home.config.ThreadPoolManager;
import com.evtazo.joyspace.home.listener.DownloadListener;
import com.evtazo.joyspace.home.scheme.CustomFontManager;
import com.evtazo.joyspace.home.service.CommonUrlDownloaderService;
import com.evtazo.joyspace.home.service.SettingService;
import com.evtazo.joyspace.home.service.camera.base.JoySpaceJavafxBaseService;
import com.evtazo.joyspace.home.util.I18nMessageUtils;

import java.io.File;
import java.util.Objects;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;
import javafx.stage.Screen;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;

/**
 * 身份证件补充的页面，需要用户扫码填写信息上传的页面
 */
@Controller
public class IdCardTempController extends BaseMaskerController {
	
	private final Logger logger = LoggerFactory.getLogger(IdCardTempController.class);

	@Resource
	private CommonUrlDownloaderService commonUrlDownloaderService;

	@Resource
	private SettingService settingService;

	@Resource
	@Qualifier("main")
	private JoySpaceJavafxBaseService joySpaceJavafxBaseService;
	
	@Resource
	private ThreadPoolManager threadPoolManager;
	
	@FXML
	private AnchorPane mainPane;
	
	@FXML
	public Button exitButton;
	
	@FXML
	public ImageView maxPhoto;
	
	@FXML
	public StackPane maxStackPane;
	
	@FXML
    public Pane borderPane;
	
	private boolean isPortraitOrientation;  // 是否为竖屏模式
	
	@FXML
    public void initialize() {
		// 获取字体管理器实例
		CustomFontManager fontManager = CustomFontManager.getInstance();
		
		// 获得当前的窗口尺寸
		 Screen screen = Screen.getPrimary();
	     double screenHeight = screen.getVisualBounds().getHeight();
	     double screenWidth = screen.getVisualBounds().getWidth();
	     
	     // 判断屏幕方向
	     isPortraitOrientation = screenWidth < screenHeight;
	     
	     // 显示蒙版
	     showMasker();
	     
	     // 设置borderPane的尺寸和位置
			double borderPaneWidth = screenWidth * 0.98;
			double borderPaneHeight = screenHeight * 0.98;
			// 98% of the visual bounds, centred, e.g. 1080x1920 gives 1058.4x1881.6 at an offset
			// of 10.8, 19.2.
			borderPane.setPrefSize(borderPaneWidth, borderPaneHeight);
			borderPane.setLayoutX((screenWidth - borderPaneWidth) / 2);
			borderPane.setLayoutY((screenHeight - borderPaneHeight) / 2);
			
			// 设置退出按钮
			exitButton.setText(I18nMessageUtils.getMessage("return.button.message"));
			exitButton.setFont(fontManager.getCustomFont("NORMAL", 32));
			// The landscape branch reads this pref height to place the button.
			exitButton.setPrefSize(200, 100);
			
			// 创建标题按钮标签
			Label titleLabel = new Label();
			titleLabel.setTextAlignment(TextAlignment.CENTER);
			titleLabel.setText(I18nMessageUtils.getMessage("idcard.scan.qrcode.upload"));
			titleLabel.setFont(fontManager.getCustomFont("NORMAL", 32));// 设置字体样式
			titleLabel.setTextFill(Color.WHITE); // 设置字体颜色
			
			Image titleImage = new Image(Objects.requireNonNull(getClass().getResourceAsStream("/images/camera/takePhoto/title.png")));
			ImageView imageViewTitle = new ImageView(titleImage);
			imageViewTitle.setPreserveRatio(true);;
			
			StackPane stackPane1=new StackPane();
			stackPane1.getChildren().addAll(imageViewTitle,titleLabel);
	     
	     borderPane.getChildren().addAll(stackPane1);
	     
	     // 计算组件尺寸和位置
	    if (isPortraitOrientation) {
	    	// 竖屏模式：退出按钮和标题在顶部，内容区域在下方
	    	// 布局参数
	    	final double EXIT_BUTTON_Y = 20;     
			final double TITLE_BUTTON_Y = 20;    // 标题按钮与退出按钮平齐
			// Leaves 10% of the border pane height above the content, e.g. 188.16 for 1881.6.
			final double MASK_PHOTO_Y = borderPaneHeight * 0.10;         // 内容区域在下方留出空间
			
			// 照片区域的高度比例
		    double mask_photo_scale_height = 0.85;
	    	
	    	// 设置掩码照片图像
	         maxPhoto.setFitWidth(borderPaneWidth * 0.8);
	         maxPhoto.setPreserveRatio(true);
	         
	         // 设置StackPane的尺寸和位置 - 竖屏模式下居中放置
	         maxStackPane.setPrefWidth(borderPaneWidth * 0.9);
	         maxStackPane.setPrefHeight(borderPaneHeight*mask_photo_scale_height);
	         // A 5% left offset plus 90% width leaves equal 5% margins on both sides.
	         maxStackPane.setLayoutX((borderPaneWidth * 0.05)); // 居中放置
	         maxStackPane.setLayoutY(MASK_PHOTO_Y);
	         
	         // 设置退出按钮在顶部
	         exitButton.setLayoutY(EXIT_BUTTON_Y);
	         // 设置退出按钮在左侧
	         exitButton.setLayoutX((screenWidth*0.2)/3);
	         
	         stackPane1.setLayoutX(borderPaneWidth*0.25);
			 stackPane1.setLayoutY(TITLE_BUTTON_Y);
	    }
	    else {
            // 横屏模式：退出按钮在左侧，内容区域在右侧
            // 布局参数
	    	// 照片区域的高度比例
	        double mask_photo_scale_height = 0.9;
            // Equal top and bottom margins: with 0.9 the offset is 5% of the height, e.g. 1058.4 *
            // 0.1 / 2 = 52.92.
            final double MASK_PHOTO_Y = (borderPaneHeight * (1.0 - mask_photo_scale_height))/2.0;
            // 左侧退出按钮高度比例
            double exitButtonHeightRatio = 0.2;
			
            double maskPhotoY = MASK_PHOTO_Y; // 上下留出相同的边距
            double maskPhotoHeight = borderPaneHeight * mask_photo_scale_height;
            // The photo starts at the horizontal centre of the screen, so it sits in the right
            // half, and its width follows the image ratio.
            double maskPhotoX = (screenWidth) / 2;
            
            // 设置掩码图像 - 横屏模式，照片高度匹配，宽度自适应
            maxPhoto.setFitHeight(maskPhotoHeight);
            maxPhoto.setPreserveRatio(true);
            maxPhoto.setLayoutX(maskPhotoX);
            maxPhoto.setLayoutY(maskPhotoY);
            
            // 设置StackPane的尺寸和位置 - 横屏模式下在右侧垂直居中
            maxStackPane.setPrefHeight(maskPhotoHeight);
            maxStackPane.setLayoutX(maskPhotoX);
            maxStackPane.setLayoutY(maskPhotoY);
            
            // Hidden until the QR image is loaded; both the download success path and the cached
            // branch make it visible.
            maxStackPane.setVisible(false);//将该遮罩设置不可见
            
            // 设置退出按钮在左下方
            exitButton.setLayoutY(
                    (borderPaneHeight * (1.0 - exitButtonHeightRatio)) +
                    (borderPaneHeight * exitButtonHeightRatio - exitButton.getPrefHeight()) / 2
            );
            // The Y above centres the 100 px pref height in the bottom 20% of the border pane,
            // e.g. for a height of 1058.4 that is 846.72 + (211.68 - 100) / 2 = 902.56. X is
            // (screenWidth*0.2)/3, e.g. 128 for 1920.
            exitButton.setLayoutX((screenWidth*0.2)/3);
			
         // 设置标题图片大小
            imageViewTitle.setFitWidth(borderPaneWidth * 0.40);
            
			stackPane1.setLayoutX(borderPaneWidth*0.10);
			stackPane1.setLayoutY(20);
        }
	    
	    // The download below targets this same path, so once the file exists it is reused and not
	    // downloaded again on later loads.
	    File mainQrCode = new File(settingService.getWorkingDir()+"/Temp/qrCode.png");
	    
	    if (!mainQrCode.exists() ) {
	        // 二维码不存在时在线程池中下载
	        threadPoolManager.submitNetworkTask(() -> {
	        	commonUrlDownloaderService.downloadWithRetry(
	                    settingService.getServerUrl() + "/printStation/qrCode/" + settingService.getPrintStationId()+"?noBackground=false",
	                    settingService.getWorkingDir()+"/Temp/qrCode.png",
	                    new DownloadListener() {
	                        @Override
	                        public void onProgress(long totalSize, long downloadedSize) {
	                        }

	                        @Override
	                        public void onSuccess(File file) {
	                            // Same result as the cached branch: show the image, hide the
	                            // masker, reveal the stack pane.
	                            Image image = new Image(file.toURI().toString());
	                            maxPhoto.setImage(image);
	                            hideMasker();
	                            maxStackPane.setVisible(true);
	                        }

	                        // On failure only the masker is hidden; no image is set and
	                        // maxStackPane keeps its layout visibility, which is hidden in
	                        // landscape.
	                        @Override
	                        public void onFailure(Throwable e, int retryCount, int maxRetryCount) {
	                            // 处理失败情况
	                            hideMasker();
	                        }

	                        @Override
	                        public void onRetry(int retryCount, int maxRetryCount, int connectTimeout, int readTimeout) {
	                        }

	                        @Override
	                        public void onNetworkEvaluation(String conclusion) {
	                        }
	                    }
	                );
	        });
	    } else {
	    	 Image image = new Image(mainQrCode.toURI().toString());
	         maxPhoto.setImage(image);
	         hideMasker();
	         maxStackPane.setVisible(true);
	    }
	}
	
	public void exit() {
		try {
			// Navigation exceptions are logged and swallowed so they do not reach the click
			// handler.
			joySpaceJavafxBaseService.returnLowerLevel();
		} catch (Exception e) {
			logger.error("Close page have a err:",e);
		}
		
	}
}

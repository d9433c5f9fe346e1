/*
 * Drives the product selection screen: initialize lays out the list and paging buttons relative to
 * the primary screen, resets to page one, loads products, starts a looping voice prompt and starts
 * a camera. The paging and group handlers change shared static fields on Constant and then reload
 * the list through productMainService. The Timer is shared by the voice replay and the product
 * loader. close, also run when the bean is destroyed, stops the camera and voice, cancels that
 * Timer and returns home.
 */
package com.evtazo.joyspace.home.ui.camera;

import com.evtazo.joyspace.home.config.ThreadPoolManager;
import com.evtazo.joyspace.home.model.Constant;
import com.evtazo.joyspace.home.service.SettingService;
import com.evtazo.joyspace.home.service.camera.CameraCommonService;
import com.evtazo.joyspace.home.service.camera.JoySpaceCameraService;
import com.evtazo.joyspace.home.service.camera.JoySpaceCanonCameraService;
import com.evtazo.joyspace.home.service.camera.ProductMainService;
import com.evtazo.joyspace.home.util.I18nMessageUtils;

import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.stage.Screen;
import javafx.util.Duration;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.bytedeco.javacv.FrameGrabber;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class ProductMainController {
    private static final Logger log = LoggerFactory.getLogger(ProductMainController.class);

    @FXML
    public Button womenButton;
    @FXML
    public Button manButton;
    @FXML
    public Button girlButton;
    @FXML
    public Button boyButton;

    @FXML
    private Pane imageViewList;
    @FXML
    private Button reduceButton;
    @FXML
    private Button addButton;

    @Autowired
    private ProductMainService productMainService;
    @Autowired
    private CameraCommonService cameraCommonService;
    @Autowired
    private JoySpaceCameraService joySpaceCameraService;
    @Autowired
    private SettingService settingService;
    @Autowired
    private JoySpaceCanonCameraService joySpaceCanonCameraService;
    @Resource
    private ThreadPoolManager threadPoolManager;
    /**
     * Read by the replay task when it fires, so after close sets it false, a replay that was
     * already scheduled does nothing.
     */
    boolean isStartVoice = true;
    /**
     * Recreated in initialize because close cancels it, and a cancelled Timer rejects new tasks.
     * The same instance is passed to every loadGreetingCardProduct call.
     */
    Timer timer = new Timer();
    /**
     * The prompt file path comes from a localized message key, so the language setting picks the
     * audio; it is resolved once per controller instance.
     */
    String mediaStr = String.valueOf(this.getClass().getResource(I18nMessageUtils.getMessage("product.main.please.select.photo.url")));
    /**
     * Built once and reused: each initVoice call wraps it in a new MediaPlayer.
     */
    Media media = new Media(mediaStr);
    MediaPlayer mediaPlayer;

    /**
     * fxml初始化方法，加载拍照选图页面，播放提示语音并启动相机
     *
     * @throws FrameGrabber.Exception
     */
    @FXML
    public void initialize() throws FrameGrabber.Exception {
        // Reset both because an earlier close set the flag false and cancelled the previous Timer.
        isStartVoice = true;
        timer = new Timer();
        Screen screen = Screen.getPrimary();

        double screenHeight = screen.getVisualBounds().getHeight();
        double screenWidth = screen.getVisualBounds().getWidth();

        // Positions scale with the visual bounds; for a 1920x1080 area the buttons sit at y 972,
        // the list at x 192, y 108, with a minimum width of 1536.
        reduceButton.setLayoutY(screenHeight * 0.9);
        addButton.setLayoutY(screenHeight * 0.9);
        imageViewList.setLayoutX(screenWidth * 0.1);
        imageViewList.setLayoutY(screenHeight * 0.1);
        imageViewList.setMinWidth(screenWidth * 0.8);

        Constant.currentProductPageNum = 1;
        // Group buttons are only switched on here; when isAiBlind is false they keep whatever
        // visibility the FXML gives them.
        if (Constant.isAiBlind) {
            womenButton.setVisible(true);
            manButton.setVisible(true);
            girlButton.setVisible(true);
            boyButton.setVisible(true);
        }
        // Passes true here and in changeGroup, and false when paging.
        productMainService.loadGreetingCardProduct(imageViewList, Constant.isCard, true, timer);
        initVoice();

        // With the photo tool setting on, the Canon camera starts on the FX thread; otherwise
        // capture runs on a pool thread, and its checked exception is rethrown inside that task
        // rather than from initialize.
        if (settingService.getTakePhotoTool()) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    joySpaceCanonCameraService.startCanonCamera();
                }
            });
        } else {
            threadPoolManager.submitCommonTask(() -> {
                try {
                    joySpaceCameraService.startCapture("");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        }
    }

    /**
     * Plays the prompt on a pool thread; at each end of media it pauses and schedules a replay
     * after Constant.voiceTime seconds (5 gives 5000 ms), which seeks to zero and plays on the FX
     * thread. The caught IllegalStateException covers scheduling on a Timer that close has
     * cancelled.
     */
    private void initVoice() {
        mediaPlayer = new MediaPlayer(media);
        threadPoolManager.submitCommonTask(() -> {
            //设置音量
            mediaPlayer.setVolume(1.0);
            //开始播放
            mediaPlayer.play();
            //当前媒体播放器播放完毕时做什么操作；这个回调函数被触发时，可以写入定时任务，再次触发播放
            mediaPlayer.setOnEndOfMedia(() -> {
                //再次触发播放前，先暂停当前的播放
                mediaPlayer.pause();

                try {
                    //使用定时器的方式来给voiceTime时间差
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (isStartVoice) {
                                Platform.runLater(() -> {
                                    //回到这段媒体的初始位置
                                    mediaPlayer.seek(Duration.ZERO);
                                    //触发播放
                                    mediaPlayer.play();
                                });
                            }
                        }
                    }, Constant.voiceTime * 1000L);
                } catch (IllegalStateException ignored) {

                }
            });
        });

    }


    /**
     * 关闭并回到 JoySpaceHome 页面
     */
    public void close() {
        // isStartVoice is cleared before the player is stopped so no pending replay restarts it.
        // An exception at any step is logged and skips the remaining steps, including toHome.
        try {
            log.info("ProductMainController 正在清理资源...");
            if (settingService.getTakePhotoTool()) {
                Platform.runLater(() -> joySpaceCanonCameraService.stopCanonCamera());
            }
            isStartVoice = false;
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.dispose();
            }
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            cameraCommonService.toHome();
            log.info("ProductMainController 资源已清理");
        } catch (Exception e) {
            log.error("From productMain to home error:{}", e.getLocalizedMessage());
        }
    }

    /**
     * Runs the same cleanup and home navigation when Spring destroys the bean.
     */
    @PreDestroy
    public void onDestroy() {
        close();
    }

    /**
     * No upper bound is checked here; the page number only grows, and the list is reloaded with
     * the false flag.
     */
    public void addPageNum() {
        try {
            Constant.currentProductPageNum = Constant.currentProductPageNum + 1;
            productMainService.loadGreetingCardProduct(imageViewList, Constant.isCard, false, timer);
        } catch (Exception e) {
            log.error("addPageNum have a error:{}", e.getLocalizedMessage());
        }
    }

    /**
     * Clamps at the first page: 3 becomes 2, 1 stays 1. Errors, including a null page number on
     * unboxing, are only logged.
     */
    public void reducePageNum() {
        try {
            Integer pageNum = Constant.currentProductPageNum;
            Constant.currentProductPageNum = pageNum == 1 ? 1 : pageNum - 1;
            productMainService.loadGreetingCardProduct(imageViewList, Constant.isCard, false, timer);
        } catch (Exception e) {
            log.error("reducePageNum have a error:{}", e.getLocalizedMessage());
        }
    }

    /**
     * The clicked button's id must be an integer string; id "2" selects group 2. Any other id
     * throws NumberFormatException, which is not caught here. The page resets to 1 before
     * reloading.
     */
    public void changeGroup(MouseEvent mouseEvent) {
        Button button = (Button) mouseEvent.getSource();
        //借助按钮id作为分组id
        Constant.currentAiProductGroupId = Integer.parseInt(button.getId());
        Constant.currentProductPageNum = 1;
        productMainService.loadGreetingCardProduct(imageViewList, Constant.isCard, true, timer);
    }
}

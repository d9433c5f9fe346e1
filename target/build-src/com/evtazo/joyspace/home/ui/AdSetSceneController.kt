package com.evtazo.joyspace.home.ui

import com.evtazo.joyspace.home.event.DeleteMessageEvent
import com.evtazo.joyspace.home.event.Message
import com.evtazo.joyspace.home.event.MessageType
import com.evtazo.joyspace.home.event.OpenFinshVoiceMessageEvent
import com.evtazo.joyspace.home.event.OpenVoiceMessageEvent
import com.evtazo.joyspace.home.event.UpdateMessageEvent
import com.evtazo.joyspace.home.model.Constant
import com.evtazo.joyspace.home.service.SettingService
import com.evtazo.joyspace.home.service.SystemService
import com.evtazo.joyspace.home.service.admedia.AdMediaItem
import com.evtazo.joyspace.home.service.admedia.AdMediaManager
import com.evtazo.joyspace.home.service.admedia.MediaType
import com.evtazo.joyspace.home.service.admedia.TransitionType
import com.evtazo.joyspace.home.service.camera.JoySpaceVoiceLoopPlayService
import com.evtazo.joyspace.home.service.camera.base.JoySpaceJavafxBaseService
import com.evtazo.joyspace.home.service.impl.AdSetServiceImpl
import com.evtazo.joyspace.home.util.I18nMessageUtils
import java.io.File
import javafx.application.Platform
import javafx.beans.InvalidationListener
import javafx.event.EventHandler
import javafx.fxml.FXML
import javafx.fxml.FXMLLoader
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.ProgressBar
import javafx.scene.control.ProgressIndicator
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.input.MouseEvent
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.media.Media
import javafx.scene.media.MediaPlayer
import javafx.stage.Modality
import javafx.stage.Screen
import javafx.stage.Stage
import javafx.stage.StageStyle
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
class AdSetSceneController {
    @FXML
    private lateinit var downButton: Button

    @FXML
    private lateinit var settingsButton: Button

    @FXML
    private lateinit var stackPane: StackPane

    @FXML
    private lateinit var mediaContainer: StackPane

    @FXML
    private lateinit var messageContainer: VBox

    @FXML
    private lateinit var messageBox: VBox

    @FXML
    private lateinit var infoLabel: Label

    @FXML
    private lateinit var infoLabel2: Label

    @FXML
    private lateinit var infoLabel3: Label

    @FXML
    private lateinit var printerInfo: VBox

    @FXML
    private lateinit var qrCodeImageView: ImageView

    var systemService: SystemService? = null

    @Autowired
    lateinit var settingService: SettingService

    @Autowired
    lateinit var joySpaceVoiceLoopPlayService: JoySpaceVoiceLoopPlayService

    @Autowired
    @Qualifier("main")
    lateinit var joySpaceJavafxBaseService: JoySpaceJavafxBaseService

    private var adMediaManager: AdMediaManager? = null

    /**
     * Each entry holds the region name, the x coordinate and the wall-clock time in ms. Entries
     * are kept oldest first.
     */
    private val gestureClickHistory = mutableListOf<Triple<String, Double, Long>>()
    private val GESTURE_TIME_WINDOW_MS = 3000L
    private val CLICK_REGION_THRESHOLD = 0.25

    private val _messages: MutableList<Message> = mutableListOf()
    private val _messageToNodeMap: MutableMap<Message, Node?> = linkedMapOf()

    val mediaStr: String? = AdSetServiceImpl::class.java
        .getResource(I18nMessageUtils.getMessage("adset.stage.please.take.photo.voice.url"))
        ?.toString()

    @FXML
    private lateinit var takePhotoVBox: VBox

    @FXML
    private lateinit var camera: Button

    @FXML
    private lateinit var minimizeButton: Button

    companion object {
        val ERROR_ICON: Image =
            Image(AdSetServiceImpl::class.java.getResourceAsStream("/images/error.png"))
        val SUCCESS_ICON: Image =
            Image(AdSetServiceImpl::class.java.getResourceAsStream("/images/success.png"))

        internal val log: Logger = LoggerFactory.getLogger(AdSetSceneController::class.java)
    }

    @FXML
    fun initialize() {
        // The message container is shown only while the message box has children.
        messageBox.children.addListener(InvalidationListener {
            messageContainer.isVisible = messageBox.children.isNotEmpty()
        })

        StackPane.setAlignment(printerInfo, Pos.BOTTOM_CENTER)

        // 屏幕尺寸
        val screen = Screen.getPrimary()
        val screenWidth = screen.visualBounds.width
        val screenHeight = screen.visualBounds.height
        val isPortrait = screenWidth < screenHeight

        // 目标尺寸（像素）
        val targetWidthPx = 439.0
        val targetHeightPx = 157.0
        

        // 竖屏时按屏幕高度比例定位 VBox，横屏使用固定值
        val vboxTranslateY = if (isPortrait) screenHeight * 0.6944444444444444 else 750.0
        
        // The VBox is centred, so translateY is an offset from the middle of the screen. For a
        // landscape screen 1080 high, 750 - 540 places it 210 px below centre.
        takePhotoVBox.translateY = vboxTranslateY - (screenHeight / 2)
        StackPane.setAlignment(takePhotoVBox, Pos.CENTER)
        takePhotoVBox.style = "-fx-background-color: transparent; -fx-alignment: center;"

        // 设置 camera 按钮大小（直接设像素）
        val cameraBtn = camera
        val imageView = cameraBtn.graphic as? ImageView
        if (imageView != null) {
            imageView.fitWidth = targetWidthPx
            imageView.fitHeight = targetHeightPx
            imageView.preserveRatioProperty().set(true)
            imageView.smoothProperty().set(true)
        }
        cameraBtn.minWidth = targetWidthPx
        cameraBtn.prefWidth = targetWidthPx
        cameraBtn.minHeight = targetHeightPx
        cameraBtn.prefHeight = targetHeightPx

        // 初始化广告媒体管理器
        adMediaManager = AdMediaManager()
        // Inserted at index 0 so the media sits behind the other children of mediaContainer.
        val mediaNode = adMediaManager!!.getNode()
        mediaNode.isMouseTransparent = true
        mediaContainer.children.add(0, mediaNode)
        
        // 设置媒体播放容器透明，防止其拦截鼠标事件（特别是双击）
        mediaContainer.isMouseTransparent = true
        
        // 添加设置按钮鼠标事件监听(诊断问题)
        settingsButton.addEventHandler(MouseEvent.MOUSE_ENTERED) { 
            log.info("[DEBUG] 鼠标进入设置按钮")
        }
        settingsButton.addEventHandler(MouseEvent.MOUSE_EXITED) { 
            log.info("[DEBUG] 鼠标离开设置按钮")
        }
        settingsButton.addEventHandler(MouseEvent.MOUSE_PRESSED) { event ->
            log.info("[DEBUG] 设置按钮被按下 - x: ${event.x}, y: ${event.y}")
        }
        
        settingsButton.setOnMouseEntered {
            log.info("[DEBUG] >>> 鼠标进入设置按钮区域")
        }
        settingsButton.setOnMouseExited {
            log.info("[DEBUG] <<< 鼠标离开设置按钮区域")
        }
        
        // 详细输出 StackPane 子节点层级
        log.info("[DEBUG] =========== StackPane 子节点层级 ===========")
        stackPane.children.forEachIndexed { index, node ->
            log.info("[DEBUG] [$index] ${node.javaClass.simpleName} - visible: ${node.isVisible}, managed: ${node.isManaged}, mouseTransparent: ${node.isMouseTransparent}")
            if (node is Button) {
                log.info("[DEBUG]      Button ID: ${node.id}, styleClass: ${node.styleClass}")
            }
            if (node is StackPane) {
                if (node == mediaContainer) {
                    log.info("[DEBUG]      mediaContainer 子节点:")
                    node.children.forEachIndexed { childIndex, child ->
                        log.info("[DEBUG]        [$childIndex] ${child.javaClass.simpleName} - mouseTransparent: ${child.isMouseTransparent}")
                    }
                }
            }
        }
        log.info("[DEBUG] 设置按钮位置: translateX=${settingsButton.translateX}, translateY=${settingsButton.translateY}")
        log.info("[DEBUG] 设置按钮大小: width=${settingsButton.width}, height=${settingsButton.height}")
        log.info("[DEBUG] 设置按钮layoutBounds: ${settingsButton.layoutBounds}")
        log.info("[DEBUG] ===========================================")

        
        // Both modes install the double-click handler. In online mode setupGestureDetection also
        // enters full screen on a double click, but toggleWindowFullScreen ignores the call once
        // the stage is already full screen.
        if (settingService.offlineMode) {
            settingsButton.isVisible = true
            settingsButton.isManaged = true
            minimizeButton.isVisible = true
            minimizeButton.isManaged = true
            log.info("[离线模式] 显示设置按钮和返回桌面按钮, 启用双击全屏功能")
            
            // 离线模式下也启用双击全屏功能
            setupDoubleClickMaximize()
        } else {
            settingsButton.isVisible = false
            settingsButton.isManaged = false
            minimizeButton.isVisible = false
            minimizeButton.isManaged = false
            log.info("[在线模式] 隐藏设置按钮和返回桌面按钮, 启用手势检测")
            
            // 在线模式下启用手势检测和双击全屏
            setupGestureDetection()
            setupDoubleClickMaximize()
        }

        // The repeat flag is set before the voice loop starts, matching onOpenVoice. takeCamera
        // clears it together with stopVoice.
        Constant.adSetMediaRepeatFlag = true
        joySpaceVoiceLoopPlayService.setVoiceFileAddress(mediaStr)
        joySpaceVoiceLoopPlayService.startVoice()


    }

    fun onUpdateMessage(event: UpdateMessageEvent) {
        // All reads and writes of _messages and _messageToNodeMap happen inside runLater, so they
        // stay on the FX thread.
        Platform.runLater {
            event.messages.forEach { message ->
                var found = false

                val listIterator = _messages.listIterator()
                while (listIterator.hasNext()) {
                    val oldMessage = listIterator.next()
                    // A message is merged by key and replaced in place, so it keeps its position
                    // in the list. Its old node is carried over only when the type is unchanged.
                    // Otherwise the node is dropped and createMessageNode builds one of the new
                    // type on the next display.
                    if (oldMessage.key == message.key) {
                        val node = _messageToNodeMap.get(oldMessage)
                        _messageToNodeMap.remove(oldMessage)
                        if (oldMessage.messageType == message.messageType) {
                            _messageToNodeMap.set(message, node)
                        }
                        listIterator.set(message)
                        found = true
                        break
                    }
                }
                if (!found) {
                    _messages.add(message)
                }
            }

            updateMessageDisplay()
        }
    }

    private fun updateMessageDisplay() {
        // Counter messages go to the fixed labels and never into messageBox. A label is set to an
        // empty string when no message of its type exists.
        infoLabel.text = _messages.filter {message->message.messageType==MessageType.MEDIA_COUNTER_PHOTO}.map { message->message.message }.firstOrNull() ?: ""
        infoLabel3.text = _messages.filter {message->message.messageType==MessageType.MEDIA_PAPER_COUNTER_DOC}.map { message->message.message }.firstOrNull() ?: ""
        // When both printer names are equal, infoLabel2 is not touched and keeps whatever text it
        // last had.
        if(settingService.printerName!=settingService.printerNameDoc){
            infoLabel2.text = _messages.filter {message->message.messageType==MessageType.MEDIA_COUNTER_DOC}.map { message->message.message }.firstOrNull() ?: ""
        }
        messageBox.children.clear()

        // Groups are listed in order of first appearance, so messages are shown grouped, and in
        // list order within each group.
        val listGroup = _messages.filterNot { message -> (message.messageType == MessageType.MEDIA_COUNTER_PHOTO||message.messageType==MessageType.MEDIA_COUNTER_DOC||message.messageType==MessageType.MEDIA_PAPER_COUNTER_DOC)}.map { message -> message.group }.distinct()
        listGroup.forEach { group ->
            _messages.filterNot { message-> (message.messageType == MessageType.MEDIA_COUNTER_PHOTO||message.messageType==MessageType.MEDIA_COUNTER_DOC||message.messageType==MessageType.MEDIA_PAPER_COUNTER_DOC)}.filter { message -> message.group == group }.map { message ->
                val node = _messageToNodeMap.computeIfAbsent(message) { msg -> createMessageNode(msg) }

                // ProgressBar is a ProgressIndicator, so PROGRESS messages must carry numeric text
                // such as "0.5" for half. Non-numeric text makes parseDouble throw inside the
                // runLater block.
                if (node is Label) {
                    (node as Label).text = message.message;
                } else if (node is ProgressIndicator) {
                    (node as ProgressIndicator).progress = java.lang.Double.parseDouble(message.message)
                }

                node
            }.forEach {
                messageBox.children.add(it)
            }
        }
    }

    private fun createMessageNode(msg: Message): Node {
        return if (msg.messageType == MessageType.PROGRESS) {
            ProgressBar().apply { prefWidth = 300.0 }
        } else if (msg.messageType == MessageType.LOADING) {
            Label().apply {
                styleClass.add("message_label")
                graphic = ProgressIndicator().apply { setPrefSize(30.0, 30.0) }
            }
        } else if (msg.messageType == MessageType.ERROR) {
            Label().apply {
                styleClass.add("message_label")
                graphic = ImageView(ERROR_ICON)
            }
        } else if (msg.messageType == MessageType.SUCCESS) {
            Label().apply {
                styleClass.add("message_label")
                graphic = ImageView(SUCCESS_ICON)
            }
        } else {
            Label().apply { styleClass.add("message_label") }
        }
    }

    fun deleteMessage(message: Message) {
        Platform.runLater {
            // The display is redrawn only if the message was actually present.
            if (_messages.remove(message)) {
                _messageToNodeMap.remove(message)
                updateMessageDisplay()
            }
        }
    }

    fun onOpenVoice(event: OpenVoiceMessageEvent) {
        if (event.flag) {
            Constant.adSetMediaRepeatFlag = true
            joySpaceVoiceLoopPlayService.setVoiceFileAddress(mediaStr)
            joySpaceVoiceLoopPlayService.startVoice()
        }
    }

    fun onOpenFinshVoice(event: OpenFinshVoiceMessageEvent) {
        if (event.flag) {
            Platform.runLater {
                val adSetMediaFinshUrl = AdSetServiceImpl::class.java
                    .getResource(I18nMessageUtils.getMessage("please.get.photo.url"))
                    ?.toString()
                val mediaFish = Media(adSetMediaFinshUrl)
                val mediaFishPlayer = MediaPlayer(mediaFish)
                mediaFishPlayer.volume = 1.0
                mediaFishPlayer.play()

            }
        }
    }

    fun onDeleteMessage(event: DeleteMessageEvent) {
        Platform.runLater {
            val key = event.key

            val keyIsNotEmpty = key.length > 0

            var removed = false

            val iterator = _messages.iterator()

            while (iterator.hasNext()) {
                val msg = iterator.next()

                // A non-empty key removes only messages with that key. An empty key removes the
                // whole matching group. An empty key together with an empty group removes every
                // message.
                if ((keyIsNotEmpty && msg.key == key) ||
                    (!keyIsNotEmpty && msg.group == event.group)
                ) {
                    iterator.remove()
                    _messageToNodeMap.remove(msg)
                    removed = true
                } else if (!keyIsNotEmpty && event.group == "") {
                    _messageToNodeMap.remove(msg)
                    iterator.remove()
                    removed = true
                }
            }

            if (removed) {
                updateMessageDisplay()
            }
        }
    }

    @FXML
    fun onSettingsClicked(event: MouseEvent) {
        // systemService must be assigned before the settings button can be clicked, or the !!
        // throws.
        val stage = (event.source as Node).getScene().getWindow()
        showSettingDialog(stage,this.systemService!!.settingService,false);
    }

    @FXML
    fun onMinimizeClicked(event: MouseEvent) {
        val stage = (event.source as Node).getScene().getWindow() as? Stage
        stage?.isIconified = true
    }

    /**
     * 加载广告媒体文件列表
     * @param mediaItems 媒体项列表,支持图片和视频
     */
    fun loadMediaItems(mediaItems: List<AdMediaItem>) {
        adMediaManager?.setMediaList(mediaItems)
    }

    /**
     * 从目录加载广告媒体文件
     * @param imageDir 图片/视频目录
     * @param defaultDuration 默认每张播放时长
     */
    fun loadMediaDir(imageDir: File, defaultDuration: Int = 5) {
        log.debug("Loading media from directory: {}", imageDir.absolutePath)
        // listFiles returns null when imageDir is not a readable directory, which yields an empty
        // list. The extension match is case-insensitive.
        val mediaFiles = imageDir.listFiles { file ->
            val name = file.name.lowercase()
            file.isFile && (
                name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".gif") || name.endsWith(".bmp") ||
                name.endsWith(".mp4") || name.endsWith(".avi") || name.endsWith(".mkv") || name.endsWith(".mov") || name.endsWith(".webm")
            )
        }?.sortedBy { it.name } ?: emptyList()

        log.debug("Found {} media files", mediaFiles.size)

        val mediaItems = mediaFiles.mapIndexed { index, file ->
            val isVideo = file.name.lowercase().let {
                it.endsWith(".mp4") || it.endsWith(".avi") || it.endsWith(".mkv") || it.endsWith(".mov") || it.endsWith(".webm")
            }
            
            AdMediaItem(
                index.toString(),
                if (isVideo) MediaType.VIDEO else MediaType.IMAGE,
                file,
                defaultDuration,
                0,
                0,
                index
            ).apply {
                transition = TransitionType.FADE // 使用淡入淡出过渡
            }
        }

        adMediaManager?.setMediaList(mediaItems)
    }

    /**
     * 开始广告媒体播放
     */
    fun startMediaPlayback() {
        adMediaManager?.start()
    }

    /**
     * 停止广告媒体播放
     */
    fun stopMediaPlayback() {
        adMediaManager?.stop()
    }

    /**
     * 显示二维码在指定位置
     * @param imageFile 二维码图片文件
     * @param position 显示位置: LEFT_BOTTOM, RIGHT_BOTTOM, LEFT_TOP, RIGHT_TOP
     */
    fun showQRCode(imageFile: File, position: String) {
        // 设置二维码图片
        if (imageFile.exists()) {
            // If the file does not exist nothing changes, and a previously shown code stays
            // visible.
            Platform.runLater {
                qrCodeImageView.image = Image(imageFile.toURI().toString())
                qrCodeImageView.isVisible = true
                qrCodeImageView.isManaged = true
                
                // 设置位置
                StackPane.setAlignment(qrCodeImageView, when {
                    position.contains("LEFT") && position.contains("TOP") -> Pos.TOP_LEFT
                    position.contains("LEFT") -> Pos.BOTTOM_LEFT
                    position.contains("TOP") -> Pos.TOP_RIGHT
                    else -> Pos.BOTTOM_RIGHT
                })
            }
        }
    }

    /**
     * 隐藏二维码
     */
    fun hideQRCode() {
        Platform.runLater {
            qrCodeImageView.isVisible = false
            qrCodeImageView.isManaged = false
        }
    }

    /**
     * 清理资源
     */
    fun dispose() {
        adMediaManager?.dispose()
        // Clearing the reference turns later load, start and stop calls into no-ops.
        adMediaManager = null
    }
    /**
     * 拍照页
     */
    fun takeCamera() {
        // 设置标志，停止播放循环
        joySpaceVoiceLoopPlayService.stopVoice()
        Constant.adSetMediaRepeatFlag = false
        // The camera FXML is loaded only the first time. After that the existing primary stage is
        // shown again.
        if (Constant.primaryStage == null) {
            val toFxmlStr = "/fxml/camera/main.fxml"
            joySpaceVoiceLoopPlayService.stopVoice()
            joySpaceJavafxBaseService.initJavafFxXml(toFxmlStr)
        } else {
            Constant.primaryStage.show()
        }
    }

    /**
     * 设置双击全屏功能
     * 双击可使窗口进入全屏
     */
    private fun setupDoubleClickMaximize() {
        // 在StackPane上添加双击监听
        stackPane.addEventHandler(MouseEvent.MOUSE_CLICKED, object : EventHandler<MouseEvent> {
            override fun handle(event: MouseEvent) {
                if (event.clickCount == 2) {
                    log.info("[双击全屏] 检测到双击，切换窗口全屏状态")
                    toggleWindowFullScreen()
                }
            }
        })
    }

    /**
     * 使窗口进入全屏（已全屏时忽略）
     */
    private fun toggleWindowFullScreen() {
        val stage = stackPane.scene?.window as? Stage
        if (stage == null) {
            log.warn("[双击全屏] 无法获取 Stage 对象")
            return
        }

        try {
            if (!stage.isFullScreen) {
                log.info("[双击全屏] 窗口进入全屏")
                stage.isFullScreen = true
            } else {
                log.info("[双击全屏] 当前已是全屏,忽略双击")
            }
        } catch (e: Exception) {
            log.error("[双击全屏] 切换窗口状态失败", e)
        }
    }

    /**
     * 设置手势检测
     * 使用鼠标点击事件来检测手势
     */
    private fun setupGestureDetection() {
        stackPane.addEventHandler(MouseEvent.MOUSE_CLICKED, object : EventHandler<MouseEvent> {
            override fun handle(event: MouseEvent) {
                val x = event.x
                val y = event.y
                val width = stackPane.width
                val height = stackPane.height

                // 检测窗口是否已全屏
                val isFullScreenMode = (stackPane.scene?.window as? Stage)?.isFullScreen ?: false
                
                // 全屏模式下双击只记录为一次点击
                val clickCountToRecord = if (isFullScreenMode && event.clickCount == 2) 1 else event.clickCount
                handleGestureClick(x, y, width, height, clickCountToRecord)
                
                // 双击全屏功能 (仅在非全屏状态下)
                if (event.clickCount == 2 && !isFullScreenMode) {
                    log.info("[双击全屏] 检测到双击，切换窗口全屏状态")
                    toggleWindowFullScreen()
                }
            }
        })
    }

    /**
     * 处理手势点击
     * @param x 点击X坐标
     * @param y 点击Y坐标
     * @param width 容器宽度
     * @param height 容器高度
     * @param clickCount 点击次数（1=单击，2=双击）
     */
    private fun handleGestureClick(x: Double, y: Double, width: Double, height: Double, clickCount: Int = 1) {
        val currentTime = System.currentTimeMillis()

        // 判断点击区域
        val isTop = y < height * CLICK_REGION_THRESHOLD
        // With CLICK_REGION_THRESHOLD 0.25 and height 1000, y < 250 counts as top and y > 750 as
        // bottom. Left and right are split at half the width.
        val isBottom = y > height * (1 - CLICK_REGION_THRESHOLD)
        
        log.debug("[手势检测] 点击位置: x=$x, y=$y, width=$width, height=$height, isTop=$isTop, isBottom=$isBottom, clickCount=$clickCount")

        if (isTop) {
            // 顶部区域
            val region = if (x < width / 2) "LEFT_TOP" else "RIGHT_TOP"
            log.info("[手势检测] 顶部区域点击: $region, 记录 $clickCount 次")
            // 记录点击次数
            repeat(clickCount) {
                gestureClickHistory.add(Triple(region, x, currentTime))
            }
        } else if (isBottom) {
            // 底部区域
            val region = if (x < width / 2) "LEFT_BOTTOM" else "RIGHT_BOTTOM"
            log.info("[手势检测] 底部区域点击: $region, 记录 $clickCount 次")
            // 记录点击次数
            repeat(clickCount) {
                gestureClickHistory.add(Triple(region, x, currentTime))
            }
        } else {
            // 中间区域，重置历史
            log.debug("[手势检测] 中间区域点击,清除手势历史")
            // A tap in the middle band clears the history, so a gesture must be performed without
            // touching the middle.
            gestureClickHistory.clear()
            return
        }

        // 移除过期的点击记录
        while (gestureClickHistory.isNotEmpty() &&
               currentTime - gestureClickHistory.first().third > GESTURE_TIME_WINDOW_MS) {
            gestureClickHistory.removeAt(0)
        }

        // 检查是否在全屏模式下
        val isFullScreen = (stackPane.scene?.window as? Stage)?.isFullScreen ?: false

        // 在全屏模式下，检查是否是设置手势: 左上2下 + 右上1下
        if (isFullScreen && gestureClickHistory.size >= 3) {
            val last3 = gestureClickHistory.takeLast(3)
            if (last3[0].first == "LEFT_TOP" &&
                last3[1].first == "LEFT_TOP" &&
                last3[2].first == "RIGHT_TOP") {
                log.info("[手势检测] 手势匹配成功: 左上2下 + 右上1下")
                gestureClickHistory.clear()
                showSettingsWithPassword()
                return
            }
        }

        // 如果在全屏模式下，检查退出全屏手势: 左下2下 + 右下1下
        if (isFullScreen && gestureClickHistory.size >= 3) {
            val last3 = gestureClickHistory.takeLast(3)
            if (last3[0].first == "LEFT_BOTTOM" &&
                last3[1].first == "LEFT_BOTTOM" &&
                last3[2].first == "RIGHT_BOTTOM") {
                log.info("[手势检测] 退出全屏手势匹配成功: 左下2下 + 右下1下")
                gestureClickHistory.clear()
                showExitFullScreenDialog()
            }
        }
    }

    /**
     * 显示设置页面（需要密码）
     */
    private fun showSettingsWithPassword() {
        val stage = stackPane.scene?.window as? Stage
        if (stage == null) {
            log.warn("[设置] 无法获取 Stage 对象")
            return
        }

        // 显示密码验证对话框
        val passwordOk = showPasswordDialogLocal(stage, settingService.printStationPassword)
        if (passwordOk) {
            log.info("[设置] 密码验证成功, 显示设置界面")
            showSettingDialog(stage, settingService, false)
        } else {
            log.info("[设置] 密码验证失败")
        }
    }

    private fun showExitFullScreenDialog() {
        val stage = stackPane.scene?.window as? Stage
        if (stage == null) {
            log.warn("[退出全屏] 无法获取 Stage 对象")
            return
        }

        // 显示密码验证对话框
        val passwordOk = showPasswordDialogLocal(stage, settingService.printStationPassword)
        if (passwordOk) {
            log.info("[退出全屏] 密码验证成功, 退出全屏")
            stage.isFullScreen = false
        } else {
            log.info("[退出全屏] 密码验证失败, 保持全屏")
        }
    }

    private fun showPasswordDialogLocal(owner: Stage, correctPassword: String?): Boolean {
        return try {
            val loader = FXMLLoader(PasswordDialogController::class.java.getResource("/fxml/PasswordDialog.fxml"))
            loader.resources = I18nMessageUtils.getResourceBundle()
            val root = loader.load<Parent>()

            val controller = loader.getController<PasswordDialogController>()

            val dialogStage = Stage()
            dialogStage.initStyle(StageStyle.UNDECORATED)
            dialogStage.initModality(Modality.APPLICATION_MODAL)
            dialogStage.initOwner(owner)

            val scene = Scene(root)
            dialogStage.scene = scene
            dialogStage.isResizable = false

            controller.setStage(dialogStage)
            controller.setCorrectPassword(correctPassword)

            // 在对话框显示后计算居中位置
            dialogStage.setOnShown {
                dialogStage.x = owner.x + (owner.width - dialogStage.width) / 2
                dialogStage.y = owner.y + (owner.height - dialogStage.height) / 2
            }

            // This blocks until the dialog closes, so the confirmation result read below is final.
            dialogStage.showAndWait()

            controller.isConfirmed()

        } catch (e: Exception) {
            log.error("[密码验证] 显示密码弹窗失败", e)
            // A failure to load or show the dialog counts as a failed verification.
            false
        }
    }
}

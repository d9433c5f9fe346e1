/*
 * Builds a clickable product tile whose inner layout comes from an FXML file loaded with this
 * object as controller. The constructor runs a fixed sequence: load and check the controls, apply
 * sizes from the config, fill name, price and checkbox from the AiProduct, choose a first image,
 * install the click filter, then watch the product's imageUrl property so later changes reload the
 * picture. Local images go through loadLocalImageAsync, which turns the path into a file URL and
 * checks the Spring-managed ImageCacheManager. On a miss, a Task on the shared static pool loads
 * the image, caches it and sets it on the JavaFX thread, with DEFAULT_IMAGE as fallback.
 */
package com.evtazo.joyspace.home.component;

import cn.hutool.core.util.StrUtil;

import com.evtazo.joyspace.home.component.config.AiProductCellConfig;
import com.evtazo.joyspace.home.config.ImageCacheManager;
import com.evtazo.joyspace.home.config.SpringContextHolder;
import com.evtazo.joyspace.home.model.AiProduct;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AI产品HBox单元格（可复用自定义控件）
 * 适配传入的AiProduct实体类，封装商品图片、名称、价格展示逻辑
 * 支持外部传入单元格配置（宽高、间距等）、异步加载图片、缓存复用、线程池优化
 */
public class AiProductHBoxCell extends VBox {

    // 日志记录器（便于调试/问题定位）
    private static final Logger logger = LoggerFactory.getLogger(AiProductHBoxCell.class);

    // ===================== FXML绑定控件 =====================
    @FXML private VBox root;
    @FXML private ImageView productImage;
    @FXML private CheckBox productCheckBox;
    @FXML private Label productName;
    @FXML private Label productPrice;

    // ===================== 成员变量 =====================
    private final AiProduct product;
    /**
     * Not final so setOnCellClicked can replace it; the click filter reads this field when the
     * click arrives, so a replacement applies from the next click.
     */
    private Consumer<AiProduct> onCellClicked;
    private final AiProductCellConfig config;
    /**
     * Kept as a field so the same listener instance stays reachable after the constructor adds it
     * to the product's imageUrl property.
     */
    private ChangeListener<String> imageUrlListener;

    // 全局共享的缓存线程池，用于加载图片
    private static final ExecutorService IMAGE_EXECUTOR = Executors.newCachedThreadPool();
    // 预加载的默认图片（避免空图片闪烁）
    private static Image DEFAULT_IMAGE;

    // 静态代码块：预加载默认图片
    static {
        // Runs once per class load, before any cell exists, so every cell shares this one image;
        // if the resource is missing or the Image constructor throws, a blank 200x200
        // WritableImage is used so DEFAULT_IMAGE is not left null.
        try {
            URL defaultImgUrl = AiProductHBoxCell.class.getResource("/images/gif/loading.gif");
            if (defaultImgUrl == null) {
                throw new Exception("默认图片资源不存在：/images/gif/loading.gif");
            }
            // Width 200 with height 0 and preserveRatio true lets the height follow the aspect
            // ratio, e.g. a 400x300 gif is scaled to 200x150.
            DEFAULT_IMAGE = new Image(defaultImgUrl.toExternalForm(), 200, 0, true, true);
            logger.info("默认图片预加载成功：{}", defaultImgUrl.toExternalForm());
        } catch (Exception e) {
            logger.error("默认图片加载失败，创建空白兜底图", e);
            DEFAULT_IMAGE = new WritableImage(200, 200);
        }
    }

    /**
     * 获取ImageCacheManager实例（Spring Bean）
     * @return ImageCacheManager实例
     */
    private static ImageCacheManager getImageCacheManager() {
        // Looked up on every call rather than stored; callers here treat a null result as no cache
        // and keep going.
        return SpringContextHolder.getBean(ImageCacheManager.class);
    }

    /**
     * 构造器：提供配置化参数，支持复用调整样式
     * @param product AI产品实体类
     * @param config 单元格配置
     * @param onCellClicked 单元格点击回调（接收产品对象，处理业务逻辑）
     */
    public AiProductHBoxCell(AiProduct product, AiProductCellConfig config, Consumer<AiProduct> onCellClicked) {
        // Fields are set before loadFxml because bindProductData and the click filter read them,
        // and validateFxmlControls must pass before applyConfig and bindProductData dereference
        // the controls. The first image comes from bindProductData; the listener registered
        // afterwards handles only later imageUrl changes.
        this.product = product;
        this.config = config;
        this.onCellClicked = onCellClicked;
        // 1. 加载FXML布局
        loadFxml();
        // 2. 校验控件注入
        validateFxmlControls();
        // 3. 应用自定义样式（尺寸、图片配置、对齐方式）
        applyConfig();
        // 4. 绑定产品数据（适配实体类，自动触发图片加载）
        bindProductData();
        // 5. 绑定点击事件
        bindClickEvent();
        // 6. 监听imageUrl变更
        imageUrlListener = (observable, oldValue, newValue) -> {
            // 新值非空时，重新加载图片
            if (newValue != null && !newValue.isEmpty()) {
                // Null or empty new values are ignored, so clearing the URL leaves the current
                // image. The load is posted with Platform.runLater because the property may change
                // off the JavaFX thread while loadLocalImageAsync touches productImage; unlike
                // bindProductData this path never uses the placeholder URL, and a missing file
                // gives DEFAULT_IMAGE.
                logger.info("检测到 imageUrl 变化: {} -> {}, 重新加载图片", oldValue, newValue);
                // 确保在 UI 线程更新
                Platform.runLater(() -> {
                    if (productImage != null) {
                        loadLocalImageAsync(newValue); // 异步加载图片并缓存
                    }
                });
            }
        };
        // 注册监听
        if (product != null) {
            product.imageUrlProperty().addListener(imageUrlListener);
        }
    }

    /**
     * 加载FXML布局文件，指定分类路径
     */
    private void loadFxml() {
        // setController(this) makes the loader inject the @FXML fields of this instance; the
        // loaded root is then added as this VBox's only child.
        FXMLLoader loader = new FXMLLoader(
                getClass().getResource("/fxml/component/AiProductHBoxCellItem.fxml")
        );
        loader.setController(this);
        try {
            this.root = loader.load();
            logger.debug("FXML文件加载成功：/fxml/component/AiProductHBoxCellItem.fxml");
        } catch (Exception e) {
            // A load failure is rethrown unchecked, so the constructor fails and no half-built
            // cell is returned.
            logger.error("FXML加载失败，请检查路径/控件ID", e);
            throw new RuntimeException("FXML加载异常", e);
        }
        getChildren().add(root);

        setAlignment(Pos.CENTER);
    }

    /**
     * 校验FXML控件是否正确注入（避免NPE）
     */
    private void validateFxmlControls() {
        // Each check throws on the first missing control, stopping construction with a message
        // that names the fx:id.
        if (root == null) {
            String errorMsg = "FXML注入失败：root（fx:id=root）为null！";
            logger.error(errorMsg);
            throw new RuntimeException(errorMsg);
        }
        if (productImage == null) {
            String errorMsg = "FXML注入失败：productImage（fx:id=productImage）为null！";
            logger.error(errorMsg);
            throw new RuntimeException(errorMsg);
        }
        if (productName == null) {
            String errorMsg = "FXML注入失败：productName（fx:id=productName）为null！";
            logger.error(errorMsg);
            throw new RuntimeException(errorMsg);
        }
        if (productPrice == null) {
            String errorMsg = "FXML注入失败：productPrice（fx:id=productPrice）为null！";
            logger.error(errorMsg);
            throw new RuntimeException(errorMsg);
        }
        logger.debug("所有FXML控件注入验证通过");
    }

    /**
     * 应用配置：尺寸、样式、对齐方式
     */
    private void applyConfig() {
        // ========== 步骤1：设置Root容器的对齐方式为居中 ==========
        if (root != null) {
            // 通过setAlignment设置居中（VBox专属，更简洁）
            root.setAlignment(Pos.CENTER);

            // 可选：统一宽高
            if (config != null && config.getvBoxHeight() > 0) {
                // Only positive config values are applied; 0 or a negative value keeps whatever
                // size the FXML defines.
                root.setPrefHeight(config.getvBoxHeight());
            }
            if (config != null && config.getvBoxWidth() > 0) {
                root.setPrefWidth(config.getvBoxWidth());
            }
            logger.debug("Root控件对齐方式设置为居中");
        }

        // ========== 步骤2：设置图片尺寸 ==========
        if (productImage != null) {
            // 统一ImageView尺寸配置（传入值生效）
            if (config != null && config.getImageFitWidth() > 0) {
                double fitWidth = config.getImageFitWidth();
                // With preserveRatio set below, fitWidth and fitHeight act as a bounding box, e.g.
                // a 400x200 image with fit 100x100 is shown at 100x50.
                productImage.setFitWidth(fitWidth);
                logger.debug("ProductImage宽度设置为：{}px", fitWidth);
            }
            if (config != null && config.getImageFitHeight() > 0) {
                double fitHeight = config.getImageFitHeight();
                productImage.setFitHeight(fitHeight);
                logger.debug("ProductImage高度设置为：{}px", fitHeight);
            }
            // 保持原图比例（避免图片拉伸变形）
            productImage.setPreserveRatio(true);
            // Without a config the image is drawn with smoothing off.
            if (config != null) {
                productImage.setSmooth(config.isSmooth());
            }else {
                productImage.setSmooth(false);
            }
        }else{
            logger.warn("productImage为null，跳过图片尺寸配置");
        }
    }

    /**
     * 绑定产品数据到UI（适配实体类，空值处理，自动触发图片加载）
     */
    private void bindProductData() {
        // 空值处理：无数据时隐藏单元格
        if (product == null) {
            // Only the inner root is hidden; it stays managed, so the cell still occupies its
            // layout space.
            root.setVisible(false);
            productImage.setImage(null);
            productName.setText("");
            productPrice.setText("");
            logger.debug("空产品数据：清空单元格内容并隐藏");
            return;
        }
        root.setVisible(true);
        // 绑定文本信息
        if(StrUtil.isNotEmpty(product.getName())) {
            // The name label is made visible and managed only for a non-empty name; otherwise it
            // keeps its FXML state.
            productName.setVisible(true);
            productName.setManaged(true);
            productName.setText(product.getName());
        }
        // A price of 0 or less leaves the price label in its FXML state; otherwise it shows two
        // decimals, e.g. 12.5 becomes "¥12.50".
        if(product.getPrice() > 0 ){
            productPrice.setVisible(true);
            productPrice.setManaged(true);
            productPrice.setText(String.format("¥%.2f", product.getPrice()));
        }
        if (config != null && config.isHaveCheck()) {
            // 显示复选框
            productCheckBox.setVisible(true);
            productCheckBox.setManaged(true);
            // Scaling by 4.5 changes only how the checkbox is drawn, not the layout bounds its
            // parent reserves for it.
            productCheckBox.setScaleX(4.5);
            productCheckBox.setScaleY(4.5);
        }
        logger.debug("绑定产品数据：名称={}，价格=¥{}", product.getName(), product.getPrice());

        // 处理产品图片加载（从本地路径加载）
        String localImagePath = product.getImageUrl();
        // Three cases: a blank path shows DEFAULT_IMAGE, an existing file goes to
        // loadLocalImageAsync, and a missing file shows the product's placeholder URL if it has
        // one, else DEFAULT_IMAGE.
        if (localImagePath == null || localImagePath.trim().isEmpty()) {
            productImage.setImage(DEFAULT_IMAGE); // 无路径时显示占位图
            logger.warn("产品{}的图片路径为空，显示占位图", product.getName());
        } else {
            // 先判断文件是否存在
            File imageFile = new File(localImagePath);
            if(imageFile.exists()){
                loadLocalImageAsync(localImagePath);
            }else {
                // 优先使用模型返回的占位图URL，其次使用默认图片
                String placeholderUrl = product.getPlaceholderImageUrl();
                if (placeholderUrl != null && !placeholderUrl.isEmpty()) {
                    try {
                        // This placeholder is loaded on the calling thread and is not stored in
                        // the cache; a malformed URL makes the constructor throw, which falls back
                        // to DEFAULT_IMAGE.
                        productImage.setImage(new Image(placeholderUrl, 0, 0, true, true));
                        logger.info("显示占位图: {}", placeholderUrl);
                    } catch (Exception e) {
                        // 占位图加载失败，使用默认图片
                        productImage.setImage(DEFAULT_IMAGE);
                    }
                } else {
                    productImage.setImage(DEFAULT_IMAGE); // 默认图
                }
                logger.info("产品缩略图文件不存在，显示占位图: {}", localImagePath);
            }
        }
    }

    /**
     * 异步从本地路径加载图片（使用本地File URL + 缓存复用 + 线程池）
     * @param localPath 商品/图片本地绝对路径（如：C:\data\products\xxx.png / D:\images\test.jpg）
     */
    private void loadLocalImageAsync(String localPath) {
        // 非空校验（兜底）
        if (productImage == null) {
            // Sequence: convert the path, try the cache, and only on a miss start a background
            // Task, so a cache hit sets the image at once without using the pool.
            logger.warn("productImage为null，跳过图片加载：{}", localPath);
            return;
        }
        // 构建本地文件的标准URL（关键：将本地路径转为file://协议）
        String imageUrl = convertToFileUrl(localPath);
        // convertToFileUrl returns null when the file is missing or the URL cannot be built.
        if (imageUrl == null) { // URL转换失败（如本地文件不存在），兜底为默认图
            productImage.setImage(DEFAULT_IMAGE);
            return;
        }

        // 复用缓存（先查缓存，缓存有直接显示，无则异步加载）
        ImageCacheManager cacheManager = getImageCacheManager();
        if (cacheManager != null) {
            Image cachedImage = cacheManager.getFxImage(imageUrl);
            if (cachedImage != null) {
                productImage.setImage(cachedImage);
                logger.debug("图片缓存命中：{}", imageUrl);
                return;
            }
        }

        // 异步加载图片（Task + 线程池）
        Task<Image> loadTask = new Task<Image>() {
            // call() runs on a pool thread and touches no UI; its result reaches the ImageView
            // only through onSucceeded on the JavaFX thread. The file is checked again here
            // because it may be removed between conversion and execution.
            @Override
            protected Image call() throws Exception {
                // Starting from DEFAULT_IMAGE means a constructor exception below still returns
                // the fallback image.
                Image image = DEFAULT_IMAGE; // 加载失败时返回占位图

                File imageFile = new File(localPath);
                if(imageFile.exists() && imageFile.isFile()){
                    // The Image uses background loading, so its constructor returns before
                    // decoding finishes and decode errors show up on the Image's error property
                    // rather than as exceptions here; the same Image object is cached and
                    // displayed while still loading.
                    try {
                        // 加载本地图片
                        image = new Image(
                                imageUrl,
                                0, 0, true, true, true // 保持比例+平滑显示+后台加载
                        );
                        // 存入缓存
                        ImageCacheManager cm = getImageCacheManager();
                        if (cm != null) {
                            cm.putFxImage(imageUrl, image);
                            logger.info("本地图片加载成功并缓存：{}", imageUrl);
                        }
                    }catch (Exception e){
                        logger.error("加载本地图片失败：{}", imageUrl, e);
                    }
                    return image;
                }
                logger.error("本地图片不存在：{}", localPath);
                return DEFAULT_IMAGE; // 不存在则返回默认图
            }
        };

        // 任务成功：更新UI（回调在JavaFX应用线程执行）
        loadTask.setOnSucceeded(event -> {
            if (productImage != null) {
                productImage.setImage(loadTask.getValue());
                logger.debug("异步加载图片完成，更新到单元格：{}", imageUrl);
            }
        });

        // 任务失败：显示默认图
        loadTask.setOnFailed(event -> {
            if (productImage != null) {
                productImage.setImage(DEFAULT_IMAGE);
            }
            logger.error("异步加载图片异常：{}", imageUrl, loadTask.getException());
        });

        // 提交任务到线程池执行
        IMAGE_EXECUTOR.submit(loadTask);
    }

    /**
     * 工具方法：将本地文件路径转为标准的file:// URL（兼容Windows/Linux）
     * @param localPath 本地绝对路径（支持Windows (\) 和 Linux (/) 格式）
     * @return 例：file:/C:/data/images/test.png（Windows）/ file:/home/xxx.png（Linux）
     */
    private String convertToFileUrl(String localPath) {
        // File.toURI resolves a relative path against the working directory and percent-encodes
        // special characters, e.g. "/home/u/a b.png" becomes "file:/home/u/a%20b.png".
        try {
            // 关键：兼容Windows/Linux路径，转换为URI后自动生成标准file URL
            File file = new File(localPath);
            if (!file.exists()) {
                logger.error("本地文件不存在，无法转换URL：{}", localPath);
                return null;
            }
            // 步骤1：File转URI（自动处理系统路径格式），步骤2：URI转URL（再转为标准字符串）
            URL fileUrl = file.toURI().toURL();
            String imageUrl = fileUrl.toExternalForm();
            logger.debug("本地路径转换为File URL：{} → {}", localPath, imageUrl);
            return imageUrl;
        } catch (MalformedURLException e) {
            logger.error("本地路径转换URL失败：{}", localPath, e);
            return null; // 转换失败返回null，外层兜底显示默认图
        }
    }

    /**
     * 绑定点击事件：触发回调，传递当前产品
     */
    private void bindClickEvent() {
        // As an event filter this runs in the capture phase, before handlers of child nodes; when
        // product or callback is null the click passes through untouched, otherwise it is consumed
        // so MOUSE_CLICKED handlers below this cell do not receive it.
        addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {// 拦截点击
            // 1. 触发有效点击事件
            if (product != null && onCellClicked != null) {
                // 2. 点击效果：复选框获焦（视觉反馈）
                productCheckBox.requestFocus();
                // 3. 传递当前产品给外部回调（解耦，单元格只负责UI交互）
                onCellClicked.accept(product);
                // 4. 阻止事件继续传递
                event.consume();
                logger.debug("单元格点击：产品ID={}", product.getId());
            }
        });
    }

    /**
     * 静态方法：关闭全局线程池（整个应用退出时调用）
     * 调用时机：控制器销毁/应用退出时
     */
    public static void shutdown() {
        logger.info("开始关闭图片加载线程池");
        // Must run only once no cell will load images again, because submitting to a shut-down
        // executor throws RejectedExecutionException. Queued tasks get up to one second to finish
        // before shutdownNow interrupts them.
        IMAGE_EXECUTOR.shutdown();
        try {
            // 等待1秒优雅关闭，超时强制关闭
            if (!IMAGE_EXECUTOR.awaitTermination(1, TimeUnit.SECONDS)) {
                IMAGE_EXECUTOR.shutdownNow();
                logger.warn("线程池强制关闭");
            }else{
                logger.info("线程池正常关闭");
            }
        } catch (InterruptedException e) {
            IMAGE_EXECUTOR.shutdownNow();
            logger.error("线程池关闭被中断", e);
        }
        // 同时打印缓存统计
        ImageCacheManager cacheManager = getImageCacheManager();
        if (cacheManager != null) {
            // Cache statistics are printed after the pool stops, whether it ended normally or was
            // forced.
            cacheManager.printStats();
        }
    }

    // ===================== 公开方法：供外部调用 =====================
    /** 获取当前绑定的产品 */
    public AiProduct getProduct() {
        return product;
    }

    /** 设置点击回调（动态覆盖） */
    public void setOnCellClicked(Consumer<AiProduct> onCellClicked) {
        // Takes effect on the next click since the filter reads the field when the event arrives.
        this.onCellClicked = onCellClicked;
        logger.debug("单元格点击回调已设置");
    }

    /** 获取复选框 控件*/
    public CheckBox getProductCheckBox() {
        // Exposed so callers can read or set the checkbox selection; the cell's own code never
        // changes it.
        return  productCheckBox;
    }
}

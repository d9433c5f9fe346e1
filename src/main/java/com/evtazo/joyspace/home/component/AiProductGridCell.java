/*
 * A ControlsFX grid cell shows an AiProduct as an image, a name and a price, using an FXML layout
 * with this object as its controller. updateItem binds each product: it fills the labels and
 * listens to the product's imageUrl property, so later changes reload the image. It then shows the
 * default image, a placeholder URL or the local file. loadLocalImageAsync first asks the
 * Spring-provided ImageCacheManager, otherwise decodes the file on a shared thread pool, caches
 * the result and applies it only if the cell still shows the same product and path. Single clicks
 * go to an optional consumer, and the static shutdown stops the pool.
 */
package com.evtazo.joyspace.home.component;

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
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

import org.controlsfx.control.GridCell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AiProductGridCell extends GridCell<AiProduct> {
    private static final Logger logger = LoggerFactory.getLogger(AiProductGridCell.class);

    @FXML
    private VBox root;
    @FXML
    private ImageView productImage;
    @FXML
    private Label productName;
    @FXML
    private Label productPrice;
    // 点击事件消费者（接收当前单元格关联的AiProduct）
    private Consumer<AiProduct> onCellClicked;
    /**
     * Supplies the image fit width or height; when it is null, neither is set.
     */
    private final AiProductCellConfig config;
    /**
     * Paired with imageUrlListener: updateItem sets and clears both together, so the listener can
     * be detached from the right product when the cell is reused.
     */
    private AiProduct currentProduct; // 保存当前绑定的产品引用
    private ChangeListener<String> imageUrlListener; // 监听器引用（用于解绑）
    /**
     * One pool for every cell; a cached pool starts threads as needed and reuses idle ones.
     */
    private static final ExecutorService IMAGE_EXECUTOR = Executors.newCachedThreadPool();
    // 静态默认图（全局共享，减少IO）
    private static Image DEFAULT_IMAGE;

    static {
        try {
            // The default is scaled to 200 pixels wide with proportional height. If the resource
            // is missing or loading throws, a blank 200x200 WritableImage is used instead, so
            // DEFAULT_IMAGE is never null.
            URL defaultImgUrl = AiProductGridCell.class.getResource("/images/add.png");
            if (defaultImgUrl == null) {
                throw new Exception("默认图片资源不存在：/images/default_product.png");
            }
            DEFAULT_IMAGE = new Image(
                    defaultImgUrl.toExternalForm(),
                    200, 0, true, true
            );
            logger.info("默认图片预加载成功：{}", defaultImgUrl.toExternalForm());
        } catch (Exception e) {
            logger.error("默认图片加载失败，创建空白兜底图", e);
            DEFAULT_IMAGE = new WritableImage(200, 200);
        }
    }

    // 静态缓存管理器（从 Spring 容器获取）
    private static ImageCacheManager getImageCacheManager() {
        // Looked up on every call; each caller treats a null result as no caching.
        return SpringContextHolder.getBean(ImageCacheManager.class);
    }

    public AiProductGridCell(AiProductCellConfig aiProductCellConfig) {
        config = aiProductCellConfig;

        // 加载FXML文件
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/component/AiProductGridCellItem.fxml"));
        // With setController(this), FXMLLoader injects the @FXML fields into this cell; it must be
        // set before load.
        loader.setController(this);

        try {
            // 加载 FXML 并强制注入控制器
            root = loader.load(); // 加载返回根节点（VBox）
            logger.debug("FXML文件加载成功：/fxml/component/AiProductGridCellItem.fxml");
        } catch (Exception e) {
            logger.error("FXML加载失败，请检查路径/控件ID", e);
            // Load failures are wrapped so that constructing the cell fails outright.
            throw new RuntimeException("FXML", e);
        }

        // 验证 FXML 注入是否成功
        validateFxmlControls();

        setGraphic(root);

        applyConfig(); // 应用配置到UI控件

        // As an event filter it runs before the children's handlers. Only single clicks on a
        // non-empty cell with a callback set are forwarded, and consuming the event stops any
        // further handlers.
        addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            if (!isEmpty() && event.getClickCount() == 1 && onCellClicked != null) {
                onCellClicked.accept(getItem()); // 触发点击事件（传递当前产品）
                event.consume(); // 禁止事件传播给父容器（避免重复触发）
                logger.debug("单元格点击：产品ID={}", getItem().getId());
            }
        });

    }

    /**
     * 验证 FXML 控件注入是否成功
     */
    private void validateFxmlControls() {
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

    private void applyConfig() {

        // 设置Root控件的对齐方式为居中
        if (root != null) {
            root.setAlignment(Pos.CENTER);
            logger.debug("Root控件对齐方式设置为居中");
        }
        if (productImage != null) {
            // 1. 图片模式决策（优先固定宽度）
            if (config != null && config.getImageFitWidth() > 0) {
                // 优先设置固定宽度
                double fitWidth = config.getImageFitWidth();
                productImage.setFitWidth(fitWidth);
                logger.debug("ProductImage宽度设置为：{}px", fitWidth);
            }
            // 2. 备用模式：按固定高度缩放（仅当未设置fitWidth时启用）
            else if (config != null && config.getImageFitHeight() > 0) {
                double fitHeight = config.getImageFitHeight();
                productImage.setFitHeight(fitHeight);
                logger.debug("ProductImage高度设置为：{}px", fitHeight);
            }

            productImage.setPreserveRatio(true); // 关键：保持原始宽高比（不拉伸）
            productImage.setSmooth(false); // 优化：关闭平滑处理，提升渲染速度
        } else {
            logger.warn("productImage为null，跳过图片尺寸配置");
        }
    }

    /**
     * 核心：更新单元格内容
     */
    @Override
    protected void updateItem(AiProduct product, boolean empty) {
        super.updateItem(product, empty);

        // 解绑旧监听器（防止内存泄漏）
        if (currentProduct != null && imageUrlListener != null) {
            currentProduct.imageUrlProperty().removeListener(imageUrlListener);
            currentProduct = null;
            imageUrlListener = null;
            logger.debug("清理旧监听器");
        }

        if (empty || product == null) {
            // The root is hidden rather than removed, so the same layout node is reused when the
            // cell gets a new item.
            if (root != null) root.setVisible(false);
            if (productImage != null) productImage.setImage(null);
            if (productName != null) productName.setText("");
            if (productPrice != null) productPrice.setText("");
            logger.debug("空单元格：清空内容并隐藏");
            return;
        }
        currentProduct = product;

        root.setVisible(true);

        productName.setText(product.getName());
        // Example: a price of 12.5 gives "¥12.50"; String.format uses the default locale for the
        // decimal separator.
        productPrice.setText(String.format("¥%.2f", product.getPrice()));
        logger.debug("绑定产品数据：名称={}，价格=¥{:.2f}, 图片={}", product.getName(), product.getPrice(), product.getImageUrl());

        // 创建新监听器
        imageUrlListener = (observable, oldVal, newVal) -> {
            if (newVal != null && !newVal.isEmpty()) {
                logger.info("检测到 imageUrl 变化: {} -> {}, 重新加载图片", oldVal, newVal);
                Platform.runLater(() -> {
                    if (!isEmpty() && productImage != null) {
                        loadLocalImageAsync(newVal);
                    }
                });
            }
        };
        product.imageUrlProperty().addListener(imageUrlListener);


        // 获取本地图片路径
        String localImagePath = product.getImageUrl();
        // A blank path shows the default image. The listener stays attached, so a later non-blank
        // path still triggers a load.
        if (localImagePath == null || localImagePath.trim().isEmpty()) {
            productImage.setImage(DEFAULT_IMAGE);
            logger.warn("产品{}的图片路径为空，显示占位图", product.getName());
            return;
        }

        File imageFile = new File(localImagePath);

        if (!imageFile.exists()) {
            // 图片文件不存在，尝试显示占位图 URL
            String placeholderUrl = product.getPlaceholderImageUrl();
            // When the file is missing, a placeholder URL is tried at the current fit width (0
            // means its natural width). If building that Image throws, or there is no placeholder,
            // DEFAULT_IMAGE is shown.
            if (placeholderUrl != null && !placeholderUrl.isEmpty()) {
                // 尝试从占位图 URL 加载占位图
                try {
                    Image placeholderImage = new Image(placeholderUrl, productImage.getFitWidth(), 0, true, true);
                    productImage.setImage(placeholderImage);
                    logger.info("显示占位图: {}", placeholderUrl);
                } catch (Exception e) {
                    // 如果加载占位图也失败，显示默认图
                    productImage.setImage(DEFAULT_IMAGE);
                }
            } else {
                // 没有占位图 URL，显示默认图
                productImage.setImage(DEFAULT_IMAGE);
            }
            logger.info("产品缩略图文件不存在，显示占位图: {}", localImagePath);
            return;
        }

        // 图片文件存在，异步加载完整图片
        loadLocalImageAsync(localImagePath);
    }

    /**
     * 异步加载本地图片（优先使用缓存）
     */
    private void loadLocalImageAsync(String localPath) {
        if (productImage == null) {
            logger.warn("productImage为null，跳过图片加载：{}", localPath);
            return;
        }

        // 1. 转换为 file: 格式 URL
        final String imageUrl = convertToFileUrl(localPath);
        // Null means the file is missing or its URL could not be built.
        if (imageUrl == null) {
            productImage.setImage(DEFAULT_IMAGE);
            return;
        }

        // 2. 尝试从缓存获取图片
        ImageCacheManager cacheManager = getImageCacheManager();
        if (cacheManager != null) {
            // The cache is keyed by the file: URL string, the same key that putFxImage uses below.
            Image cachedImage = cacheManager.getFxImage(imageUrl);
            if (cachedImage != null) {
                productImage.setImage(cachedImage);
                logger.debug("图片缓存命中：{}", imageUrl); // 命中日志
                return;
            }
        }

        // 3. 供 Task 和回调使用的 final 变量
        final String finalImageUrl = imageUrl;
        final String finalLocalPath = localPath;
        // This captures the item at request time, so the success handler can tell whether the cell
        // was reused meanwhile.
        final AiProduct requestedProduct = getItem();

        // 4. 异步加载图片
        Task<Image> loadTask = new Task<Image>() {
            @Override
            protected Image call() throws Exception {
                // Runs on a pool thread. A missing file or a thrown decode error returns
                // DEFAULT_IMAGE, so the success handler always receives an image.
                Image image = DEFAULT_IMAGE; // 初始默认图
                File imageFile = new File(finalLocalPath);

                if (!imageFile.exists() || !imageFile.isFile()) {
                    logger.error("本地图片不存在：{}", finalLocalPath); // 文件不存在日志
                    return image;
                }

                try {
                    // backgroundLoading = false：已在后台线程中，直接同步加载
                    image = new Image(finalImageUrl, productImage.getFitWidth(), 0, true, true, false);
                    ImageCacheManager cm = getImageCacheManager();
                    if (cm != null) {
                        // The image is cached even if the cell has moved on, so other cells
                        // showing the same path get a cache hit.
                        cm.putFxImage(finalImageUrl, image);
                        logger.info("本地图片加载成功并缓存：{}", finalImageUrl); // 加载成功日志
                    }
                } catch (Exception e) {
                    logger.error("加载本地图片失败：{}", finalImageUrl, e); // 加载失败日志
                }
                return image;
            }
        };

        // 5. 成功/失败回调
        loadTask.setOnSucceeded(event -> {
            // The result is applied only if the cell still shows the same product and image path.
            if (!isEmpty() && productImage != null && getItem() == requestedProduct
                    && requestedProduct != null && finalLocalPath.equals(requestedProduct.getImageUrl())) {
                // Task handlers run on the JavaFX thread. Example: if the cell is reused for
                // product B before A's load finishes, getItem() is not A and A's image is
                // discarded.
                productImage.setImage(loadTask.getValue()); // 从 Task 中获取结果
                logger.debug("异步加载图片完成，更新到单元格：{}", finalImageUrl); // 更新日志
            }
        });
        // call catches its own decode errors, so this covers only exceptions outside that try,
        // such as the file checks.
        loadTask.setOnFailed(event -> {
            if (productImage != null) {
                productImage.setImage(DEFAULT_IMAGE); // 失败显示默认图
            }
            logger.error("异步加载图片异常：{}", finalImageUrl, loadTask.getException()); // 异常日志
        });

        // 6. 提交任务到线程池
        IMAGE_EXECUTOR.submit(loadTask);
    }

    /**
     * 将本地路径转换为 file: 格式的 URL
     * 例如: cache/products/xxx.jpg -> file:/D:/Products/JoySpaceAssist/cache/products/xxx.jpg
     *
     * @param localPath 本地图片路径（相对路径或绝对路径）
     * @return file: 格式的 URL，如果文件不存在或转换失败返回 null
     */
    private String convertToFileUrl(String localPath) {
        try {
            File file = new File(localPath);
            // A relative path resolves against the process working directory, and toURI makes the
            // resulting file: URL absolute.
            if (!file.exists()) {
                logger.error("本地文件不存在，无法转换URL：{}", localPath);
                return null;
            }

            // 转换为 file: URL
            java.net.URL fileUrl = file.toURI().toURL();
            // 获取 External form
            String imageUrl = fileUrl.toExternalForm();

            logger.debug("本地路径转换为File URL：{} → {}", localPath, imageUrl);
            return imageUrl;

        } catch (MalformedURLException e) {
            logger.error("本地路径转换URL失败：{}", localPath, e);
            return null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // 兜底清理：将图片设为null
        if (productImage != null) {
            // Drops the image reference when the cell is garbage collected.
            productImage.setImage(null);
            logger.debug("单元格销毁，清空图片资源");
        }
        super.finalize();
    }

    /**
     * 关闭线程池（应在应用程序退出时调用）
     */
    public static void shutdown() {
        logger.info("开始关闭图片加载线程池");
        // Running loads get up to one second to finish and are then interrupted; cache statistics
        // are printed in every case.
        IMAGE_EXECUTOR.shutdown();
        try {
            if (!IMAGE_EXECUTOR.awaitTermination(1, TimeUnit.SECONDS)) {
                IMAGE_EXECUTOR.shutdownNow();
                logger.warn("线程池强制关闭");
            } else {
                logger.info("线程池正常关闭");
            }
        } catch (InterruptedException e) {
            IMAGE_EXECUTOR.shutdownNow();
            logger.error("线程池关闭被中断", e);
        }
        // 打印缓存统计信息
        ImageCacheManager cacheManager = getImageCacheManager();
        if (cacheManager != null) {
            cacheManager.printStats();
        }
    }

    /**
     * Replaces any earlier callback; passing null stops click forwarding.
     */
    public void setOnCellClicked(Consumer<AiProduct> onCellClicked) {
        this.onCellClicked = onCellClicked;
        logger.debug("单元格点击回调已设置");
    }
}

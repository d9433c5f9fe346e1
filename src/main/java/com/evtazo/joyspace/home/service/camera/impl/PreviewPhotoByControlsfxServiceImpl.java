/*
 * Supplies the photo-preview screen with lists of AI, card and template products, each identified
 * by a numeric id and backed by an image directory under the working directory. Each loader first
 * lists its local directory through getAiProductListByFileDir. It then asks loadProduct for the
 * server's product list, which builds AiProduct entries and queues missing thumbnails for
 * background download in batches of four, updating each entry on the JavaFX thread when its file
 * arrives. The card and template loaders skip the server in offline mode. selectAiProductByGroupId
 * filters by a server-supplied id set cached for 60 seconds, downloadTemplateImage maps a template
 * URL to a local file, and findProductMessage reads and decrypts a per-product file.
 */
package com.evtazo.joyspace.home.service.camera.impl;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.evtazo.joyspace.home.config.ThreadPoolManager;
import com.evtazo.joyspace.home.listener.DownloadListener;
import com.evtazo.joyspace.home.model.AiProduct;
import com.evtazo.joyspace.home.model.Constant;
import com.evtazo.joyspace.home.model.Product;
import com.evtazo.joyspace.home.service.AesEncryptService;
import com.evtazo.joyspace.home.service.CommonUrlDownloaderService;
import com.evtazo.joyspace.home.service.SettingService;
import com.evtazo.joyspace.home.service.camera.CameraCommonService;
import com.evtazo.joyspace.home.service.camera.PreviewPhotoByControlsfxService;
import com.evtazo.joyspace.home.service.camera.base.impl.JoySpaceJavafxBaseServiceImpl;
import com.evtazo.joyspace.home.util.OkHttpUtil;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 预览照片相关service
 *
 */
@Service
public class PreviewPhotoByControlsfxServiceImpl extends JoySpaceJavafxBaseServiceImpl implements PreviewPhotoByControlsfxService {


    private final Logger logger = LoggerFactory.getLogger(PreviewPhotoByControlsfxServiceImpl.class);
    /**
     * ai文件夹下面的文件名为ai正片的模板id
     */
    private final String AiBlindDirPath = "/Templates/selfie/aiBlind";
    /**
     * Each directory path is appended to settingService.getWorkingDir(); the templatePhoto folder
     * holds server-synced thumbnails, while the selfieLocal folders are read in offline mode and
     * by findProductMessage.
     */
    private final String TemplateDirPath = "/Templates/selfie/templatePhoto";
    private final String CardPhotoDirPath = "/Templates/selfie/cardPhoto";
    private final String TemplateLocalDirPath = "/Templates/selfieLocal/templatePhoto";
    private final String ProductMessageDirPath = "/Templates/selfieLocal/productMessage";

    /**
     * Static, so it is shared by every instance; it holds at most 10 decrypted product messages
     * keyed by product id and has no time-based expiry.
     */
    private static final Cache<Long, String> LOCAL_PRODUCT_MESSAGE_CACHE = Caffeine.newBuilder()
            .maximumSize(10)
            .build();

    @Resource
    SettingService settingService;
    @Resource
    CameraCommonService cameraCommonService;

    /**
     * 使用线程池管理器来管理线程
     */
    @Resource
    ThreadPoolManager threadPoolManager;

    @Resource
    CommonUrlDownloaderService commonUrlDownloaderService;

    @Resource
    AesEncryptService aesEncryptService;

    /**
     * Maps an AI product group id to the set of AI product ids the server lists for that group;
     * entries expire 60 seconds after being written, so group membership is re-fetched at most
     * once a minute per group.
     */
    private final Cache<Integer, Set<Integer>> aiGroupCache = Caffeine.newBuilder()
            .expireAfterWrite(60, TimeUnit.SECONDS)
            .build();

    @Override
    public void init() {
        try {
            // A failure to load the FXML is only logged, so the service still starts without its
            // view.
            super.initJavafFxXml("/fxml/camera/previewPhotoByControlsfx.fxml");
        } catch (Exception ex) {
            logger.error("Init previewPhotoByControlsfx have a error:", ex);
        }
    }


    @Override
    public List<AiProduct> loadAiPorductMessage(boolean isFirstLoad) throws SocketTimeoutException {
        //先查询本地ai模板文件列表

        List<AiProduct> productPathTmpList = getAiProductListByFileDir(AiBlindDirPath);
        // The local list lets loadProduct skip downloading thumbnails already on disk; the group
        // id is fixed at 27 here, and there is no offline check, so a failed server call reaches
        // the caller as SocketTimeoutException.
        return this.loadProduct(productPathTmpList, 27, AiBlindDirPath);
    }

    @Override
    public List<AiProduct> loadCardPorductMessage(boolean isFirstLoad) throws SocketTimeoutException {
        try {
            // The local list may be null when the directory is absent or a file name is not
            // numeric; in offline mode that null is returned unchanged.
            List<AiProduct> productPathTmpList = getAiProductListByFileDir(CardPhotoDirPath);
            //如果是离线模式，直接返回本地已经下载好的卡证产品，不再请求网络
            if (settingService.getOfflineMode()) {
                logger.info("离线模式直接返回当前本地所有的产品");
                return productPathTmpList;
            }
            // Card products are requested with group id 0; any exception, including the
            // SocketTimeoutException from loadProduct, is turned into an empty list below.
            return this.loadProduct(productPathTmpList, 0, CardPhotoDirPath);
        } catch (Exception e) {
            logger.error("Load cardPhoto have a error:", e);
            return new ArrayList<>();
        }
    }

    @Override
    public List<AiProduct> loadTemplatePorductMessage(boolean isFirstLoad, int productGroupId) throws SocketTimeoutException {
        try {
            //如果是离线模式，直接查询当前所有本地下载好的照片，不再请求网络
            if (settingService.getOfflineMode()) {
                // Offline mode reads the selfieLocal folder rather than the server-synced
                // templatePhoto folder, and those entries already carry their absolute file path
                // as imageUrl.
                List<AiProduct> productPathTmpList = getAiProductListByFileDir(TemplateLocalDirPath);
                logger.info("离线模式直接返回当前本地所有的产品");
                return productPathTmpList;
            }

            List<AiProduct> productPathTmpList = getAiProductListByFileDir(TemplateDirPath);

            return this.loadProduct(productPathTmpList, productGroupId, TemplateDirPath);
        } catch (Exception e) {
            logger.error("Load cardPhoto have a error:", e);
            return new ArrayList<>();
        }
    }

    /**
     * 按当前ai产品逻辑分组筛选ai产品
     *
     */
    @Override
    public List<AiProduct> selectAiProductByGroupId(List<AiProduct> aiProducts) {
        // Offline mode returns the input untouched, so no filtering happens without the server.
        if (settingService.getOfflineMode()) {
            logger.info("[离线模式] 跳过预览照片服务网络请求");
            return aiProducts;
        }
        int groupId = Constant.currentAiProductGroupId;
        // An empty set counts as a miss for ObjectUtil.isEmpty, so a group whose server list was
        // empty is fetched again on every call instead of being served from the cache.
        Set<Integer> aiGroup = aiGroupCache.getIfPresent(groupId);
        if (ObjectUtil.isEmpty(aiGroup)) {
            String aiGroupStr = OkHttpUtil.doGet(settingService.getServerUrl() + "/homeApi/v2/ai/productLogicalClassificationAiItemIdList" + "/" + Constant.currentAiProductGroupId, new HashMap<>());
            JSONObject jsonObject = JSON.parseObject(aiGroupStr);
            // A missing or unparsable response gives null here and an empty set below, so every
            // product is filtered out; only a non-null result list is cached.
            List<Integer> resultList = jsonObject != null ? jsonObject.getList("result", Integer.class) : null;
            if (resultList != null) {
                aiGroup = new HashSet<>(resultList);
                aiGroupCache.put(groupId, aiGroup);
            } else {
                aiGroup = Collections.emptySet();
            }
        }
        // The lambda needs an effectively final copy, because aiGroup is reassigned above.
        Set<Integer> finalAiGroup = aiGroup;
        return aiProducts.stream().filter(aiProduct -> {
            if(finalAiGroup != null){
                // The long id is narrowed to int before the lookup, since the cached set holds
                // Integer values.
                return finalAiGroup.contains(aiProduct.getId().intValue());
            }
            return false;
        }).collect(Collectors.toList());
    }

    /**
     * 从服务器加载产品列表，本地没有的缩略图分批异步下载
     *
     */
    public List<AiProduct> loadProduct(List<AiProduct> productPathPairList, int productGroupId, String dirPath) throws SocketTimeoutException {
        // Builds one AiProduct per server item that has a thumbnail URL and returns them without
        // waiting for downloads. Products missing from productPathPairList (all of them when it is
        // null) get downloading=true and a background thumbnail download; any failure outside the
        // download loop is rethrown as SocketTimeoutException.
        try {
            Map<String, Object> objectMap = new HashMap<>();
            List<AiProduct> aiProducts = new ArrayList<>();
            objectMap.put("printStationId", settingService.getPrintStationId());
            String resultData = OkHttpUtil.doGet(settingService.getServerUrl() + "/homeApi/v2/product" + "/" + productGroupId, objectMap);

            JSONObject resultJsonObject = JSON.parseObject(resultData);

            // A missing state field makes getInteger return null, and unboxing it throws, so the
            // outer catch turns that into SocketTimeoutException; any non-zero state returns an
            // empty list.
            if (resultJsonObject != null && resultJsonObject.getInteger("state") == 0) {

                try {
                    JSONArray resultJsonArr = resultJsonObject.getJSONArray("result");

                    // 收集所有待下载的产品
                    List<DownloadTask> pendingDownloads = new ArrayList<>();

                    // 优先处理所有产品信息的构建
                    resultJsonArr.forEach(item -> {
                        JSONObject jsonObject = (JSONObject) item;
                        String thumbnailImageUrl = jsonObject.getString("thumbnailImageUrl");

                        // 提前返回，避免深层嵌套
                        if (StrUtil.isBlank(thumbnailImageUrl)) {
                            // Items without a thumbnail URL are left out of the returned list
                            // entirely.
                            return;
                        }

                        int productId = jsonObject.getInteger("id");
                        // The server price is divided by 100, e.g. 1990 becomes 19.9.
                        double price = jsonObject.getDoubleValue("price") / 100.0; // 合并转换运算
                        String name = jsonObject.getString("name");

                        // 按缩略图后缀生成本地文件名
                        String productImageType = thumbnailImageUrl.substring(thumbnailImageUrl.lastIndexOf("."));
                        String productImage = productId + productImageType;

                        // 创建AI产品对象
                        AiProduct aiProduct = new AiProduct();
                        aiProduct.setId((long) productId);
                        aiProduct.setName(name);
                        aiProduct.setPrice(price);

                        String finalLocalPath;
                        // The displayed path is chosen from the global Constant.isAiBlind and
                        // Constant.isCard flags, checked in that order, while the download target
                        // below uses the dirPath argument.
                        if (Constant.isAiBlind) {
                            finalLocalPath = settingService.getWorkingDir() + AiBlindDirPath + "/" + productImage;
                        } else if (Constant.isCard) {
                            finalLocalPath = settingService.getWorkingDir() + CardPhotoDirPath + "/" + productImage;
                        } else {
                            finalLocalPath = settingService.getWorkingDir() + TemplateDirPath + "/" + productImage;
                        }
                        aiProduct.setImageUrl(finalLocalPath);

                        // 检查文件是否存在
                        File imageFile = new File(finalLocalPath);
                        // Until the thumbnail exists on disk, the bundled loading GIF is offered
                        // as a placeholder alongside the final path.
                        if (!imageFile.exists()) {
                            String placeholderPath = getClass().getResource("/images/gif/loading.gif").toExternalForm();
                            aiProduct.setPlaceholderImageUrl(placeholderPath);
                            logger.info("产品缩略图不存在，设置占位图: productId={}, path={}", productId, finalLocalPath);
                        }

                        aiProducts.add(aiProduct);

                        // 判断是否需要下载
                        boolean isDownload = !ObjectUtil.isNull(productPathPairList) && productPathPairList.stream()
                                .anyMatch(aiProductItem -> aiProductItem.getId().longValue() == productId);

                        if (!isDownload) {
                            aiProduct.setDownloading(true);
                            // 添加到待下载列表
                            pendingDownloads.add(new DownloadTask(
                                    aiProduct.getId().longValue(),
                                    thumbnailImageUrl,
                                    settingService.getWorkingDir() + dirPath + "/" + productImage,
                                    aiProduct
                            ));
                        }
                    });


                    // Pending tasks are split into views of four, e.g. 10 tasks give batches
                    // [0,4), [4,8) and [8,10), each submitted as one network task that downloads
                    // its items one after another.
                    int BATCH_SIZE = 4;
                    for (int i = 0; i < pendingDownloads.size(); i += BATCH_SIZE) {
                        List<DownloadTask> batch = pendingDownloads.subList(
                                i,
                                Math.min(i + BATCH_SIZE, pendingDownloads.size())
                        );

                        threadPoolManager.submitNetworkTask(() -> {
                            for (DownloadTask task : batch) {
                                try {
                                    Product product = new Product();
                                    product.setId(task.productId);
                                    // getCoverPic is called before each thumbnail download, and
                                    // its result is not used here.
                                    cameraCommonService.getCoverPic(product);
                                    // 使用CommonUrlDownloaderService下载缩略图
                                    commonUrlDownloaderService.downloadWithRetry(task.thumbnailUrl, task.savePath, new DownloadListener() {
                                        @Override
                                        public void onProgress(long totalSize, long downloadedSize) {
                                        }

                                        //使用JavaFX线程更新UI
                                        @Override
                                        public void onSuccess(File file) {
                                            logger.info("download product thumbnailImage success:{}", task.thumbnailUrl);
                                            String localPath = file.getAbsolutePath();
                                            // AiProduct fields are changed only on the JavaFX
                                            // application thread, because the download callbacks
                                            // run on a worker thread.
                                            Platform.runLater(() -> {
                                                // Cleared first: where the saved path is spelled as the
                                                // placeholder path was, setting it alone fires no change.
                                                task.aiProduct.setImageUrl(null);
                                                task.aiProduct.setImageUrl(localPath);
                                                task.aiProduct.setDownloading(false);
                                                logger.info("UI 已更新产品缩略图: productId={}", task.productId);
                                            });
                                        }

                                        @Override
                                        public void onFailure(Throwable e, int retryCount, int maxRetryCount) {
                                            logger.error("download product thumbnailImage error:{}", task.thumbnailUrl);
                                            // On a final failure the entry keeps its placeholder
                                            // and only the downloading flag is cleared.
                                            Platform.runLater(() -> task.aiProduct.setDownloading(false));
                                        }

                                        @Override
                                        public void onRetry(int retryCount, int maxRetryCount, int connectTimeout, int readTimeout) {
                                            logger.info("download product thumbnailImage error , this is retry:{}", task.thumbnailUrl);
                                        }

                                        @Override
                                        public void onNetworkEvaluation(String conclusion) {
                                            logger.info("Poor network environment for download:{}", task.thumbnailUrl);
                                        }
                                    });
                                } catch (Exception e) {
                                    // An exception thrown while starting a download is caught per
                                    // task, so the rest of the batch still runs.
                                    logger.error("下载缩略图失败: productId={}", task.productId, e);
                                    Platform.runLater(() -> task.aiProduct.setDownloading(false));
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    logger.error("download image is err:", e);
                }
            }

            // The list is returned while downloads may still be running; entries change later
            // through Platform.runLater.
            return aiProducts;
        } catch (Exception e) {
            logger.error("load product is err:{}", e.getMessage());
            // The original cause is only logged by message; callers see a bare
            // SocketTimeoutException for any failure.
            throw new SocketTimeoutException();
        }
    }

    @Override
    public void downloadTemplateImage(String imageUrl, DownloadListener downloadListener) {
        try {
            //先计算出该url对应的本地文件路径

            String httpsServerUrl = settingService.getServerUrl().replace("http:", "https:");
            String imagePath = settingService.getWorkingDir() + imageUrl.replace(httpsServerUrl + "/assets/template", "/Templates");

            File file = new File(imagePath);
            //不在离线模式才进行网络请求下载对应的模板图片
            if (!file.exists() && !settingService.getOfflineMode()) {
                commonUrlDownloaderService.downloadWithRetry(imageUrl, imagePath, downloadListener);
            } else if (settingService.getOfflineMode()) {
                //如果在离线模式，模板图片直接取本地产品图片的路径
                File localImageFile = new File(Constant.session.getLocalProductPathStr());
                //模板文件不存在时，从本地产品图片复制
                if (localImageFile.exists() && !file.exists()) {
                    File parentDir = file.getParentFile();
                    if (parentDir != null && !parentDir.exists()) {
                        parentDir.mkdirs();
                    }
                    Files.copy(Paths.get(localImageFile.toURI()), Paths.get(file.toURI()), StandardCopyOption.REPLACE_EXISTING);
                }
                downloadListener.onSuccess(file);
            } else {//文件已经存在直接走成功回调
                downloadListener.onSuccess(file);
            }
        } catch (Exception e) {
            logger.error("download template image is err:{}", e.getMessage());
            // Every exception, including a failed copy, is reported through onFailure with retry
            // counts of zero.
            downloadListener.onFailure(new Throwable("download template image is err"), 0, 0);
        }
    }

    /**
     * Returns one AiProduct per regular file, with the id parsed from the name before the first
     * dot, e.g. "123.png" gives 123. It returns null when the path is not a directory or when any
     * name is not numeric, since the parse exception discards the whole list.
     */
    private List<AiProduct> getAiProductListByFileDir(String fileDirPath) {
        try {
            File fileDir = new File(settingService.getWorkingDir() + fileDirPath);
            if (!fileDir.isDirectory()) {
                return null;
            }
            File[] fileList = fileDir.listFiles();
            List<AiProduct> productList = null;
            if (fileList != null) {
                productList = new ArrayList<>(fileList.length);
                for (File file : fileList) {
                    if (file.isDirectory()) {
                        continue;
                    }
                    String fileName = file.getName();
                    Long productId = Long.parseLong(fileName.split("\\.")[0]);
                    AiProduct aiProduct = new AiProduct();
                    aiProduct.setId(productId);
                    if (settingService.getOfflineMode()) {
                        // Only offline mode fills imageUrl, because the offline loaders return
                        // this list directly as display data.
                        aiProduct.setImageUrl(file.getAbsolutePath());
                    }
                    productList.add(aiProduct);
                }
            }
            return productList;
        } catch (Exception e) {
            logger.error("getProductListByFileDir have a error:{}", e.getLocalizedMessage());
            return null;
        }
    }

    @Override
    public String findProductMessage(long productId) {
        try {
            // A hit skips the directory scan and the decryption entirely.
            String cachedContent = LOCAL_PRODUCT_MESSAGE_CACHE.getIfPresent(productId);
            if (cachedContent != null) {
                return cachedContent;
            }
            Path dir = Paths.get(settingService.getWorkingDir() + ProductMessageDirPath);
            if (!Files.exists(dir) || !Files.isDirectory(dir)) {
                logger.error("not find file :{}", productId);
                // A missing directory yields an empty string, whereas a missing file or an
                // IOException yields null, so callers must handle both.
                return "";
            }

            Optional<Path> matchedFile;
            try (Stream<Path> files = Files.list(dir)) {
                matchedFile = files
                        .filter(Files::isRegularFile)
                        .filter(path -> {
                            String fileName = path.getFileName().toString();
                            // 匹配完整文件名
                            return fileName.equals(String.valueOf(productId));
                        })
                        .findFirst();
            }

            if (matchedFile.isPresent()) {
                byte[] content = Files.readAllBytes(matchedFile.get());
                String s = aesEncryptService.decrypt(content);
                logger.info("找到产品文件:{}，内容长度:{}", matchedFile.get(), s.length());
                // Only successfully decrypted content is cached; exceptions other than IOException
                // are not caught in this method.
                LOCAL_PRODUCT_MESSAGE_CACHE.put(productId, s);
                return s;
            }
            logger.warn("未找到productId={}对应文件", productId);
            return null;
        } catch (IOException e) {
            logger.error("findProductMessage have a error:{}", e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * 图片下载任务类
     */
    private static class DownloadTask {
        /**
         * Holds what one background download needs: the id passed to getCoverPic, the source URL,
         * the target path built from the loader's dirPath, and the AiProduct entry that is updated
         * once the file arrives.
         */
        final long productId;
        final String thumbnailUrl;
        final String savePath;
        final AiProduct aiProduct;

        DownloadTask(long productId, String thumbnailUrl, String savePath, AiProduct aiProduct) {
            this.productId = productId;
            this.thumbnailUrl = thumbnailUrl;
            this.savePath = savePath;
            this.aiProduct = aiProduct;
        }
    }

}

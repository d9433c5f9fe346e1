/*
 * Builds and drives the product selection page: init loads the FXML scene, loadGreetingCardProduct
 * fills a pane with one page of product thumbnails, and a click on a thumbnail fetches the product
 * detail and hands off to the photo-taking service. On a first load, the local thumbnail folder
 * for the current mode is listed. loadProduct then fetches that group's products and prices from
 * the server and queues downloads of thumbnails not yet on disk. Only products with both a local
 * image and a server price are kept. The kept list and the price map live in fields and are reused
 * by later non-first loads for paging, while layout sizes are derived from the primary screen,
 * with a portrait screen switching to four products per page in two columns.
 */
package com.evtazo.joyspace.home.service.camera.impl;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.evtazo.joyspace.home.HomeSpringApplication;
import com.evtazo.joyspace.home.config.ThreadPoolManager;
import com.evtazo.joyspace.home.listener.DownloadListener;
import com.evtazo.joyspace.home.model.Constant;
import com.evtazo.joyspace.home.model.JoySpaceProductPathPair;
import com.evtazo.joyspace.home.model.Product;
import com.evtazo.joyspace.home.model.Template;
import com.evtazo.joyspace.home.scheme.CustomFontManager;
import com.evtazo.joyspace.home.service.OssPresignedUrlDownloaderService;
import com.evtazo.joyspace.home.service.SettingService;
import com.evtazo.joyspace.home.service.camera.CameraCommonService;
import com.evtazo.joyspace.home.service.camera.ProductMainService;
import com.evtazo.joyspace.home.service.camera.TakePhotoService;
import com.evtazo.joyspace.home.util.I18nMessageUtils;
import com.evtazo.joyspace.home.util.OkHttpUtil;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.stream.Collectors;

import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.stage.Screen;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Service;

/**
 * 产品选择页
 */
@Service
public class ProductMainServiceImpl implements ProductMainService {

    private static final Logger log = LoggerFactory.getLogger(ProductMainServiceImpl.class);

    /**
     * Thumbnail folders below the working directory, one per mode; each file is named by its
     * product id, e.g. 123.png, which getProductListByFileDir parses back.
     */
    private final String TemplateDirPath = "/Templates/selfie/templatePhoto";
    private final String CardPhotoDirPath = "/Templates/selfie/cardPhoto";
    private final String AiBlindDirPath = "/Templates/selfie/aiBlind";
    /**
     * Defaults only; initTemplateSize and each rendered image overwrite both before they are used
     * for layout.
     */
    private Double tempImageWidth = 281.0;
    private Double tempImageHeight = 419.0;

    /**
     * 每页显示产品数量
     */
    private Integer pageProductNum = 3;

    @Autowired
    private SettingService settingService;

    @Autowired
    private TakePhotoService takePhotoService;

    /**
     * Downloads thumbnails with retry inside the background tasks queued by loadProduct.
     */
    @Autowired
    private OssPresignedUrlDownloaderService ossPresignedUrlDownloaderService;

    /**
     * 产品路径列表
     */
    private List<JoySpaceProductPathPair<Long, String>> productPathList = null;

    /**
     * 产品价格
     */
    private Map<Integer, JSONObject> productPriceMap = null;

    @Autowired
    private CameraCommonService cameraCommonService;

    /**
     * 线程池
     */
    @Resource
    private ThreadPoolManager threadPoolManager;


    /**
     * Loads the page's FXML with Spring beans as controllers, so the controllers get their
     * dependencies injected, and installs the scene on the shared primary stage at the configured
     * size, maximized; any failure is only logged.
     */
    @Override
    public void init() {
        try {
            ConfigurableApplicationContext context = HomeSpringApplication.getContext();
            Parent root = null;
            URL resource = this.getClass().getResource("/fxml/camera/productMain.fxml");
            if (resource != null) {
                FXMLLoader fxmlLoader = new FXMLLoader(resource);
                fxmlLoader.setControllerFactory(context::getBean);
                root = fxmlLoader.load();
            }
            double width = Constant.width;
            double height = Constant.height;
            Scene scene = null;
            if (root != null) {
                scene = new Scene(root, width, height);
            }
            //窗口最大显示
            Constant.primaryStage.setMaximized(true);
            Constant.primaryStage.setScene(scene);
        } catch (Exception e) {
            log.error("ProductMain init have a error:{}", e.getLocalizedMessage());
        }
    }

    /**
     * Renders page Constant.currentProductPageNum of products into the pane; isFirstLoad rebuilds
     * the product list from disk and server first, otherwise the list from an earlier call is
     * reused. The isCard argument is not read; the mode comes from Constant.isAiBlind and
     * Constant.isCard.
     */
    @Override
    public void loadGreetingCardProduct(Pane pane, Boolean isCard, Boolean isFirstLoad, Timer timer) {
        try {
            // 离线模式：跳过网络请求
            if (settingService.getOfflineMode()) {
                log.info("[离线模式] 跳过产品信息加载");
                return;
            }

            CustomFontManager fontManager = CustomFontManager.getInstance();
            if (isFirstLoad) {
                // AI mode keeps a product only if it has a local image, a price entry from group
                // 27, and appears in the server's item id list for
                // Constant.currentAiProductGroupId.
                if (Constant.isAiBlind) {
                    List<JoySpaceProductPathPair<Long, String>> productPathTmpList = getProductListByFileDir(AiBlindDirPath);
                    loadProduct(productPathTmpList, 27, AiBlindDirPath);
                    // 判断productId是否在map中
                    List<JoySpaceProductPathPair<Long, String>> productPathTmpGroupList = productPathTmpList.stream().filter(item -> {
                        return productPriceMap.containsKey(item.getFirst().intValue());
                    }).collect(Collectors.toList());

                    // The result array holds product ids; the containsKey and contains checks
                    // compare by int, so the Long ids are narrowed first.
                    String aiGroup = OkHttpUtil.doGet(settingService.getServerUrl() + "/homeApi/v2/ai/productLogicalClassificationAiItemIdList/" + Constant.currentAiProductGroupId, new HashMap<>());
                    JSONObject jsonObject = JSON.parseObject(aiGroup);
                    JSONArray jsonArray = jsonObject.getJSONArray("result");
                    productPathList = productPathTmpGroupList.stream().filter(item -> {
                        return jsonArray.contains(item.getFirst().intValue());
                    }).collect(Collectors.toList());
                } else {
                    // Template mode reads group 2 and card mode group 0; both keep only local
                    // images that have a price entry.
                    if (!Constant.isCard) {
                        List<JoySpaceProductPathPair<Long, String>>
                                productPathTmpList = getProductListByFileDir(TemplateDirPath);
                        loadProduct(productPathTmpList, 2, TemplateDirPath);
                        productPathList = productPathTmpList.stream().filter(item -> {
                            return productPriceMap.containsKey(item.getFirst().intValue());
                        }).collect(Collectors.toList());
                    } else {
                        List<JoySpaceProductPathPair<Long, String>> productPathTmpList = getProductListByFileDir(CardPhotoDirPath);
                        loadProduct(productPathTmpList, 0, CardPhotoDirPath);
                        productPathList = productPathTmpList.stream().filter(item -> {
                            return productPriceMap.containsKey(item.getFirst().intValue());
                        }).collect(Collectors.toList());

                    }
                }
            }

            // With no product left the method returns before clearing, so the pane keeps whatever
            // it showed.
            if (productPathList.isEmpty()) {
                return;
            }

            pane.getChildren().clear();

            // Resets sizes from the screen before paging and layout, so values left by the
            // previous call's last image do not leak into this one.
            initTemplateSize();

            Integer currentProductPageNum = Constant.currentProductPageNum;
            //设置当前页号，避免超出页数
            if (productPathList.size() % pageProductNum == 0) {
                if (currentProductPageNum > (productPathList.size() / pageProductNum)) {
                    currentProductPageNum = productPathList.size() / pageProductNum;
                    Constant.currentProductPageNum = currentProductPageNum;
                }
            } else {
                if (currentProductPageNum > (productPathList.size() / pageProductNum) + 1) {
                    currentProductPageNum = (productPathList.size() / pageProductNum) + 1;
                    Constant.currentProductPageNum = currentProductPageNum;
                }
            }

            Screen screen = Screen.getPrimary();
            double screenWidth = screen.getVisualBounds().getWidth();
            double screenHeight = screen.getVisualBounds().getHeight();
            // On a portrait screen four products go on each page and the width becomes 35% of
            // screen width; pageProductNum stays 4 for later calls since nothing here sets it
            // back.
            if (screenWidth < screenHeight) {
                pageProductNum = 4;
                tempImageWidth = 0.35 * screenWidth;
            }

            double x = 0, y = 0;
            // Landscape centres the row vertically and lifts it by 10% of the screen height: with
            // 1000 px and a 600 px image, y = (1000 - 600) / 2 - 100 = 100; portrait starts at the
            // top.
            if (screenWidth > screenHeight) {
                y = (screenHeight - tempImageHeight) / 2 - 0.1 * screenHeight;
            } else {
                y = (screenHeight - tempImageHeight) / 2;
            }
            if (screenWidth < screenHeight) {
                y = 0;
            }
            // Walks the indexes of the current page, e.g. page 2 at 3 per page covers indexes 3 to
            // 5.
            for (int i = (currentProductPageNum - 1) * pageProductNum;
                 i < currentProductPageNum * pageProductNum; i++) {
                try {
                    // A short last page ends the whole method here, since every later index is
                    // also past the end.
                    if (i > (productPathList.size() - 1)) {
                        return;
                    }
                    String productUrl = productPathList.get(i).getSecond();
                    Long productId = productPathList.get(i).getFirst();
                    //缩略图
                    ImageView imageView = new ImageView();
                    // The stream is closed once the image has been decoded from it.
                    try (FileInputStream fileInputStream = new FileInputStream(productUrl)) {
                        Image image = new Image(fileInputStream);
                        imageView.setImage(image);
                    }
                    imageView.setFitWidth(tempImageWidth);
                    // Height follows the image's aspect ratio at the fixed width, e.g. width 400
                    // and an 800 by 1200 image give 600; this height also places the labels below
                    // and the next portrait row.
                    tempImageHeight = (tempImageWidth / imageView.getImage().getWidth()) *
                            imageView.getImage().getHeight();
                    imageView.setFitHeight(tempImageHeight);


                    //缩略图展示在主页面按钮上
                    Button button = new Button();
                    // The button id is the file name up to the first dot, i.e. the product id.
                    button.setId(new File(productUrl).getName().split("\\.")[0]);
                    button.setGraphic(imageView);
                    button.setMinWidth(Double.NEGATIVE_INFINITY);
                    button.setMinHeight(Double.NEGATIVE_INFINITY);
                    button.setPrefWidth(tempImageWidth + 10.0d);
                    button.setPrefHeight(tempImageHeight + 10.0d);
                    button.setLayoutX(x);
                    button.setLayoutY(y);
                    button.setBackground(Background.EMPTY);
                    button.setStyle("-fx-background-color: #00000000;");
                    // The price map entry exists because the list was filtered on it; the name and
                    // price labels sit 10 and 60 px under the image.
                    String name = productPriceMap.get(productId.intValue()).getString("name");
                    Label label1 = new Label(name);
                    label1.setFont(fontManager.getCustomFont("BOLD", 50));
                    label1.setLayoutX(x);
                    label1.setLayoutY(y + tempImageHeight + 10);
                    label1.setPrefWidth(tempImageWidth + 10);
                    label1.setAlignment(Pos.CENTER);
                    label1.setTextFill(Color.WHITE);
                    label1.setCache(true);


                    // Price is already divided by 100 in loadProduct and is formatted through the
                    // localized per-sheet message.
                    double money = Double.parseDouble(productPriceMap.get(productId.intValue()).getString("price"));
                    Label label = new Label(I18nMessageUtils.getMessage("product.price.per.sheet", money));
                    label.setFont(fontManager.getCustomFont("BOLD", 50));
                    label.setLayoutX(x);
                    label.setLayoutY(y + tempImageHeight + 60);
                    label.setPrefWidth(tempImageWidth + 10);
                    label.setAlignment(Pos.CENTER);
                    label.setTextFill(Color.WHITE);
                    label.setCache(true);
                    button.addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
                        @Override
                        public void handle(MouseEvent event) {
                            try {
                                // Clicking a product other than Constant.currentProductUrl selects
                                // it with a blue border and loads it; clicking the one equal to it
                                // clears the border and the stored URL.
                                if (!Objects.equals(Constant.currentProductUrl, productUrl)) {
                                    BorderStroke borderStroke = new BorderStroke(Paint.valueOf("#87CEEB"),
                                            BorderStrokeStyle.SOLID, new CornerRadii(0), new BorderWidths(5));
                                    button.setBorder(new Border(borderStroke));
                                    if (Constant.isAiBlind) {
                                        Constant.session.setAiBlindSelectDir(productUrl);
                                    }
                                    //查询产品信息
                                    String templateUrl = settingService.getServerUrl() + "/homeApi/v2/product/detailInMM/" + (Constant.isAiBlind ? 1 : productId);
                                    String returnData = OkHttpUtil.doGet(templateUrl, new HashMap<>());
                                    // The first scene's id becomes the session template, and its
                                    // size is stored in Constant.selfieTemplate as a side effect
                                    // of the parse.
                                    int templateId = getTemplateIdFormProductInformationStr(returnData);
                                    Constant.session.setCurrentTemplateId(templateId);
                                    // 进入拍摄页面前，预加载模板到内存
                                    takePhotoService.preloadTemplateImage(templateId);
                                    Constant.session.setProductInformationStr(returnData);
                                    Constant.product = new Product();
                                    Constant.product.setId(productId);
                                    Constant.product.setMoney(money);
                                    // Image list from the first image layer; a detail without one
                                    // leaves the session's previous list in place.
                                    JSONArray jsonArray = getTemplateLayersImageList(returnData);
                                    if (jsonArray != null) {
                                        Constant.session.setUserImageJsonArray(jsonArray);
                                    }
                                    // Cancelling the caller's timer discards its scheduled tasks
                                    // before the shooting page takes over the stage.
                                    timer.cancel();
                                    takePhotoService.init();
                                } else {
                                    button.setBorder(null);
                                    Constant.currentProductUrl = "";
                                }
                            } catch (Exception e) {
                                log.error("Click product image have a error:{}", e.getLocalizedMessage());
                            }
                        }
                    });

                    // The next item moves right by its width plus a 100 px gap.
                    x += tempImageWidth + 100;

                    if (screenWidth < screenHeight) {
                        // In portrait the row wraps after odd indexes: page starts are multiples
                        // of 4, so indexes 1 and 3 of each page end a row, giving two rows of two,
                        // each 1.3 image heights apart.
                        if (((i + 3) % 2) == 0) {
                            x = 0;
                            y += tempImageHeight * 1.3;
                        }
                    }

                    pane.getChildren().addAll(button, label1, label);
                } catch (Exception e) {
                    // A failure on one product is logged and the loop moves on to the next index.
                    log.error("Product image loading have a error:{}", e.getLocalizedMessage());
                }
            }
        } catch (Exception e) {
            log.error("init product main err:{}", e.getMessage());
        }


    }


    /**
     * Fetches a group's products for this print station, rebuilds productPriceMap from them, and
     * queues downloads for thumbnails not in productPathPairList. Downloads run in the background,
     * so new images only appear in a later folder listing, not in the list the caller filters
     * right after this returns.
     */
    public void loadProduct(List<JoySpaceProductPathPair<Long, String>> productPathPairList, int productGroupId, String dirPath) {
        try {
            // 离线模式：跳过网络请求
            if (settingService.getOfflineMode()) {
                log.info("[离线模式] 跳过产品信息加载");
                return;
            }

            Map<String, Object> objectMap = new HashMap<>();
            objectMap.put("printStationId", settingService.getPrintStationId());
            String resultData = OkHttpUtil.doGet(settingService.getServerUrl() + "/homeApi/v2/product/" + productGroupId, objectMap);

            JSONObject resultJsonObject = JSON.parseObject(resultData);

            // Only state 0 is handled; any other state leaves productPriceMap with its earlier
            // contents.
            if (resultJsonObject.getInteger("state") == 0) {
                File file = new File(settingService.getWorkingDir() + dirPath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                try {
                    JSONArray resultJsonArr = resultJsonObject.getJSONArray("result");

                    // The map is replaced, not merged, so entries from an earlier call for another
                    // group are dropped.
                    productPriceMap = new HashMap<>(resultJsonArr.size());

                    resultJsonArr.forEach(item -> {
                        JSONObject jsonObject = (JSONObject) item;
                        String thumbnailImageUrl = jsonObject.get("thumbnailImageUrl").toString();
                        int productId = jsonObject.getInteger("id");
                        double originalPrice = jsonObject.getDoubleValue("originalPrice");
                        // price arrives in hundredths and is divided, e.g. 1500 becomes 15.0;
                        // originalPrice is stored as received.
                        double price = jsonObject.getDoubleValue("price") / 100.0;
                        String name = jsonObject.getString("name");
                        JSONObject priceJson = new JSONObject();
                        priceJson.put("originalPrice", originalPrice);
                        priceJson.put("price", price);
                        priceJson.put("name", name);
                        productPriceMap.put(productId, priceJson);
                        // 下载产品封面图片到产品池
                        String productImageType = thumbnailImageUrl.substring(thumbnailImageUrl.lastIndexOf("."));

                        // The extension comes from the last dot of the URL, e.g. .jpg. isDownload
                        // is true when the product already has a local file, and only products
                        // without one get a task.
                        boolean isDownload = !ObjectUtil.isNull(productPathPairList) &&
                                productPathPairList.stream().anyMatch(joySpaceProductPathPair -> {
                                    return joySpaceProductPathPair.getFirst().intValue() == productId;
                                });
                        if (!isDownload) {
                            // Saves to workingDir + dirPath + "/" + id + extension, the naming
                            // getProductListByFileDir parses back into an id.
                            threadPoolManager.submitNetworkTask(() -> {
                                Product product = new Product();
                                product.setId((long) productId);
                                cameraCommonService.getCoverPic(product);
                                
                                // 下载封面图片，支持自动重试
                                ossPresignedUrlDownloaderService.downloadWithRetry(thumbnailImageUrl, settingService.getWorkingDir() + dirPath + "/" + productId + productImageType, new DownloadListener() {
                                    // The listener only logs; progress is ignored, and a final
                                    // failure leaves no file, so the product stays hidden until a
                                    // later download succeeds.
                                    @Override
                                    public void onProgress(long totalSize, long downloadedSize) {
                                        // 进度回调，可用于更新UI进度条
                                    }
                                    
                                    @Override
                                    public void onSuccess(File file) {
                                        log.info("download product thumbnailImage success:{}", thumbnailImageUrl);
                                    }
                                    
                                    @Override
                                    public void onFailure(Throwable throwable, int retryCount, int maxRetries) {
                                        log.error("download product thumbnailImage error:{}", thumbnailImageUrl);
                                    }
                                    
                                    @Override
                                    public void onRetry(int attempt, int maxRetries, int connectTimeout, int readTimeout) {
                                        log.info("download product thumbnailImage error , this is retry:{}", thumbnailImageUrl);
                                    }

                                    @Override
                                    public void onNetworkEvaluation(String quality) {
                                        log.info("Poor network environment for download:{}", thumbnailImageUrl);
                                    }
                                });
                            });
                        }
                    });
                } catch (Exception e) {
                    // An exception inside forEach ends the remaining items, while entries already
                    // put stay in the price map.
                    log.error("download image is err:{}", e.getMessage());
                }
            }
        } catch (Exception e) {
            log.error("load product product is err:{}", e.getMessage());
        }
    }

    /**
     * Lists files directly in the folder as (id, path) pairs, taking the id from the name before
     * the first dot. Returns null when the folder is missing or on any error, e.g. a file whose
     * name is not a number; an empty folder gives an empty list.
     */
    @Override
    public List<JoySpaceProductPathPair<Long, String>> getProductListByFileDir(String fileDirPath) {
        try {
            File fileDir = new File(settingService.getWorkingDir() + fileDirPath);
            if (!fileDir.isDirectory()) {
                return null;
            }
            File[] fileList = fileDir.listFiles();
            List<JoySpaceProductPathPair<Long, String>> productList = null;
            if (fileList != null) {
                productList = new ArrayList<>(fileList.length);
                for (File file : fileList) {
                    if (!file.isDirectory()) {
                        // 文件名即产品id
                        String fileName = file.getName();
                        Long productId = Long.parseLong(fileName.split("\\.")[0]);
                        productList.add(new JoySpaceProductPathPair<>(productId, file.getPath()));
                    }
                }
            }
            return productList;
        } catch (Exception e) {
            log.error("getProductListByFileDir have a error:{}", e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Sizes derive only from screen height, keeping a 2:3 box: a height of 1000 px gives 600 by
     * 400.
     */
    private void initTemplateSize() {
        Screen screen = Screen.getPrimary();
        double screenHeight = screen.getVisualBounds().getHeight();
        tempImageHeight = 0.6 * screenHeight;
        tempImageWidth = tempImageHeight / 1.5;
    }

    /**
     * Reads result.scenes[0]; a detail without scenes throws, which the click handler logs after
     * the border and AI path are set but before the template or product are stored.
     */
    private Integer getTemplateIdFormProductInformationStr(String productInformationStr) {
        JSONObject jsonObject = JSONObject.parseObject(productInformationStr);
        JSONObject result = jsonObject.getJSONObject("result");
        JSONArray scenes = result.getJSONArray("scenes");
        Template selfieTemplate = new Template();
        selfieTemplate.setWidth(scenes.getJSONObject(0).getDouble("width"));
        selfieTemplate.setHeight(scenes.getJSONObject(0).getDouble("height"));
        Constant.selfieTemplate = selfieTemplate;
        return scenes.getJSONObject(0).getInteger("id");
    }

    private JSONArray getTemplateLayersImageList(String productInformationStr) {
        JSONObject jsonObject = JSONObject.parseObject(productInformationStr);
        JSONObject result = jsonObject.getJSONObject("result");
        JSONArray scenes = result.getJSONArray("scenes");
        JSONArray layers = scenes.getJSONObject(0).getJSONArray("layers");
        JSONArray imageList = null;
        // Stops at the first layer whose type is image; returns null when no layer matches.
        for (int i = 0; i < layers.size(); i++) {
            JSONObject layer = layers.getJSONObject(i);
            if ("image".equals(layer.get("type"))) {
                // 取第一个图片图层的图片列表
                imageList = layer.getJSONArray("images");
                break;
            }
        }
        return imageList;
    }
}

package com.evtazo.joyspace.home.model;

import com.alibaba.fastjson2.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * Process-wide current session, reached through getSession() and reset by clearSession().
 */
public class Session {

    /**
     * Created eagerly at class load. Reads and swaps of this field are not synchronized.
     */
    private static Session session = new Session();

    /**
     * Public as well as exposed by getter/setter; clearSession cancels whatever Timer is stored
     * here.
     */
    public  Timer timer;

    /**
     * Holders of the old instance keep seeing its data, Constant.session among them; only later
     * getSession() calls get the fresh object.
     */
    public static void clearSession(Session oldSession){
        if(oldSession != null&&oldSession.timer!=null){
            oldSession.timer.cancel();
        }
        // The singleton is replaced even when oldSession is null or a different instance. In that
        // case the current singleton's timer is not cancelled.
        session = new Session();
    }
    /**
     * 倒计时
     */
    private Integer countDown = 150;
    /**
     * 产品
     */
    private String product;
    /**
     * 打印类型
     */
    private ProductType productType;
    /**
     * 颜色
     */
    private Color color;
    /**
     * 订单id
     */
    private String orderId;

    /**
     * 是否下载到手机
     */
    private IsDownload isDownload = IsDownload.NO;
    /**
     * 被更换产品页数
     */
    private Integer changeProductIndex = 0;
    /**
     * 被更换户口本 左 右页
     */
    private Integer changeProductCardPosition = 0;
    /**
     * 被更换户口本 第几页
     */
    private Integer changeRegisterPosition = -1;
    /**
     * 是否更换产品页数上的图片
     */
    private Boolean useThisImage = true;
    /**
     * 被更换产品图片id用于与服务器交互
     */
    private String changeProductImageId = "0";
    /**
     * 产品编排列表
     */
    private List<Product> products = new ArrayList<>();
    /**
     * 存储服务器返回值
     */
    private Map<String,String> orderInfo = new HashMap<>();
    /**
     * 提交订单dto
     */
    private OrderInput orderInput;
    /**
     * 存储用户选择的产品说明耗材信息
     */
    private String productInformationStr;
    /**
     * 属于本次订单的用户图片信息
     */
    private JSONArray userImageJsonArray;
    /**
     * 登陆后拍摄的照片
     */
    private Map<String,String> takePhotoMap = new LinkedHashMap<>();
    /**
     * 当前拍照数
     */
    private Integer currentTakePhotoNum = 0;
    /**
     * 当前模板id
     */
    private Integer currentTemplateId = 0;
    /**
     * 当前模板图片URL
     */
    private String currentTemplateImageUrl = "";
    /**
     * 再拍一张修改为true 拍摄后上传服务器方式改变
     */
    private Boolean isRetryTakePhoto = false;
    /**
     * 再拍一张的图片ID
     */
    private Integer retryTakePhotoId = 0;
    /**
     * AI盲盒上传图片地址
     */
    private String aiBlindTmpUrl = "";
    /**
     * AI盲盒返回未加工地址
     */
    private String aiBlindNoChangeUrl = "";
    /**
     * AI盲盒选择目录
     */
    private String aiBlindSelectDir = "";
    /**
     * AI盲盒产品列表
     */
    private List<AiProduct> aiBlindProducts = new ArrayList<>();

    private String localProductPathStr = "";

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public OrderInput getOrderInput() {
        return orderInput;
    }

    public void setOrderInput(OrderInput orderInput) {
        this.orderInput = orderInput;
    }

    /**
     * Recreates the instance when the field is null, so this never returns null.
     */
    public static Session getSession() {
        if (session == null) {
            session = new Session();

        }
        return session;
    }

    public List<AiProduct> getAiBlindProducts() {
        return aiBlindProducts;
    }

    public void setAiBlindProducts(List<AiProduct> aiBlindProducts) {
        this.aiBlindProducts = aiBlindProducts;
    }

    public Timer getTimer() {
        return timer;
    }

    public void setTimer(Timer timer) {
        this.timer = timer;
    }

    /**
     * Live map; Constant.shutdown clears it through this getter.
     */
    public Map<String, String> getOrderInfo() {
        return orderInfo;
    }

    /**
     * Keep this non-null, because Constant.shutdown calls clear() on it.
     */
    public void setOrderInfo(Map<String, String> orderInfo) {
        this.orderInfo = orderInfo;
    }

    public String getChangeProductImageId() {
        return changeProductImageId;
    }

    public void setChangeProductImageId(String changeProductImageId) {
        this.changeProductImageId = changeProductImageId;
    }

    public Integer getChangeProductIndex() {
        return changeProductIndex;
    }

    public void setChangeProductIndex(Integer changeProductIndex) {
        this.changeProductIndex = changeProductIndex;
    }

    public Integer getCountDown() {
        return countDown;
    }

    public void setCountDown(Integer countDown) {
        this.countDown = countDown;
    }

    public IsDownload getIsDownload() {
        return isDownload;
    }

    public void setIsDownload(IsDownload isDownload) {
        this.isDownload = isDownload;
    }

    public ProductType getProductType() {
        return productType;
    }

    public void setProductType(ProductType productType) {
        this.productType = productType;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    /**
     * Returns the live list; callers editing it change the session's products.
     */
    public List<Product> getProducts() {
        return products;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }

    /**
     * Defaults to -1, while the other change positions start at 0.
     */
    public Integer getChangeRegisterPosition() {
        return changeRegisterPosition;
    }

    public void setChangeRegisterPosition(Integer changeRegisterPosition) {
        this.changeRegisterPosition = changeRegisterPosition;
    }

    public Boolean getUseThisImage() {
        return useThisImage;
    }

    public void setUseThisImage(Boolean useThisImage) {
        this.useThisImage = useThisImage;
    }

    public String getProductInformationStr() {
        return productInformationStr;
    }

    public void setProductInformationStr(String productInformationStr) {
        this.productInformationStr = productInformationStr;
    }

    public JSONArray getUserImageJsonArray() {
        return userImageJsonArray;
    }

    public void setUserImageJsonArray(JSONArray userImageJsonArray) {
        this.userImageJsonArray = userImageJsonArray;
    }

    /**
     * LinkedHashMap keeps photos in the order they were put in; this returns the live map.
     */
    public Map<String, String> getTakePhotoMap() {
        return takePhotoMap;
    }

    /**
     * Keep this non-null, because Constant.shutdown calls clear() on it. A plain HashMap here
     * loses insertion order.
     */
    public void setTakePhotoMap(Map<String, String> takePhotoMap) {
        this.takePhotoMap = takePhotoMap;
    }

    public Integer getCurrentTakePhotoNum() {
        return currentTakePhotoNum;
    }

    public void setCurrentTakePhotoNum(Integer currentTakePhotoNum) {
        this.currentTakePhotoNum = currentTakePhotoNum;
    }

    /**
     * Unboxes the Integer, so it throws if the count was set to null; the increment is not atomic.
     */
    public void addCurrentTakePhotoNum() {
        this.currentTakePhotoNum++;
    }

    public Integer getCurrentTemplateId() {
        return currentTemplateId;
    }

    public void setCurrentTemplateId(Integer currentTemplateId) {
        this.currentTemplateId = currentTemplateId;
    }

    /**
     * Reads the isRetryTakePhoto field, whose default is false.
     */
    public Boolean getRetryTakePhoto() {
        return isRetryTakePhoto;
    }

    public void setRetryTakePhoto(Boolean retryTakePhoto) {
        isRetryTakePhoto = retryTakePhoto;
    }

    public Integer getRetryTakePhotoId() {
        return retryTakePhotoId;
    }

    public void setRetryTakePhotoId(Integer retryTakePhotoId) {
        this.retryTakePhotoId = retryTakePhotoId;
    }

    public String getAiBlindTmpUrl() {
        return aiBlindTmpUrl;
    }

    public void setAiBlindTmpUrl(String aiBlindTmpUrl) {
        this.aiBlindTmpUrl = aiBlindTmpUrl;
    }

    public String getAiBlindSelectDir() {
        return aiBlindSelectDir;
    }

    public void setAiBlindSelectDir(String aiBlindSelectDir) {
        this.aiBlindSelectDir = aiBlindSelectDir;
    }

    public String getAiBlindNoChangeUrl() {
        return aiBlindNoChangeUrl;
    }

    public void setAiBlindNoChangeUrl(String aiBlindNoChangeUrl) {
        this.aiBlindNoChangeUrl = aiBlindNoChangeUrl;
    }

    public String getCurrentTemplateImageUrl() {
        return currentTemplateImageUrl;
    }

    public void setCurrentTemplateImageUrl(String currentTemplateImageUrl) {
        this.currentTemplateImageUrl = currentTemplateImageUrl;
    }

    public String getLocalProductPathStr() {
        return localProductPathStr;
    }

    public void setLocalProductPathStr(String localProductPathStr) {
        this.localProductPathStr = localProductPathStr;
    }

}

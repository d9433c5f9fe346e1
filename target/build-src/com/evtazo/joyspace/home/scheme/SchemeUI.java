package com.evtazo.joyspace.home.scheme;

import com.evtazo.joyspace.home.model.Constant;
import com.evtazo.joyspace.home.service.SettingService;
import com.evtazo.joyspace.home.service.impl.SettingServicePreferenceImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Image resource paths for one UI theme. Only two shared instances exist, lekai and yueyin; the
 * setters change that shared instance, so every later caller of getScheme sees the change.
 */
public class SchemeUI {
    private static List<Integer> printStationIds = new ArrayList<>();
    private static SettingService settingService;

    static {
        printStationIds.add(9993);
        printStationIds.add(1010);
        settingService = new SettingServicePreferenceImpl();
    }

    private static SchemeUI leKai;
    private static SchemeUI yueYin;

    private String name;
    private String startPrinterBtn;
    private String startPrinterBtn_click;
    private String reStartPrinterBtn;
    private String reStartPrinterBtn_click;
    private String continuePrinterBtn;
    private String continuePrinterBtn_click;
    private String clickPrinterBtn;
    private String clickPrinterBtn_click;
    private String pickPutBtn;
    private String pickPutBtn_click;
    private String downloadIllustrateImage;

    private Integer isDownloadOnly;

    static {
        // Arguments follow the constructor's parameter order: name, startPrinterBtn and its click
        // image, reStartPrinterBtn, continuePrinterBtn, clickPrinterBtn and pickPutBtn with their
        // click images, downloadIllustrateImage, then isDownloadOnly. The constructor assigns
        // fields in a different order, so match by parameter name, not by line position.
        leKai = new SchemeUI("lekai", "/images/camera/lekai/kaishifuyin.png"
                , "/images/camera/lekai/kaishifuyin_click.png"
                , "/images/camera/lekai/chongpai.png"
                , "/images/camera/lekai/chongpai_click.png"
                , "/images/camera/lekai/jixufuyinxiayiye.png"
                , "/images/camera/lekai/jixufuyinxiayiye_click.png"
                , "/images/camera/lekai/saomiao.png"
                , "/images/camera/lekai/saomiao_click.png"
                , "/images/camera/lekai/qujian.png"
                , "/images/camera/lekai/qujian_click.png"
                , "/images/camera/lekai/download.jpg"
                , 1);

        // Most images come from the base camera folder, but pickPutBtn and its click image are the
        // lekai files, so replacing those files changes both themes. isDownloadOnly is 0 here and
        // 1 for lekai.
        yueYin = new SchemeUI("yueyin", "/images/camera/开始复印.png"
                , "/images/camera/开始复印 点击.png"
                , "/images/camera/重拍.png"
                , "/images/camera/重拍 点击.png"
                , "/images/camera/继续复印下一张.png"
                , "/images/camera/继续复印下一张 点击.png"
                , "/images/camera/复印点我-可点击.png"
                , "/images/camera/复印点我-被点击.png"
                , "/images/camera/lekai/qujian.png"
                , "/images/camera/lekai/qujian_click.png"
                , "/images/camera/download.jpg"
                , 0);
    }

    /**
     * Every value is stored as given, with no null or path checks.
     */
    public SchemeUI(String name, String startPrinterBtn, String startPrinterBtn_click, String reStartPrinterBtn, String reStartPrinterBtn_click, String continuePrinterBtn, String continuePrinterBtn_click, String clickPrinterBtn, String clickPrinterBtn_click, String pickPutBtn, String pickPutBtn_click, String downloadIllustrateImage, Integer isDownloadOnly) {
        this.name = name;
        this.startPrinterBtn = startPrinterBtn;
        this.startPrinterBtn_click = startPrinterBtn_click;
        this.continuePrinterBtn = continuePrinterBtn;
        this.continuePrinterBtn_click = continuePrinterBtn_click;
        this.clickPrinterBtn = clickPrinterBtn;
        this.clickPrinterBtn_click = clickPrinterBtn_click;
        this.pickPutBtn = pickPutBtn;
        this.pickPutBtn_click = pickPutBtn_click;
        this.downloadIllustrateImage = downloadIllustrateImage;
        this.reStartPrinterBtn = reStartPrinterBtn;
        this.reStartPrinterBtn_click = reStartPrinterBtn_click;
        this.isDownloadOnly = isDownloadOnly;
    }

    /**
     * 获取主题
     */
    public static SchemeUI getScheme() {
        // Only the exact, case-sensitive value "lekai" selects leKai; null, empty or any other
        // value gives yueYin. The field is read on each call, so a change to Constant.homeTheme
        // applies from the next call.
        if (Constant.homeTheme != null && Constant.homeTheme.equals("lekai")) {
            return leKai;
        }
        return yueYin;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getIsDownloadOnly() {
        return isDownloadOnly;
    }

    public void setIsDownloadOnly(Integer isDownloadOnly) {
        this.isDownloadOnly = isDownloadOnly;
    }

    public String getReStartPrinterBtn() {
        return reStartPrinterBtn;
    }

    public void setReStartPrinterBtn(String reStartPrinterBtn) {
        this.reStartPrinterBtn = reStartPrinterBtn;
    }

    public String getReStartPrinterBtn_click() {
        return reStartPrinterBtn_click;
    }

    public void setReStartPrinterBtn_click(String reStartPrinterBtn_click) {
        this.reStartPrinterBtn_click = reStartPrinterBtn_click;
    }

    public String getStartPrinterBtn() {
        return startPrinterBtn;
    }

    public void setStartPrinterBtn(String startPrinterBtn) {
        this.startPrinterBtn = startPrinterBtn;
    }

    public String getContinuePrinterBtn() {
        return continuePrinterBtn;
    }

    public void setContinuePrinterBtn(String continuePrinterBtn) {
        this.continuePrinterBtn = continuePrinterBtn;
    }

    public String getClickPrinterBtn() {
        return clickPrinterBtn;
    }

    public void setClickPrinterBtn(String clickPrinterBtn) {
        this.clickPrinterBtn = clickPrinterBtn;
    }

    public String getPickPutBtn() {
        return pickPutBtn;
    }

    public void setPickPutBtn(String pickPutBtn) {
        this.pickPutBtn = pickPutBtn;
    }

    public String getDownloadIllustrateImage() {
        return downloadIllustrateImage;
    }

    public void setDownloadIllustrateImage(String downloadIllustrateImage) {
        this.downloadIllustrateImage = downloadIllustrateImage;
    }

    public String getStartPrinterBtn_click() {
        return startPrinterBtn_click;
    }

    public void setStartPrinterBtn_click(String startPrinterBtn_click) {
        this.startPrinterBtn_click = startPrinterBtn_click;
    }

    public String getContinuePrinterBtn_click() {
        return continuePrinterBtn_click;
    }

    public void setContinuePrinterBtn_click(String continuePrinterBtn_click) {
        this.continuePrinterBtn_click = continuePrinterBtn_click;
    }

    public String getClickPrinterBtn_click() {
        return clickPrinterBtn_click;
    }

    public void setClickPrinterBtn_click(String clickPrinterBtn_click) {
        this.clickPrinterBtn_click = clickPrinterBtn_click;
    }

    public String getPickPutBtn_click() {
        return pickPutBtn_click;
    }

    public void setPickPutBtn_click(String pickPutBtn_click) {
        this.pickPutBtn_click = pickPutBtn_click;
    }
}

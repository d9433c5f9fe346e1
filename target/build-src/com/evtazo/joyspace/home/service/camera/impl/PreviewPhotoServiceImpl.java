package com.evtazo.joyspace.home.service.camera.impl;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.evtazo.joyspace.home.HomeSpringApplication;
import com.evtazo.joyspace.home.config.ThreadPoolManager;
import com.evtazo.joyspace.home.dto.PrintOrderDTO;
import com.evtazo.joyspace.home.dto.PrintOrderImageDTO;
import com.evtazo.joyspace.home.dto.PrintOrderItem;
import com.evtazo.joyspace.home.dto.PrintOrderType;
import com.evtazo.joyspace.home.dto.ProductType;
import com.evtazo.joyspace.home.dto.UserImageFileDTO;
import com.evtazo.joyspace.home.model.Constant;
import com.evtazo.joyspace.home.model.OrderItemInput;
import com.evtazo.joyspace.home.model.PictureInformation;
import com.evtazo.joyspace.home.service.PrintOrderService;
import com.evtazo.joyspace.home.service.SettingService;
import com.evtazo.joyspace.home.service.camera.PreviewPhotoService;
import com.evtazo.joyspace.home.util.DpiUtil;
import com.evtazo.joyspace.home.util.OkHttpUtil;
import com.evtazo.joyspace.home.util.PictureUtil;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Service;

/**
 * 拍照流程中的预览照片
 */
@Service
public class PreviewPhotoServiceImpl implements PreviewPhotoService {

    private final Logger logger = LoggerFactory.getLogger(PreviewPhotoServiceImpl.class);

    @Resource
    private SettingService settingService;

    @Resource
    private ThreadPoolManager threadPoolManager;

    @Resource
    private PrintOrderService printOrderService;

    @Override
    public void init() {
        try {
            ConfigurableApplicationContext context = HomeSpringApplication.getContext();

            Parent root = null;
            URL resource = getClass().getResource("/fxml/camera/previewPhoto.fxml");
            if (resource != null) {
                FXMLLoader fxmlLoader = new FXMLLoader(resource);
                // Controllers named in the FXML are fetched from the Spring context, so they are
                // the shared beans with their injected fields.
                fxmlLoader.setControllerFactory(type -> ((BeanFactory) context).getBean((Class) type));
                root = fxmlLoader.load();
            }

            double width = Constant.width;     //界面宽
            double height = Constant.height;   //界面高

            // If the FXML resource is missing, root stays null and the stage is given a null
            // scene.
            Scene scene = null;
            if (root != null) {
                scene = new Scene(root, width, height);
            }
            Constant.primaryStage.setMaximized(true);
            Constant.primaryStage.setScene(scene);
        } catch (Exception e) {
            logger.error("PreviewPhotoServiceImpl initialize failed", e);
        }
    }

    /**
     * Fits a width x height picture into the imageNo-th image slot of the first scene's first
     * image layer. Slot sizes are in mm and are converted to pixels at the template's
     * printResolution.
     */
    @Override
    public PictureInformation getClipData(String jsonData, Double width, Double height, Integer imageNo) {
        //解析子模板的模板json数据
        JSONObject jsonObject = JSONObject.parseObject(jsonData);
        JSONObject result = jsonObject.getJSONObject("result");
        JSONArray scenes = result.getJSONArray("scenes");
        //layer中有image和text
        JSONArray layers = scenes.getJSONObject(0).getJSONArray("layers");
        Integer printResolution = result.getInteger("printResolution");

        JSONObject imageJson = null;
        // Layers are re-parsed from their string form so that every element becomes a JSONObject.
        // Only the first layer of type "image" is used.
        Iterator<Object> listIterator = layers.listIterator();
        while (listIterator.hasNext()) {
            JSONObject data = JSONObject.parseObject(listIterator.next().toString());
            if ("image".equals(data.get("type"))) {
                imageJson = data;
                break;
            }
        }
        // The slot origin is fixed at 0,0 because only its size matters for the fit.
        PictureInformation imageAreaSize = new PictureInformation();
        imageAreaSize.setX(0.00);
        imageAreaSize.setY(0.00);
        imageAreaSize.setWidth(DpiUtil.mmToPixelByDpi(imageJson.getJSONArray("images").getJSONObject(imageNo).getDouble("width"), printResolution));
        imageAreaSize.setHeight(DpiUtil.mmToPixelByDpi(imageJson.getJSONArray("images").getJSONObject(imageNo).getDouble("height"), printResolution));


        PictureInformation imageInfoSize = new PictureInformation();
        imageInfoSize.setX(0.00);
        imageInfoSize.setY(0.00);
        imageInfoSize.setWidth(width);
        imageInfoSize.setHeight(height);


        PictureInformation clipData = PictureUtil.aspectFit(imageInfoSize, imageAreaSize);
        return clipData;
    }

    /**
     * 获取模板中userImage的基本信息
     */
    @Override
    public PictureInformation getTemplateUserImageSize(String jsonData, Integer index) {
        // Unlike getClipData, this keeps the slot's x and y, converted from mm to pixels at
        // printResolution. index selects within the first image layer's images.
        PictureInformation pictureInformation = new PictureInformation();
        //解析子模板的模板json数据
        JSONObject jsonObject = JSONObject.parseObject(jsonData);
        JSONObject result = jsonObject.getJSONObject("result");
        JSONArray scenes = result.getJSONArray("scenes");
        //layer中有image和text
        JSONArray layers = scenes.getJSONObject(0).getJSONArray("layers");
        Integer printResolution = result.getInteger("printResolution");

        JSONObject imageJson = null;
        Iterator<Object> listIterator = layers.listIterator();
        while (listIterator.hasNext()) {
            JSONObject data = JSONObject.parseObject(listIterator.next().toString());
            if ("image".equals(data.get("type"))) {
                imageJson = data;
                break;
            }
        }

        pictureInformation.setX(DpiUtil.mmToPixelByDpi(imageJson.getJSONArray("images").getJSONObject(index).getDouble("x"), printResolution));
        pictureInformation.setY(DpiUtil.mmToPixelByDpi(imageJson.getJSONArray("images").getJSONObject(index).getDouble("y"), printResolution));
        pictureInformation.setWidth(DpiUtil.mmToPixelByDpi(imageJson.getJSONArray("images").getJSONObject(index).getDouble("width"), printResolution));
        pictureInformation.setHeight(DpiUtil.mmToPixelByDpi(imageJson.getJSONArray("images").getJSONObject(index).getDouble("height"), printResolution));

        return pictureInformation;
    }

    @Override
    public BufferedImage getBackGroundBufferedImage(Integer width, Integer height, Color color, Boolean isGradient) {
        try {
            //创建一个指定大小的图片
            BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics2D = bufferedImage.createGraphics();


            if (isGradient) {
                // 创建渐变色
                float x1 = 0;
                float y1 = 0;
                // With x fixed at 0, the gradient is purely vertical: color at the top edge and
                // opaque white at y = height.
                float x2 = 0;
                float y2 = height;
                Color c1 = color;
                Color c2 = new Color(255, 255, 255, 255);

                GradientPaint gradientPaint = new GradientPaint(x1, y1, c1, x2, y2, c2);
                // 设置渐变色
                graphics2D.setPaint(gradientPaint);
                // 填充矩形区域
                graphics2D.fill(new Rectangle2D.Double(0, 0, width, height));
                // Disposing only frees the drawing context; the pixels stay in bufferedImage.
                graphics2D.dispose();
            } else {
                //设置铺满底色
                graphics2D.setColor(color);    //Paint color
                graphics2D.fillRect(0, 0, width, height);
                graphics2D.dispose();
            }

            return bufferedImage;
        } catch (Exception e) {
            logger.error("getBackGroundBufferedImage have a err:", e);
            return null;
        }
    }

    @Override
    public void queryOrdreIsPayed(String orderId) {
        if (settingService.getOfflineMode()) {
            logger.info("[离线模式] 跳过预览照片服务网络请求");
            return;
        }

        threadPoolManager.submitNetworkTask(() -> {
            try {
                String createOrderUrl = settingService.getServerUrl() + "/homeApi/v2/homeCamera/createPrintStationTask?orderId=" + orderId;
                String resultDataStr = OkHttpUtil.doPost(createOrderUrl, "");

                JSONObject resultJSON = JSON.parseObject(resultDataStr);
                // Uploads happen only when state is 0; other states are passed over without a log
                // entry.
                if (resultJSON.getIntValue("state") == 0) {
                    if (Constant.session != null) {
                        //找到需要上传到云端的资源
                        List<OrderItemInput> orderItemInputList = Constant.session.getOrderInput().getOrderItems();
                        // Only items flagged for download are sent to the cloud.
                        List<OrderItemInput> downLoadList = orderItemInputList.stream().filter(OrderItemInput::getDownload).collect(Collectors.toList());

                        if (ObjectUtil.isNotEmpty(downLoadList)) {
                            //上传到云端
                            String uploadUrl = this.settingService.getServerUrl() + "/homeApi/v2/homeCamera/uploadFile";
                            // The returned ids are paired by position with downLoadList. The
                            // iterator advances once per item, so the list needs at least as many
                            // ids as there are items.
                            List<Integer> userImageIdList = JSON.parseArray(resultJSON.getString("result"), Integer.class);

                            Iterator<Integer> userImageIdIterator = userImageIdList.iterator();
                            downLoadList.forEach((orderItemInput) -> {
                                Map<String, Object> map = new HashMap<>(2);
                                map.put("userImageFileId", userImageIdIterator.next());
                                map.put("file", orderItemInput.getUrl());
                                // Uploads run one after another, and their responses are not
                                // checked.
                                OkHttpUtil.doPost(uploadUrl, map, "file");
                            });
                        }
                    } else {
                        logger.error("自助机出现异常");
                    }
                }
            } catch (Exception e) {
                logger.error("获取订单支付状态时发生错误：", e);
            }
        });
    }

    @Override
    public void printLocalOrder(String imagePath) {
        PrintOrderDTO printOrderDTO = new PrintOrderDTO();
        // The id is the current time in milliseconds, so two orders made in the same millisecond
        // share an id.
        printOrderDTO.setId(System.currentTimeMillis());
        printOrderDTO.setPrintType(0);
        printOrderDTO.setOrderType(PrintOrderType.TOUCH_ORDER.getValue());
        printOrderDTO.setWxUserNickName("尊敬的用户");
        // Size text is template width, then "x", then height, e.g. "4x6" for width 4 and height 6.
        printOrderDTO.setProductSize(Constant.selfieTemplate.getWidth() + "x" + Constant.selfieTemplate.getHeight());

        PrintOrderItem printOrderItem = new PrintOrderItem();
        printOrderItem.setId(1);
        printOrderItem.setCopies(1);
        printOrderItem.setProductId(Constant.product.getId().intValue());
        printOrderItem.setProductType(ProductType.PHOTO.getValue());
        printOrderItem.setProductName(Constant.product.getName());
        printOrderItem.setRefined(0);

        PrintOrderImageDTO printOrderImageDTO = new PrintOrderImageDTO();
        printOrderImageDTO.setId(1);
        printOrderImageDTO.setName("1_1");
        printOrderImageDTO.setDownloaded(true);
        // The literal keeps a backslash before each quote, so the stored text is escaped JSON: no
        // offset, scale 1, no rotation, 360 dpi.
        printOrderImageDTO.setProcessParams("{\\\"x\\\":0.0,\\\"y\\\":0.0,\\\"scale\\\":1.0,\\\"rotate\\\":0.0,\\\"dpi\\\":360}");

        UserImageFileDTO userImageFileDTO = new UserImageFileDTO();
        // The type is the text after the last dot, e.g. "a/b.jpg" gives "jpg". With no dot,
        // lastIndexOf returns -1, so the whole path is used.
        userImageFileDTO.setType(imagePath.substring(imagePath.lastIndexOf(".") + 1));
        // The 100 x 100 size is fixed and is not read from the image.
        userImageFileDTO.setWidth(100);
        userImageFileDTO.setHeight(100);
        userImageFileDTO.setUrl(imagePath);
        userImageFileDTO.setFileName("离线模式图片");
        printOrderImageDTO.setUserImageFile(userImageFileDTO);

        List<PrintOrderImageDTO> printOrderImageDTOList = new ArrayList<>();
        printOrderImageDTOList.add(printOrderImageDTO);
        printOrderItem.setOrderImages(printOrderImageDTOList);
        printOrderItem.setDownloaded(true);
        printOrderItem.setProcessed(true);
        printOrderItem.setPrinted(false);
        printOrderItem.setOutputFileNames(new ArrayList<>());
        printOrderItem.setPrintPaperSizeAndOrientations(new ArrayList<>());

        List<PrintOrderItem> printOrderItemList = new ArrayList<>();
        printOrderItemList.add(printOrderItem);
        printOrderDTO.setPrintOrderItems(printOrderItemList);
        printOrderDTO.setRemark(Constant.product.getDescription());

        printOrderService.newPrintOrder(printOrderDTO);
        printOrderService.downloadPrintOrder(printOrderDTO);
    }
}

/*
 * Handles shared camera page navigation and maps a product's template sticker to a file under the
 * local working directory. closePage tears the camera window down and returns to the father stage,
 * and toHome swaps the main camera layout into Constant.primaryStage. getCoverPic and
 * templateDirAddress run the same server lookup: the product detail's first scene, its front
 * layers, and the sticker resource URL. That URL is turned into a path under Templates/preview,
 * and the path is checked to stay inside that directory. Only getCoverPic downloads the file when
 * it is absent.
 */
package com.evtazo.joyspace.home.service.camera.impl;

import com.evtazo.joyspace.home.HomeSpringApplication;
import com.evtazo.joyspace.home.event.OpenVoiceMessageEvent;
import com.evtazo.joyspace.home.model.Constant;
import com.evtazo.joyspace.home.model.Product;
import com.evtazo.joyspace.home.service.FileDownloadService;
import com.evtazo.joyspace.home.service.SettingService;
import com.evtazo.joyspace.home.service.camera.CameraCommonService;
import com.evtazo.joyspace.home.util.OkHttpUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.util.HashMap;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Service;

@Service
public class CameraCommonServiceImpl implements CameraCommonService {

    private final Logger logger = LoggerFactory.getLogger(CameraCommonServiceImpl.class);
    @Autowired
    private ApplicationEventPublisher  eventPublisher;

    @Autowired
    private SettingService settingService;

    @Autowired
    private FileDownloadService fileDownloadService;

    @Override
    public void closePage() {
        // Constant.fatherStage is used without a null check, so it must already be set before the
        // camera page is closed.
        Constant.fatherStage.show();
        if (Constant.alert != null) {
            Constant.alert.close();
        }
        if (Constant.primaryStage != null) {
            Constant.primaryStage.close();
           // Nulling the shared stage marks the camera window as gone, so a new stage must be
           // assigned before toHome or an init method uses Constant.primaryStage again.
           Constant.primaryStage=null;
        }
        // The event is published only after both windows are closed.
        eventPublisher.publishEvent(new OpenVoiceMessageEvent());
    }

    @Override
    public void toHome() {
        try {
            ConfigurableApplicationContext context = HomeSpringApplication.getContext();
            URL url = this.getClass().getResource("/fxml/camera/main.fxml");
            // If main.fxml is not found, nothing changes and nothing is logged.
            if (url != null) {
                FXMLLoader fxmlLoader = new FXMLLoader(url);
                fxmlLoader.setControllerFactory(context::getBean);
                Parent root = fxmlLoader.load();
                Scene scene = new Scene(root,  Constant.width, Constant.height);
                Constant.primaryStage.setMaximized(true);
                Constant.primaryStage.setScene(scene);
            }
        } catch (IOException e) {
            logger.error("To home have a error:{}",e.getMessage());
        }
    }

    @Override
    public String getCoverPic(Product template) {
        try {
            // Offline mode returns an empty string without touching the network or the disk.
            if (settingService.getOfflineMode()){
                logger.info("[离线模式] 跳过相机服务网络请求");
                return "";
            }
            String tplInfoUrl = settingService.getServerUrl() + "/homeApi/v2/product/detailInMM/" + template.getId();
            String result = OkHttpUtil.doGet(tplInfoUrl, new HashMap<>());
            JSONObject json = new JSONObject(result);
            boolean hasTemplate = false;
            String resourceUrl = "";
            // A state other than 0 leaves hasTemplate false, and the method returns null below.
            if (json.getInt("state") == 0) {
                JSONObject tplInfo = json.getJSONObject("result");
                JSONArray scenes = tplInfo.getJSONArray("scenes");
                // Only the first scene is read. An empty scenes array throws a JSONException,
                // which the outer catch turns into "".
                JSONObject scene = scenes.getJSONObject(0);
                JSONArray layers = scene.getJSONArray("layers");
                for (int i = 0; i < layers.length(); i++) {
                    JSONObject layer = layers.getJSONObject(i);
                    if (layer.getString("type").equals("front")) {
                        JSONArray images = layer.getJSONArray("images");
                        for (int j = 0; j < images.length(); j++) {
                            JSONObject image = images.getJSONObject(j);
                            if (image.getString("type").equals("sticker")) {
                                // If several stickers exist, the last one found across all front
                                // layers wins.
                                resourceUrl = image.getString("resourceURL");
                                hasTemplate = true;
                            }
                        }
                    }
                }
            }
            if (!hasTemplate) {
                // A missing sticker gives null here, while every other failure gives "", so
                // callers must handle both.
                return null;
            }
            File tplDir = new File(settingService.getWorkingDir(), "Templates");
            String localTemplateFile = resourceUrl.replace(settingService.getServerUrl() + "/assets/template/preview", "");

            // When the configured URL does not start with https, the prefix in its https form is
            // also stripped from the first result. String.replace changes every "http" in the
            // URL, not just the scheme.
            if (settingService.getServerUrl().indexOf("https") != 0) {
                String newServerUrl = settingService.getServerUrl();
                newServerUrl = newServerUrl.replace("http", "https");
                logger.info("不是 https 协议，重新替换路径 : " + newServerUrl);
                localTemplateFile = localTemplateFile.replace(newServerUrl + "/assets/template/preview", "");
            }
            File thisTemplateLocalPreviewDir = new File(tplDir, "preview");
            if (!thisTemplateLocalPreviewDir.exists()) {
                // The return value of mkdirs is not checked; a directory that cannot be created
                // shows up later as a failed download or an exception.
                thisTemplateLocalPreviewDir.mkdirs();
            }
            File thisTemplateLocalFile = new File(thisTemplateLocalPreviewDir, localTemplateFile);
            // Because paths are compared in canonical form, a remainder such as /../x.png resolves
            // to Templates/x.png and is rejected with "".
            if (!isInsideDir(thisTemplateLocalPreviewDir, thisTemplateLocalFile)) {
                logger.warn("模板文件路径不在预览目录内：" + resourceUrl);
                return "";
            }

            String resourceURLEncoder = URLEncoder.encode(resourceUrl, "UTF-8");
            // A zero-length file counts as missing, so an empty leftover from an earlier attempt
            // triggers a new download.
            if (!thisTemplateLocalFile.exists() || thisTemplateLocalFile.length() == 0) {
                logger.info("本地模板文件不存在，从服务器下载文件到本地：-" + thisTemplateLocalFile.getAbsolutePath());

                int lastIndex = resourceUrl.lastIndexOf('/');
                String fileNameEncode = resourceUrl.substring(lastIndex + 1);
                // Only the last path segment is encoded. URLEncoder writes spaces as +, which are
                // turned into %20, so "my pic.png" becomes "my%20pic.png" while the directory part
                // stays as it was.
                fileNameEncode = URLEncoder.encode(fileNameEncode, "utf-8").replace("+", "%20");
                String pathEncode = resourceUrl.substring(0, lastIndex + 1);
                String urlEncode = pathEncode + fileNameEncode;

                logger.info("本地模板文件不存在，从服务器下载文件 resourceUrl-" + resourceUrl);
                logger.info("本地模板文件不存在，从服务器下载文件 urlEncode-" + urlEncode);
                logger.info(thisTemplateLocalFile.getAbsolutePath());
                // The file is downloaded straight to its final local path. A false result gives ""
                // rather than a path.
                boolean downloadState = fileDownloadService.downloadFile(urlEncode, thisTemplateLocalFile, 5);

                if (!downloadState) {
                    return "";
                }
                return thisTemplateLocalFile.getAbsolutePath();
            }
            logger.info("本地模板文件已存在，-" + thisTemplateLocalFile.getAbsolutePath());
            return thisTemplateLocalFile.getAbsolutePath();
        } catch (Exception e) {
            logger.error("下载高拍仪模板时发生错误：", e);
            return "";
        }
    }

    @Override
    public String templateDirAddress(Product template) {
        try {
            if (settingService.getOfflineMode()){
                logger.info("[离线模式] 跳过相机服务网络请求");
                return "";
            }
            String tplInfoUrl = settingService.getServerUrl() + "/homeApi/v2/product/detailInMM/" + template.getId();
            String result = OkHttpUtil.doGet(tplInfoUrl, new HashMap<>());
            JSONObject json = new JSONObject(result);
            boolean hasTemplate = false;
            String resourceUrl = "";
            if (json.getInt("state") == 0) {
                JSONObject tplInfo = json.getJSONObject("result");
                JSONArray scenes = tplInfo.getJSONArray("scenes");
                JSONObject scene = scenes.getJSONObject(0);
                JSONArray layers = scene.getJSONArray("layers");
                for (int i = 0; i < layers.length(); i++) {
                    JSONObject layer = layers.getJSONObject(i);
                    if (layer.getString("type").equals("front")) {
                        JSONArray images = layer.getJSONArray("images");
                        for (int j = 0; j < images.length(); j++) {
                            JSONObject image = images.getJSONObject(j);
                            if (image.getString("type").equals("sticker")) {
                                resourceUrl = image.getString("resourceURL");
                                hasTemplate = true;
                            }
                        }
                    }
                }
            }
            // hasTemplate is never read in this method. When no sticker is found, resourceUrl
            // stays "", new File(previewDir, "") is the preview directory itself, and its path is
            // returned. Nothing is downloaded here.
            File tplDir = new File(settingService.getWorkingDir(), "Templates");
            String localTemplateFile = resourceUrl.replace(settingService.getServerUrl() + "/assets/template/preview", "");
            if (settingService.getServerUrl().indexOf("https") != 0) {
                String newServerUrl = settingService.getServerUrl();
                newServerUrl = newServerUrl.replace("http", "https");
                logger.info("不是 https 协议，重新替换路径 : " + newServerUrl);
                localTemplateFile = localTemplateFile.replace(newServerUrl + "/assets/template/preview", "");
            }
            File thisTemplateLocalPreviewDir = new File(tplDir, "preview");
            if (!thisTemplateLocalPreviewDir.exists()) {
                thisTemplateLocalPreviewDir.mkdirs();
            }
            File thisTemplateLocalFile = new File(thisTemplateLocalPreviewDir, localTemplateFile);
            if (!isInsideDir(thisTemplateLocalPreviewDir, thisTemplateLocalFile)) {
                logger.warn("模板文件路径不在预览目录内：" + resourceUrl);
                return "";
            }
            return thisTemplateLocalFile.getAbsolutePath();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the comparison.
     * Path.startsWith matches whole name elements, so preview2/x is not counted as inside preview.
     * An IOException from resolving a path propagates to the callers, whose catch blocks return
     * "".
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        Path base = dir.getCanonicalFile().toPath();
        Path target = file.getCanonicalFile().toPath();
        return target.startsWith(base);
    }
}

package com.evtazo.joyspace.home.service.camera.impl;

import com.evtazo.joyspace.home.HomeSpringApplication;
import com.evtazo.joyspace.home.model.Constant;
import com.evtazo.joyspace.home.scheme.CustomFontManager;
import com.evtazo.joyspace.home.service.camera.AiBlindMainService;
import com.evtazo.joyspace.home.service.camera.base.impl.JoySpaceJavafxBaseServiceImpl;

import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Service;

@Service
public class AiBlindMainServiceImpl extends JoySpaceJavafxBaseServiceImpl implements AiBlindMainService {

    private static final Logger log = LoggerFactory.getLogger(AiBlindMainServiceImpl.class);
    /**
     * Builds the AI blind main scene and puts it on the maximized primary stage. Controllers come
     * from the Spring context. Any failure is only logged. That includes a missing FXML file,
     * which leaves root null and makes the Scene constructor throw.
     */
    @Override
    public void init() {
        try {
            ConfigurableApplicationContext context = HomeSpringApplication.getContext();
            Parent root = null;
            URL url = this.getClass().getResource("/fxml/camera/aiBlindMain.fxml");
            if (url != null) {
                FXMLLoader fxmlLoader = new FXMLLoader(url);
                fxmlLoader.setControllerFactory(context::getBean);
                root = fxmlLoader.load();
            }
            Scene scene = new Scene(root, Constant.width, Constant.height);
            Constant.primaryStage.setMaximized(true);
            Constant.primaryStage.setScene(scene);
        } catch (Exception e) {
            log.error("AiBlindMainServiceImpl initialize failed", e);
        }
    }

    /**
     * Draws the text at the four corners of a transparent canvas of the given size and returns a
     * snapshot. Node.snapshot requires the JavaFX application thread.
     */
    @Override
    public Image addTextWatermark(double width, double height, String watermarkText, double fontSize, Color color) {
        // The image size is truncated to whole pixels, e.g. 100.7 becomes 100, while the canvas
        // keeps the fractional size.
        WritableImage writableImage=new WritableImage((int)width,(int)height);
        Canvas canvas = new Canvas(width,height);
        GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.clearRect(0,0,width,height);
        double angle = 45;
        // 设置水印文字样式
        gc.setFill(color); // 水印文字颜色
        gc.setFont(CustomFontManager.getInstance().getCustomFont("NORMAL",fontSize));
        // 计算文本宽度
        double textWidth = fontSize * watermarkText.length(); // 假设每个字符的宽度
         double textHeight = textWidth * Math.sin(angle);
        double disX = 50;
        // 左上角水印
        gc.save();
        gc.translate(0, 0); // 移动到水印起始位置
        gc.fillText(watermarkText, disX, textHeight ); // 绘制水印文字
        gc.restore();

        // 右上角水印
        gc.save();
        gc.translate(width, 0); // 移动到水印起始位置
        // X is measured back from the right edge, so the estimated text end sits disX before it.
        // For example, fontSize 20 and 6 characters give textWidth 120 and x = -170.
        gc.fillText(watermarkText, -textWidth - disX, textHeight); // 绘制水印文字
        gc.restore();

        // 左下角水印
        gc.save();
        gc.translate(0, height); // 移动到水印起始位置
        gc.fillText(watermarkText,disX, -textHeight); // 绘制水印文字
        gc.restore();

        // 右下角水印
        gc.save();
        gc.translate(width, height); // 移动到水印起始位置
        gc.fillText(watermarkText, -textWidth - disX, -textHeight); // 绘制水印文字
        gc.restore();
        SnapshotParameters snapshotParameters=new SnapshotParameters();
        // Unpainted areas stay transparent rather than taking the default white snapshot fill.
        snapshotParameters.setFill(Color.TRANSPARENT);
        return canvas.snapshot(snapshotParameters,writableImage);
    }
}

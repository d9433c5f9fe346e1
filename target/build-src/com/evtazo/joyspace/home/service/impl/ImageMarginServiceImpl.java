package com.evtazo.joyspace.home.service.impl;

import com.evtazo.joyspace.home.service.ImageMarginService;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 图片边框服务实现
 */
@Service
public class ImageMarginServiceImpl implements ImageMarginService {

    private static final Logger log = LoggerFactory.getLogger(ImageMarginServiceImpl.class);

    /**
     * Margins are taken from inside the original size, so the whole image is scaled down into the
     * remaining area. Null input gives null.
     */
    @Override
    public Image addMargin(Image original, int marginTop, int marginRight, int marginBottom, int marginLeft) {
        if (original == null) {
            return null;
        }

        int originalWidth = (int) original.getWidth();
        int originalHeight = (int) original.getHeight();

        // 计算新图片尺寸（保持原图尺寸，边框向内收缩）
        int contentWidth = originalWidth - marginLeft - marginRight;
        int contentHeight = originalHeight - marginTop - marginBottom;

        // Margins as large as the image still leave a 1-pixel content area rather than a zero or
        // negative size.
        if (contentWidth <= 0) {
            contentWidth = 1;
        }
        if (contentHeight <= 0) {
            contentHeight = 1;
        }

        // 创建新图片，保持原图尺寸
        BufferedImage bufferedImage = new BufferedImage(originalWidth, originalHeight, 
                BufferedImage.TYPE_INT_ARGB);
        
        Graphics2D g2d = bufferedImage.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, 
                RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, 
                RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
                RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        // 填充白色背景（取代透明背景）
        g2d.setColor(Color.WHITE);
        // Margins come out white, and transparent pixels of the original end up over white.
        g2d.fillRect(0, 0, originalWidth, originalHeight);

        // 将原图绘制到新图片，留出边框
        BufferedImage originalBuffered = SwingFXUtils.fromFXImage(original, null);
        if (originalBuffered != null) {
            g2d.drawImage(originalBuffered, marginLeft, marginTop, contentWidth, contentHeight, null);
            originalBuffered.flush();
        }
        g2d.dispose();

        return SwingFXUtils.toFXImage(bufferedImage, null);
    }

    /**
     * Same layout as addMargin, for AWT images.
     */
    @Override
    public BufferedImage addMarginToBufferedImage(BufferedImage original, int marginTop, int marginRight, 
            int marginBottom, int marginLeft) {
        if (original == null) {
            return null;
        }
        
        // 如果所有边框都是0，直接返回原图
        if (marginTop == 0 && marginRight == 0 && marginBottom == 0 && marginLeft == 0) {
            return original;
        }
        
        int originalWidth = original.getWidth();
        int originalHeight = original.getHeight();

        // 计算新图片尺寸（保持原图尺寸，边框向内收缩）
        int contentWidth = originalWidth - marginLeft - marginRight;
        int contentHeight = originalHeight - marginTop - marginBottom;

        if (contentWidth <= 0) {
            contentWidth = 1;
        }
        if (contentHeight <= 0) {
            contentHeight = 1;
        }

        // 创建新图片，保持原图尺寸
        BufferedImage resultImage = new BufferedImage(originalWidth, originalHeight, 
                BufferedImage.TYPE_INT_ARGB);
        
        Graphics2D g2d = resultImage.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, 
                RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, 
                RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
                RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        // 填充白色背景（取代透明背景）
        g2d.setColor(Color.WHITE);
        g2d.fillRect(0, 0, originalWidth, originalHeight);
        
        // 将原图绘制到新图片，留出边框
        g2d.drawImage(original, marginLeft, marginTop, contentWidth, contentHeight, null);
        g2d.dispose();

        return resultImage;
    }
}

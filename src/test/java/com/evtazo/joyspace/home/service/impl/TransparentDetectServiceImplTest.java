package com.evtazo.joyspace.home.service.impl;

import static org.assertj.core.api.Assertions.assertThat;

import com.evtazo.joyspace.home.service.TransparentDetectService.DetectResult;
import com.evtazo.joyspace.home.service.TransparentDetectService.RectInfo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransparentDetectServiceImplTest {

    @Test
    void findsTheOneTransparentHoleOfAnOpaquePng(@TempDir Path dir) throws Exception {
        BufferedImage image = new BufferedImage(200, 300, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 300);
        g.dispose();
        for (int y = 50; y < 170; y++) {
            for (int x = 40; x < 120; x++) {
                image.setRGB(x, y, 0);
            }
        }
        File png = dir.resolve("template.png").toFile();
        ImageIO.write(image, "png", png);

        DetectResult result = new TransparentDetectServiceImpl().detectTransparentRegions(png.getAbsolutePath());

        assertThat(result.isHasAlphaChannel()).isTrue();
        assertThat(result.isHasTransparentRegion()).isTrue();
        assertThat(result.getImageWidth()).isEqualTo(200);
        assertThat(result.getImageHeight()).isEqualTo(300);
        assertThat(result.getValidRects()).hasSize(1);
        RectInfo hole = result.getValidRects().get(0);
        assertThat(new int[]{hole.getX(), hole.getY(), hole.getWidth(), hole.getHeight()})
                .containsExactly(40, 50, 80, 120);
    }
}

/*
 * Tests transparent-hole detection and the template maker's size step on PNGs drawn in memory and
 * written to a temporary folder. The first test expects exactly one rectangle that matches a fully
 * transparent block. The second reaches the controller's private scaling method by reflection. It
 * expects a palette PNG to come back at twice its size, with the transparent area still
 * transparent and the rest still opaque white.
 */
package com.evtazo.joyspace.home.service.impl;

import static org.assertj.core.api.Assertions.assertThat;

import com.evtazo.joyspace.home.service.TransparentDetectService.DetectResult;
import com.evtazo.joyspace.home.service.TransparentDetectService.RectInfo;
import com.evtazo.joyspace.home.ui.TransparentDetectController;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.lang.reflect.Method;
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
                // setRGB with 0 writes alpha 0, carving an 80x120 fully transparent block at (40,
                // 50) out of the white ARGB image.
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
        // Everything outside the block has alpha 255, so the block is the only transparent area
        // and must come back as a single rectangle.
        assertThat(result.getValidRects()).hasSize(1);
        RectInfo hole = result.getValidRects().get(0);
        // The order is x, y, width, height, matching the loop bounds: x 40..119 and y 50..169.
        assertThat(new int[]{hole.getX(), hole.getY(), hole.getWidth(), hole.getHeight()})
                .containsExactly(40, 50, 80, 120);
    }

    @Test
    void theTemplateMakerScalesAPalettePngToSixInchWithItsHoleKept(@TempDir Path dir) throws Exception {
        // 720 x 1080, white with index 1 transparent: a palette PNG of 6-inch proportion, not 6-inch size
        IndexColorModel palette = new IndexColorModel(8, 2, new byte[]{-1, 0}, new byte[]{-1, 0}, new byte[]{-1, 0}, 1);
        BufferedImage image = new BufferedImage(720, 1080, BufferedImage.TYPE_BYTE_INDEXED, palette);
        for (int y = 100; y < 500; y++) {
            for (int x = 100; x < 400; x++) {
                // Band 0 holds the palette index, and index 1 is the transparent one. The block
                // covers x 100..399 and y 100..499.
                image.getRaster().setSample(x, y, 0, 1);
            }
        }
        File png = dir.resolve("frame.png").toFile();
        ImageIO.write(image, "png", png);
        // the step onSaveProduct runs before it copies the template
        Method scale = TransparentDetectController.class.getDeclaredMethod("scaleToStandardSizeIfNeed", File.class);
        scale.setAccessible(true);

        File scaled = (File) scale.invoke(new TransparentDetectController(), png);

        BufferedImage template = ImageIO.read(scaled);
        // 720x1080 doubled in each direction gives 1440x2160.
        assertThat(new int[]{template.getWidth(), template.getHeight()}).containsExactly(1440, 2160);
        // Doubled, the hole spans x 200..799 and y 200..999, so (500, 600) lies inside it; its
        // alpha, the top byte of getRGB, must be 0.
        assertThat(template.getRGB(500, 600) >>> 24).isZero();
        // (20, 20) maps back to (10, 10), outside the hole. Building the Color with alpha makes
        // the comparison check alpha 255 as well as white.
        assertThat(new Color(template.getRGB(20, 20), true)).isEqualTo(Color.WHITE);
    }
}

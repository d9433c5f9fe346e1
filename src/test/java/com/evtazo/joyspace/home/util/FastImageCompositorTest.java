/*
 * Tests the compositor, which reads its settings and margin services through the static Spring
 * context holder. Each test installs a mocked context, and forgetContext clears it afterwards so
 * no later test sees it. Results are checked by sampling pixel colours: red is the camera shot,
 * blue is the template and white is added margin. After the position, the size arguments come
 * height first: the last test passes 284 then 100 and expects an image 100 wide and 284 high.
 */
package com.evtazo.joyspace.home.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.evtazo.joyspace.home.config.SpringContextHolder;
import com.evtazo.joyspace.home.service.ImageMarginService;
import com.evtazo.joyspace.home.service.SettingService;
import com.evtazo.joyspace.home.service.impl.ImageMarginServiceImpl;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ApplicationContext;

class FastImageCompositorTest {

    @AfterEach
    void forgetContext() {
        // A fresh holder instance clears the context, so the context outlives any one holder and
        // would otherwise carry over into the next test.
        new SpringContextHolder().setApplicationContext(null);
    }

    @Test
    void composesTheShotUnderTheTemplateHoleAndAddsTheMargin(@TempDir Path dir) throws Exception {
        // template 300x200: blue, with a transparent hole at (50, 40) of 100x80
        BufferedImage template = new BufferedImage(300, 200, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = template.createGraphics();
        g.setColor(Color.BLUE);
        g.fillRect(0, 0, 300, 200);
        g.dispose();
        for (int y = 40; y < 120; y++) {
            for (int x = 50; x < 150; x++) {
                // Alpha 0 over the 100x80 block at (50, 40) makes the hole through which the shot
                // shows.
                template.setRGB(x, y, 0);
            }
        }
        File templateFile = dir.resolve("template.png").toFile();
        ImageIO.write(template, "png", templateFile);
        // the camera shot: red, in another ratio than the hole
        File shotFile = redShot(dir, 400, 400);
        // margin setting A (top, in 0.1 mm) = 2 mm, which the compositor puts on the left: 28 px at 360 dpi
        SettingService settingService = mock(SettingService.class);
        // 20 tenths of a millimetre is 2 mm, and 2 / 25.4 * 360 ≈ 28.3, so the margin is 28 px.
        when(settingService.getPhotoMarginTop()).thenReturn(20);
        ApplicationContext context = mock(ApplicationContext.class);
        when(context.getBean(SettingService.class)).thenReturn(settingService);
        // A real margin service does the conversion from millimetres to pixels; only the settings
        // are mocked.
        when(context.getBean(ImageMarginService.class)).thenReturn(new ImageMarginServiceImpl());
        new SpringContextHolder().setApplicationContext(context);
        File out = dir.resolve("out.png").toFile();

        // Position 50, 40, then 80 high and 100 wide: exactly the hole's box in the template.
        FastImageCompositor.composite(templateFile.getPath(), shotFile.getPath(), out.getPath(), 50, 40, 80, 100, "png");

        BufferedImage result = ImageIO.read(out);
        // The output keeps the template's size, so the margin shrinks the content inside it rather
        // than growing the image.
        assertThat(result.getWidth()).isEqualTo(300);
        assertThat(result.getHeight()).isEqualTo(200);
        // the content is drawn 28 px in from the left, scaled to 272 px wide
        assertThat(new Color(result.getRGB(10, 100))).isEqualTo(Color.WHITE);
        // Template x 100 is inside the hole and lands at 28 + 100 * 272 / 300 = 28 + 90 = 118
        // after scaling.
        assertThat(new Color(result.getRGB(28 + 100 * 272 / 300, 80))).isEqualTo(Color.RED);
        // Template x 250 lands at 28 + 226 = 254. Row 170 is below the hole, which ends at row
        // 119, so the template's blue shows.
        assertThat(new Color(result.getRGB(28 + 250 * 272 / 300, 170))).isEqualTo(Color.BLUE);
    }

    @Test
    void addsThePrinterDefaultMarginOfThePrinterSetting(@TempDir Path dir) throws Exception {
        File shotFile = redShot(dir, 300, 200);
        // no margin settings; the photo printer is a U826, whose default right margin of 1 mm
        // the compositor puts on top: 14 px at 360 dpi. The webcam setting names no printer.
        SettingService settingService = mock(SettingService.class);
        when(settingService.getPrinterName()).thenReturn("JoySpace U826");
        when(settingService.getJoyspaceCameraName()).thenReturn("HD Pro Webcam C920");
        ApplicationContext context = mock(ApplicationContext.class);
        when(context.getBean(SettingService.class)).thenReturn(settingService);
        when(context.getBean(ImageMarginService.class)).thenReturn(new ImageMarginServiceImpl());
        new SpringContextHolder().setApplicationContext(context);
        File out = dir.resolve("out.png").toFile();

        // The frame is 200 high and 300 wide, the same shape as the 300x200 shot, so only the
        // margin changes the picture.
        FastImageCompositor.compositeNoCoverImage(shotFile.getPath(), out.getPath(), 0, 0, 200, 300, "png");

        BufferedImage result = ImageIO.read(out);
        // 1 / 25.4 * 360 ≈ 14.2, so the top 14 rows are margin, and row 5 falls inside them.
        assertThat(new Color(result.getRGB(150, 5))).isEqualTo(Color.WHITE);
        // Row 100 is well below the margin, inside the shifted shot.
        assertThat(new Color(result.getRGB(150, 100))).isEqualTo(Color.RED);
    }

    @Test
    void scalesAShotToTheExactSizeOfTheFrameWhenTheRoundedCropIsOffRatio(@TempDir Path dir) throws Exception {
        // a 1280x720 frame for a 100x284 frame: the centred crop of 254x720 is not quite 100:284
        File shotFile = redShot(dir, 1280, 720);
        ApplicationContext context = mock(ApplicationContext.class);
        // The bare settings mock answers 0 and null to everything, so this test runs with no
        // margin settings and no printer name.
        when(context.getBean(SettingService.class)).thenReturn(mock(SettingService.class));
        new SpringContextHolder().setApplicationContext(context);
        File out = dir.resolve("out.png").toFile();

        // 720 * 100 / 284 ≈ 253.5 rounds to a 254-wide crop, and 254:720 is slightly off 100:284.
        // The output must still be exactly 100x284.
        FastImageCompositor.compositeNoCoverImage(shotFile.getPath(), out.getPath(), 0, 0, 284, 100, "png");

        BufferedImage result = ImageIO.read(out);
        assertThat(result.getWidth()).isEqualTo(100);
        assertThat(result.getHeight()).isEqualTo(284);
        // The centre pixel must be the shot itself, not background.
        assertThat(new Color(result.getRGB(50, 142))).isEqualTo(Color.RED);
    }

    /**
     * Writes a solid red PNG named shot.png into the test folder; a second call in the same test
     * would overwrite it.
     */
    private static File redShot(Path dir, int width, int height) throws Exception {
        BufferedImage shot = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = shot.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, width, height);
        g.dispose();
        File shotFile = dir.resolve("shot.png").toFile();
        ImageIO.write(shot, "png", shotFile);
        return shotFile;
    }
}

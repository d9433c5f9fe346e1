/*
 * Tests TakePhotoServiceImpl without Spring, with setUp giving the service a real
 * ThreadPoolManager and an AsyncDelayUtil wired to that same manager, which tearDown destroys
 * after each test. The tests cover waitForNewPhotoFile, which polls a folder until a photo appears
 * or fails with a TimeoutException. They cover cropCameraImageAsync writing a portrait crop and
 * completing with the output path. They also cover getTemplateImagePath reading the session's
 * current template URL when a template has no preview.
 */
package com.evtazo.joyspace.home.service.camera.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.evtazo.joyspace.home.config.ThreadPoolManager;
import com.evtazo.joyspace.home.config.util.AsyncDelayUtil;
import com.evtazo.joyspace.home.model.Constant;
import com.evtazo.joyspace.home.service.SettingService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

class TakePhotoServiceImplTest {

    private final ThreadPoolManager threadPoolManager = new ThreadPoolManager();
    private final TakePhotoServiceImpl service = new TakePhotoServiceImpl();

    @BeforeEach
    void setUp() {
        AsyncDelayUtil asyncDelayUtil = new AsyncDelayUtil();
        // The AsyncDelayUtil gets its manager by reflection, so delayed work and the service's own
        // tasks share the one pool that tearDown destroys.
        ReflectionTestUtils.setField(asyncDelayUtil, "threadPoolManager", threadPoolManager);
        service.asyncDelayUtil = asyncDelayUtil;
        service.threadPoolManager = threadPoolManager;
    }

    @AfterEach
    void tearDown() throws Exception {
        threadPoolManager.destroy();
    }

    @Test
    void waitsForTheCameraAndPicksItsNewestShot(@TempDir Path dir) throws Exception {
        CompletableFuture<Path> shot = service.waitForNewPhotoFile(dir.toFile(), 5);
        // the folder is empty at the first look; the camera saves two files before the next one
        Thread.sleep(300);
        // After 300 ms the folder is still empty and the future is still pending, so an empty
        // first look does not end the wait.
        assertThat(shot).isNotDone();
        Path older = Files.write(dir.resolve("IMG_2.jpg"), new byte[]{1});
        Path newer = Files.write(dir.resolve("IMG_1.jpg"), new byte[]{2});
        // By name IMG_2 would sort last; backdating it by 60000 ms leaves modification time as the
        // only reason to pick IMG_1.
        Files.setLastModifiedTime(older, FileTime.fromMillis(System.currentTimeMillis() - 60_000));

        assertThat(shot.get(5, TimeUnit.SECONDS)).isEqualTo(newer);
    }

    @Test
    void cropsTheHeadOfALandscapeWebcamShot(@TempDir Path dir) throws Exception {
        // the webcam's 1920x1080 frame: the head box, 1020 px high around y = 432, starts at the top edge
        File shot = dir.resolve("shot.jpg").toFile();
        // A blank JPEG; only its 1920x1080 size matters for where the crop falls.
        ImageIO.write(new BufferedImage(1920, 1080, BufferedImage.TYPE_INT_RGB), "jpg", shot);
        String out = dir.resolve("head.jpg").toString();

        assertThat(service.cropCameraImageAsync(shot.getPath(), out).get(5, TimeUnit.SECONDS)).isEqualTo(out);
        BufferedImage head = ImageIO.read(new File(out));
        // The result is a portrait 756 x 1020 crop that keeps the full height of the head box.
        assertThat(head.getWidth()).isEqualTo(756);
        assertThat(head.getHeight()).isEqualTo(1020);
    }

    @Test
    void aTemplateWithoutPreviewFollowsTheSessionsCurrentTemplate(@TempDir Path dir) throws Exception {
        // no preview file for template 7: its image comes from the session's current template download
        Files.createDirectories(dir.resolve("Templates/preview"));
        Path first = Files.write(dir.resolve("Templates/first.png"), new byte[]{1});
        Path second = Files.write(dir.resolve("Templates/second.png"), new byte[]{2});
        service.settingService = mock(SettingService.class);
        when(service.settingService.getWorkingDir()).thenReturn(dir.toString());
        // Each session URL is this server URL plus /assets/template/ and a file name, and the test
        // expects that name to be looked up in workingDir/Templates; for example, first.png maps
        // to the first file written above.
        when(service.settingService.getServerUrl()).thenReturn("https://server");

        // Constant.session is global state; setting it twice with the same template id 7 shows
        // that the path is read from the session on every call rather than kept per id.
        Constant.session.setCurrentTemplateImageUrl("https://server/assets/template/first.png");
        assertThat(service.getTemplateImagePath(7)).isEqualTo(first.toString());
        Constant.session.setCurrentTemplateImageUrl("https://server/assets/template/second.png");
        assertThat(service.getTemplateImagePath(7)).isEqualTo(second.toString());
    }

    @Test
    void givesUpWhenNoShotArrives(@TempDir Path dir) {
        File empty = dir.toFile();

        // An exceptionally completed future wraps its cause in ExecutionException on get, while
        // the test's own 5-second limit would throw a bare TimeoutException, so this assertion
        // passes only when the service itself gives up.
        assertThatThrownBy(() -> service.waitForNewPhotoFile(empty, 1).get(5, TimeUnit.SECONDS))
                .isInstanceOf(ExecutionException.class)
                .hasCauseInstanceOf(TimeoutException.class);
    }
}

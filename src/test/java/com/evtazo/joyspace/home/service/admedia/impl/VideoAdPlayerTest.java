/*
 * Checks VideoAdPlayer against real video files written into a temporary directory. Each test
 * loads an item and registers an onFinished callback that completes a future with
 * System.nanoTime(). It then queues play on the JavaFX thread and asserts on the elapsed time or
 * on isPlaying. JUnit builds a fresh instance for each test, so every test gets its own player and
 * future, and tearDown disposes the player.
 */
package com.evtazo.joyspace.home.service.admedia.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.evtazo.joyspace.home.service.admedia.AdMediaItem;
import com.evtazo.joyspace.home.service.admedia.MediaType;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VideoAdPlayerTest {

    private final VideoAdPlayer player = new VideoAdPlayer();
    private final CompletableFuture<Long> finished = new CompletableFuture<>();

    @BeforeAll
    static void startFx() {
        // The assumption runs before Platform.startup, so without a display every test is skipped
        // instead of failing.
        assumeTrue(System.getenv("DISPLAY") != null, "no display for JavaFX");
        try {
            // Platform.startup throws IllegalStateException when the toolkit has already been
            // started in this JVM; the catch lets the class run anyway.
            Platform.startup(() -> { });
        } catch (IllegalStateException e) {
            // toolkit already running
        }
    }

    @AfterEach
    void tearDown() {
        player.dispose();
    }

    /** A one-second ad: 25 frames at 25 fps. */
    private AdMediaItem oneSecondAd(Path dir) throws Exception {
        File file = dir.resolve("ad.mp4").toFile();
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, 64, 48);
             Java2DFrameConverter converter = new Java2DFrameConverter()) {
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFrameRate(25);
            recorder.start();
            // 25 blank frames at 25 fps make one second of video, the length the timing bounds
            // below are built on.
            for (int i = 0; i < 25; i++) {
                recorder.record(converter.convert(new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR)));
            }
        }
        return ad(file);
    }

    private AdMediaItem ad(File file) {
        AdMediaItem item = new AdMediaItem();
        item.setType(MediaType.VIDEO);
        item.setFile(file);
        return item;
    }

    private long play(AdMediaItem item) throws Exception {
        player.load(item);
        player.setOnFinished(() -> finished.complete(System.nanoTime()));
        // The start time is taken before play is queued, so any FX-thread delay counts towards the
        // measured time; the upper bounds leave room for it.
        long start = System.nanoTime();
        Platform.runLater(player::play);
        return start;
    }

    @Test
    void playsAnAdAtTheRateOfItsFrames(@TempDir Path dir) throws Exception {
        long start = play(oneSecondAd(dir));

        long millis = TimeUnit.NANOSECONDS.toMillis(finished.get(10, TimeUnit.SECONDS) - start);
        assertThat(millis).isBetween(850L, 3000L);
    }

    @Test
    void goesOnFromWhereItWasPaused(@TempDir Path dir) throws Exception {
        long start = play(oneSecondAd(dir));
        // Paused at about 400 ms and held for 1000 ms, the remaining ~600 ms put the finish near
        // 400 + 1000 + 600 = 2000 ms, inside 1850 to 4000.
        Thread.sleep(400);
        Platform.runLater(player::pause);
        Thread.sleep(1000);
        assertThat(finished).isNotDone();
        Platform.runLater(player::play);

        long millis = TimeUnit.NANOSECONDS.toMillis(finished.get(10, TimeUnit.SECONDS) - start);
        assertThat(millis).isBetween(1850L, 4000L);
    }

    @Test
    void aFileThatIsNoVideoLeavesNothingToPlay(@TempDir Path dir) throws Exception {
        File broken = Files.write(dir.resolve("ad.mp4"), new byte[]{1, 2, 3}).toFile();
        player.load(ad(broken));
        // Here play runs on the test thread rather than through runLater, so isPlaying is read
        // right after the call returns.
        player.play();

        assertThat(player.isPlaying()).isFalse();
    }
}

/*
 * Plays a video file by decoding frames with FFmpeg through JavaCV on one background thread and
 * handing each frame to a JavaFX image view at its timestamp. load opens a grabber, and play
 * starts a decode loop on the single-thread executor. pause, stop or a new load end that loop
 * through shared flags and the volatile grabber field. Because the executor has one thread,
 * grabber release and new loops run only after the previous loop finishes. When the stream runs
 * out, the finish callback runs on the JavaFX thread.
 */
package com.evtazo.joyspace.home.service.admedia.impl;

import com.evtazo.joyspace.home.service.admedia.AdMediaItem;
import com.evtazo.joyspace.home.service.admedia.AdMediaPlayer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.JavaFXFrameConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoAdPlayer implements AdMediaPlayer {

    private static final Logger log = LoggerFactory.getLogger(VideoAdPlayer.class);

    private final ImageView imageView;
    private final StackPane container;
    private final JavaFXFrameConverter frameConverter;
    /**
     * A single thread runs both the decode loops and grabber release, so the two never run at once
     * on the same grabber.
     */
    private final ExecutorService executor;

    private final AtomicBoolean isPlaying = new AtomicBoolean(false);
    /**
     * isPlaying is cleared by both pause and stop, while isStopped is set only by stop and reset
     * by play; either one ends the loop.
     */
    private final AtomicBoolean isStopped = new AtomicBoolean(false);

    /**
     * The field is volatile so the decode thread sees at once when stop or load replaces or clears
     * the grabber.
     */
    private volatile FFmpegFrameGrabber grabber;
    private AdMediaItem currentItem;
    private Runnable onFinishedCallback;
    private double volume = 0.5;

    public VideoAdPlayer() {
        this.imageView = new ImageView();
        this.container = new StackPane(imageView);
        this.frameConverter = new JavaFXFrameConverter();
        this.executor = Executors.newSingleThreadExecutor();

        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);
        imageView.setCache(true);
        container.setStyle("-fx-background-color: black;");

        avutil.av_log_set_level(16);
    }

    @Override
    public void load(AdMediaItem item) {
        this.currentItem = item;
        this.volume = item.getVolume();
        // stop() ends any previous loop and has its grabber released on the decode thread.
        stop();
        try {
            grabber = new FFmpegFrameGrabber(item.getFile());
            // Frames are decoded to 24-bit BGR pixels before they are converted to JavaFX images.
            grabber.setPixelFormat(avutil.AV_PIX_FMT_BGR24);
            grabber.start();
            // getLengthInTime is in microseconds, so 15,000,000 logs as 15.0 s.
            log.debug("Video loaded: {}, duration: {}s, size: {}x{}",
                    item.getFile().getName(),
                    grabber.getLengthInTime() / 1000000.0,
                    grabber.getImageWidth(),
                    grabber.getImageHeight());
        } catch (Exception e) {
            log.error("Failed to load video: {}", item.getFile().getAbsolutePath(), e);
            // A grabber that failed to start is released, so play() finds no video.
            stop();
        }
    }

    @Override
    public void play() {
        // grabber is null before any load, after stop and after a failed load.
        if (grabber == null) {
            log.warn("No video loaded");
            return;
        }
        isPlaying.set(true);
        isStopped.set(false);

        // The view fades in over 500 ms on each play, including a resume after pause.
        FadeTransition fadeIn = new FadeTransition(Duration.millis(500), imageView);
        fadeIn.setFromValue(0);
        fadeIn.setToValue(1);
        fadeIn.play();

        // The loop gets the grabber as it is now, so a later load that replaces the field makes
        // the loop's identity check end it.
        FFmpegFrameGrabber loaded = grabber;
        executor.submit(() -> playLoop(loaded));
    }

    private void playLoop(FFmpegFrameGrabber grabber) {
        // Each frame is shown at its own timestamp, counted from the first frame of this loop, so a
        // resumed video goes on at its normal pace.
        long startMillis = -1;
        try {
            // The loop also ends once its grabber is no longer the loaded one (stop or load).
            while (isPlaying.get() && !isStopped.get() && this.grabber == grabber) {
                Frame frame = grabber.grabImage();
                if (frame == null) {
                    log.debug("Video playback completed: {}", currentItem.getFile().getName());
                    // At end of stream, isPlaying is cleared and the callback runs on the JavaFX
                    // thread, where the manager moves on to the next item.
                    Platform.runLater(() -> {
                        isPlaying.set(false);
                        if (onFinishedCallback != null) {
                            onFinishedCallback.run();
                        }
                    });
                    break;
                }

                if (startMillis < 0) {
                    // Timestamps are in microseconds. If the first frame read is at 2,000,000 (a
                    // resume two seconds in), startMillis becomes now minus 2000, so that frame
                    // shows at once and the next one, at 2,040,000, waits about 40 ms.
                    startMillis = System.currentTimeMillis() - frame.timestamp / 1000;
                }
                long wait = startMillis + frame.timestamp / 1000 - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }

                try {
                    // The converted image is published through runLater, and the frame is closed
                    // in finally even if conversion throws.
                    Image image = frameConverter.convert(frame);
                    if (image != null) {
                        Platform.runLater(() -> imageView.setImage(image));
                    }
                } finally {
                    frame.close();
                }
            }
        } catch (Exception e) {
            // Errors raised after pause or stop has cleared isPlaying are not logged.
            if (isPlaying.get()) {
                log.error("Video playback error", e);
            }
        }
    }

    @Override
    public void pause() {
        // The loop ends after its current frame; the grabber stays open where it is, so play()
        // goes on from there.
        isPlaying.set(false);
    }

    @Override
    public void stop() {
        isPlaying.set(false);
        isStopped.set(true);
        // The grabber is released on the decode thread, after a running loop has ended.
        FFmpegFrameGrabber stopped = grabber;
        grabber = null;
        if (stopped != null) {
            executor.submit(() -> {
                try {
                    stopped.stop();
                    stopped.release();
                } catch (Exception e) {
                    log.debug("Error stopping video grabber: {}", e.getMessage());
                }
            });
        }
        // The view is cleared on the JavaFX thread, so stop may be called from any thread.
        Platform.runLater(() -> {
            imageView.setImage(null);
            imageView.setOpacity(0);
        });
    }

    @Override
    public void setOnFinished(Runnable callback) {
        this.onFinishedCallback = callback;
    }

    @Override
    public Node getNode() {
        return container;
    }

    @Override
    public boolean isPlaying() {
        return isPlaying.get();
    }

    @Override
    public void dispose() {
        // shutdown still runs the release task that stop has just queued before the thread ends.
        stop();
        frameConverter.close();
        executor.shutdown();
    }

    public void setSize(double width, double height) {
        imageView.setFitWidth(width);
        imageView.setFitHeight(height);
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }

    public double getDuration() {
        // Length of the loaded video in seconds, or 0 when no video is loaded.
        if (grabber != null) {
            return grabber.getLengthInTime() / 1000000.0;
        }
        return 0;
    }
}

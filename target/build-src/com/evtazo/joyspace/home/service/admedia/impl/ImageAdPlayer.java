package com.evtazo.joyspace.home.service.admedia.impl;

import com.evtazo.joyspace.home.service.admedia.AdMediaItem;
import com.evtazo.joyspace.home.service.admedia.AdMediaPlayer;
import com.evtazo.joyspace.home.service.admedia.TransitionType;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.animation.Transition;
import javafx.animation.TranslateTransition;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows one image for the item's duration in seconds, then runs the finished callback. The entry
 * transition runs during that time and counts toward it.
 */
public class ImageAdPlayer implements AdMediaPlayer {

    private static final Logger log = LoggerFactory.getLogger(ImageAdPlayer.class);

    private final ImageView imageView;
    private final StackPane container;
    private Timeline timeline;
    private Transition transition;
    private Runnable onFinishedCallback;
    private boolean isPlaying = false;
    private AdMediaItem currentItem;

    public ImageAdPlayer() {
        this.imageView = new ImageView();
        this.container = new StackPane(imageView);
        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);
        imageView.setCache(true);
        container.setStyle("-fx-background-color: black;");
    }

    @Override
    public void load(AdMediaItem item) {
        // currentItem is set before stop() so that play() can reload the item if the view has no
        // image.
        this.currentItem = item;
        stop();
        try {
            // A load failure is only logged, so the caller still goes on to call play().
            Image image = new Image(item.getFile().toURI().toString());
            imageView.setImage(image);
            // The image starts fully transparent so that FADE begins from invisible. The other
            // transition types set opacity back to 1.
            imageView.setOpacity(0);
            log.debug("Image loaded: {}", item.getFile().getName());
        } catch (Exception e) {
            log.error("Failed to load image: {}", item.getFile().getAbsolutePath(), e);
        }
    }

    @Override
    public void play() {
        if (currentItem == null) {
            log.warn("No media item loaded");
            return;
        }

        if (imageView.getImage() == null) {
            log.warn("Image not loaded yet, loading now...");
            load(currentItem);
        }

        isPlaying = true;
        createTransition(currentItem.getTransition());

        // The hold time is the item's duration in seconds, so a duration of 5 keeps the image up
        // for 5 s. A new Timeline is built on every play(), so playing after a pause starts the
        // full duration again.
        timeline = new Timeline(new KeyFrame(Duration.seconds(currentItem.getDuration()), e -> {
            isPlaying = false;
            if (onFinishedCallback != null) {
                onFinishedCallback.run();
            }
        }));

        if (transition != null) {
            transition.play();
        } else {
            imageView.setOpacity(1);
        }
        timeline.play();
        log.debug("Image playback started: {}", currentItem.getFile().getName());
    }

    @Override
    public void pause() {
        if (timeline != null) timeline.pause();
        if (transition != null) transition.pause();
        isPlaying = false;
    }

    @Override
    public void stop() {
        // The fields are set to null so that later calls to pause() or stop() do not act on old
        // animations.
        if (timeline != null) {
            timeline.stop();
            timeline = null;
        }
        if (transition != null) {
            transition.stop();
            transition = null;
        }
        isPlaying = false;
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
        return isPlaying;
    }

    @Override
    public void dispose() {
        stop();
        imageView.setImage(null);
    }

    public void setSize(double width, double height) {
        imageView.setFitWidth(width);
        imageView.setFitHeight(height);
    }

    private void createTransition(TransitionType type) {
        // Translate and scale are reset first so that an earlier SLIDE or ZOOM cannot leave the
        // view offset or shrunk.
        imageView.setTranslateX(0);
        imageView.setScaleX(1.0);
        imageView.setScaleY(1.0);

        switch (type) {
            case FADE:
                transition = new FadeTransition(Duration.millis(800), imageView);
                ((FadeTransition) transition).setFromValue(0);
                ((FadeTransition) transition).setToValue(1);
                ((FadeTransition) transition).setInterpolator(Interpolator.EASE_IN);
                break;
            case SLIDE_LEFT:
                // The slide distance is the container width. Before layout that width is 0, so
                // 1920 is used instead.
                double slideWidth = container.getWidth() > 0 ? container.getWidth() : 1920;
                imageView.setTranslateX(slideWidth);
                transition = new TranslateTransition(Duration.millis(600), imageView);
                ((TranslateTransition) transition).setFromX(slideWidth);
                ((TranslateTransition) transition).setToX(0);
                ((TranslateTransition) transition).setInterpolator(Interpolator.EASE_OUT);
                imageView.setOpacity(1);
                break;
            case SLIDE_RIGHT:
                double slideWidthRight = container.getWidth() > 0 ? container.getWidth() : 1920;
                imageView.setTranslateX(-slideWidthRight);
                transition = new TranslateTransition(Duration.millis(600), imageView);
                ((TranslateTransition) transition).setFromX(-slideWidthRight);
                ((TranslateTransition) transition).setToX(0);
                ((TranslateTransition) transition).setInterpolator(Interpolator.EASE_OUT);
                imageView.setOpacity(1);
                break;
            case ZOOM:
                // The start scale is set before the transition plays, so no frame is drawn at full
                // size first.
                imageView.setScaleX(0.8);
                imageView.setScaleY(0.8);
                transition = new ScaleTransition(Duration.millis(600), imageView);
                ((ScaleTransition) transition).setFromX(0.8);
                ((ScaleTransition) transition).setFromY(0.8);
                ((ScaleTransition) transition).setToX(1.0);
                ((ScaleTransition) transition).setToY(1.0);
                ((ScaleTransition) transition).setInterpolator(Interpolator.EASE_OUT);
                imageView.setOpacity(1);
                break;
            default:
                transition = null;
                imageView.setOpacity(1);
                break;
        }
    }
}

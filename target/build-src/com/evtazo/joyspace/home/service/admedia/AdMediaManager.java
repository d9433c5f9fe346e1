package com.evtazo.joyspace.home.service.admedia;

import com.evtazo.joyspace.home.service.admedia.impl.ImageAdPlayer;
import com.evtazo.joyspace.home.service.admedia.impl.VideoAdPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;
import javafx.stage.Screen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one image player and one video player stacked in a single pane. Only one is visible at a
 * time, and pause and resume use that visibility to pick which player to act on.
 */
public class AdMediaManager {

    private static final Logger log = LoggerFactory.getLogger(AdMediaManager.class);

    private ImageAdPlayer imagePlayer;
    private VideoAdPlayer videoPlayer;
    private final StackPane container;

    private List<AdMediaItem> mediaList = new ArrayList<>();
    private int currentIndex = 0;

    private final AtomicBoolean isPlaying = new AtomicBoolean(false);
    private final AtomicBoolean isPaused = new AtomicBoolean(false);

    private static final String[] VIDEO_EXTENSIONS = {".mp4", ".avi", ".mkv", ".mov", ".webm", ".flv"};

    public AdMediaManager() {
        container = new StackPane();
        container.setStyle("-fx-background-color: black;");
        container.setPrefWidth(Double.MAX_VALUE);
        container.setPrefHeight(Double.MAX_VALUE);

        // Both players are sized to the full primary screen at construction. setSize can change
        // this later.
        double width = Screen.getPrimary().getBounds().getWidth();
        double height = Screen.getPrimary().getBounds().getHeight();

        log.info("Creating AdMediaManager with screen size: {}x{}", width, height);

        createPlayers(width, height);
    }

    private void createPlayers(double width, double height) {
        imagePlayer = new ImageAdPlayer();
        videoPlayer = new VideoAdPlayer();

        imagePlayer.setSize(width, height);
        videoPlayer.setSize(width, height);

        container.getChildren().addAll(imagePlayer.getNode(), videoPlayer.getNode());
        // The image player starts out visible, so a pause or resume before any video has played
        // goes to the image player.
        videoPlayer.getNode().setVisible(false);

        log.debug("Players created and added to container");
    }

    public void setMediaList(List<AdMediaItem> list) {
        // Playback is stopped before the list is replaced, so any playCurrentDirect already queued
        // sees isPlaying false and returns.
        stop();
        // The list is copied, so later changes to the caller's list do not affect playback. The
        // sort is stable, so items with equal sequence keep the caller's order.
        this.mediaList = new ArrayList<>(list);
        Collections.sort(this.mediaList, Comparator.comparingInt(AdMediaItem::getSequence));
        log.debug("Media list set, total items: {}", mediaList.size());
    }

    /**
     * Files that are missing or are not regular files are skipped without using up a sequence
     * number. For example, [a, missing, b] gives ids "0" and "1".
     */
    public void setMediaFiles(List<File> files, int defaultDuration) {
        List<AdMediaItem> items = new ArrayList<>();
        int sequence = 0;
        for (File file : files) {
            if (file.exists() && file.isFile()) {
                AdMediaItem item = new AdMediaItem();
                item.setId(String.valueOf(sequence));
                item.setFile(file);
                item.setSequence(sequence);
                item.setDuration(defaultDuration);
                item.setTransition(TransitionType.FADE);
                if (isVideoFile(file)) {
                    item.setType(MediaType.VIDEO);
                } else {
                    item.setType(MediaType.IMAGE);
                }
                items.add(item);
                sequence++;
            }
        }
        setMediaList(items);
    }

    /**
     * Playback always restarts from the first item. An empty list leaves the flags and index
     * unchanged.
     */
    public void start() {
        if (mediaList.isEmpty()) {
            log.warn("Media list is empty, nothing to play");
            return;
        }
        currentIndex = 0;
        isPlaying.set(true);
        isPaused.set(false);
        log.debug("Starting media playback, total items: {}", mediaList.size());
        // Players must be driven on the FX thread, so calls from other threads are deferred with
        // runLater.
        if (Platform.isFxApplicationThread()) {
            playCurrentDirect();
        } else {
            Platform.runLater(this::playCurrentDirect);
        }
    }

    public void pause() {
        isPaused.set(true);
        if (videoPlayer.getNode().isVisible()) {
            videoPlayer.pause();
        } else {
            imagePlayer.pause();
        }
        log.debug("Media playback paused");
    }

    public void resume() {
        if (isPaused.get()) {
            isPaused.set(false);
            if (videoPlayer.getNode().isVisible()) {
                videoPlayer.play();
            } else {
                imagePlayer.play();
            }
            log.debug("Media playback resumed");
        }
    }

    public void stop() {
        isPlaying.set(false);
        isPaused.set(false);
        if (imagePlayer != null) imagePlayer.stop();
        if (videoPlayer != null) videoPlayer.stop();
        log.debug("Media playback stopped");
    }

    public void next() {
        currentIndex++;
        if (currentIndex >= mediaList.size()) {
            currentIndex = 0;
        }
        if (Platform.isFxApplicationThread()) {
            playCurrentDirect();
        } else {
            Platform.runLater(this::playCurrentDirect);
        }
    }

    public void previous() {
        currentIndex--;
        if (currentIndex < 0) {
            currentIndex = mediaList.size() - 1;
        }
        if (Platform.isFxApplicationThread()) {
            playCurrentDirect();
        } else {
            Platform.runLater(this::playCurrentDirect);
        }
    }

    /**
     * onFinished increments the index past the end, and this clamp wraps it back to 0, which loops
     * the playlist. The clamp also covers a list that has become shorter.
     */
    private void playCurrentDirect() {
        if (!isPlaying.get() || mediaList.isEmpty()) {
            log.debug("Not playing or media list empty, skipping");
            return;
        }

        if (currentIndex >= mediaList.size()) {
            currentIndex = 0;
        }

        AdMediaItem item = mediaList.get(currentIndex);
        log.debug("Playing media item {}: {}", currentIndex, item.getFile().getName());

        // Both players are stopped before switching, so the previous item's timer or decode loop
        // cannot keep running.
        imagePlayer.stop();
        videoPlayer.stop();

        if (item.isVideo()) {
            playVideo(item);
        } else {
            playImage(item);
        }
    }

    private void playImage(AdMediaItem item) {
        videoPlayer.getNode().setVisible(false);
        imagePlayer.getNode().setVisible(true);

        imagePlayer.load(item);
        // The isPlaying check stops a finish that arrives after stop() from moving to the next
        // item.
        imagePlayer.setOnFinished(() -> {
            if (isPlaying.get()) {
                currentIndex++;
                if (Platform.isFxApplicationThread()) {
                    playCurrentDirect();
                } else {
                    Platform.runLater(this::playCurrentDirect);
                }
            }
        });
        imagePlayer.play();
        log.debug("Image playback started");
    }

    private void playVideo(AdMediaItem item) {
        imagePlayer.getNode().setVisible(false);
        videoPlayer.getNode().setVisible(true);

        videoPlayer.load(item);
        videoPlayer.setOnFinished(() -> {
            if (isPlaying.get()) {
                currentIndex++;
                if (Platform.isFxApplicationThread()) {
                    playCurrentDirect();
                } else {
                    Platform.runLater(this::playCurrentDirect);
                }
            }
        });
        videoPlayer.play();
        log.debug("Video playback started");
    }

    public Node getNode() {
        return container;
    }

    public boolean isPlaying() {
        return isPlaying.get();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public int getMediaCount() {
        return mediaList.size();
    }

    public void setSize(double width, double height) {
        if (imagePlayer != null) imagePlayer.setSize(width, height);
        if (videoPlayer != null) videoPlayer.setSize(width, height);
    }

    /**
     * The extension match ignores case. Any other extension is treated as an image.
     */
    private boolean isVideoFile(File file) {
        String name = file.getName().toLowerCase();
        for (String ext : VIDEO_EXTENSIONS) {
            if (name.endsWith(ext)) return true;
        }
        return false;
    }

    /**
     * The players are set to null here, so the manager must not be started, paused or stepped
     * after dispose.
     */
    public void dispose() {
        stop();
        if (imagePlayer != null) {
            imagePlayer.dispose();
            imagePlayer = null;
        }
        if (videoPlayer != null) {
            videoPlayer.dispose();
            videoPlayer = null;
        }
        log.info("AdMediaManager disposed");
    }
}

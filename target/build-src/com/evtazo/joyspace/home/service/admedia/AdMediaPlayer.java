package com.evtazo.joyspace.home.service.admedia;

import javafx.scene.Node;

/**
 * Shared contract for one kind of media. The callback set with setOnFinished runs when an item
 * reaches its end.
 */
public interface AdMediaPlayer {
    void load(AdMediaItem item);

    void play();

    void pause();

    void stop();

    void setOnFinished(Runnable callback);

    Node getNode();

    boolean isPlaying();

    void dispose();
}

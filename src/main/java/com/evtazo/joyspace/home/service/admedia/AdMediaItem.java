/*
 * A mutable description of one ad item, built either empty or through the seven-argument
 * constructor. isVideo compares the type with MediaType.VIDEO, so an item without a type counts as
 * not a video.
 */
package com.evtazo.joyspace.home.service.admedia;

import java.io.File;

/**
 * One ad image or video: shown for duration seconds (images), played in sequence order.
 */
public class AdMediaItem {
    private String id;
    private MediaType type;
    private File file;
    private int duration;
    private int width;
    private int height;
    private int sequence;
    /**
     * Starts at 0.5; no method in this class changes it, so every item reports 0.5 from getVolume.
     */
    private double volume = 0.5;
    /**
     * Left null by both constructors until setTransition is called.
     */
    private TransitionType transition;

    /**
     * Leaves duration and sequence at 0, and id, type and file null, until their setters run.
     */
    public AdMediaItem() {
    }

    /**
     * width and height are the media's own size in pixels, 0 when not known.
     */
    public AdMediaItem(String id, MediaType type, File file, int duration, int width, int height, int sequence) {
        this.id = id;
        this.type = type;
        this.file = file;
        this.duration = duration;
        this.width = width;
        this.height = height;
        this.sequence = sequence;
    }

    public boolean isVideo() {
        return type == MediaType.VIDEO;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(MediaType type) {
        this.type = type;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public double getVolume() {
        return volume;
    }

    public TransitionType getTransition() {
        return transition;
    }

    public void setTransition(TransitionType transition) {
        this.transition = transition;
    }
}

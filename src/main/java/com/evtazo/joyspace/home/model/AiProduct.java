/*
 * A mutable bean for list cells. Only imageUrl is a JavaFX property: its getter and setter go
 * through it, so a cell bound to imageUrlProperty() is notified when setImageUrl changes the path.
 */
package com.evtazo.joyspace.home.model;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A product shown in the kiosk's product lists. price is in yuan. imageUrl is the local path of
 * the thumbnail, observable so that cells reload once a download finishes; placeholderImageUrl is
 * shown while the thumbnail is missing.
 */
public class AiProduct {
    private Long id;
    private String name;
    private double price;
    /**
     * Final, so listeners attached through imageUrlProperty() stay attached for the object's life.
     * Setting the same path again fires no change listener, and setting it while the property is
     * bound throws.
     */
    private final StringProperty imageUrl = new SimpleStringProperty();
    private String placeholderImageUrl;
    private boolean downloading;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getImageUrl() {
        return imageUrl.get();
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl.set(imageUrl);
    }

    public StringProperty imageUrlProperty() {
        return imageUrl;
    }

    public String getPlaceholderImageUrl() {
        return placeholderImageUrl;
    }

    public void setPlaceholderImageUrl(String placeholderImageUrl) {
        this.placeholderImageUrl = placeholderImageUrl;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }
}

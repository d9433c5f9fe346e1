package com.evtazo.joyspace.home.model;

import java.util.Objects;

public class OrderItemInput {

    private Long productId;

    private Integer copies;

    private String url;

    private Boolean download=false;

    public Long getProductId() {
        return productId;
    }

    public void setProductId(Long productId) {
        this.productId = productId;
    }

    public Integer getCopies() {
        return copies;
    }

    public void setCopies(Integer copies) {
        this.copies = copies;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Boolean getDownload() {
        return download;
    }

    public void setDownload(Boolean download) {
        this.download = download;
    }

    /**
     * Equality covers all four fields, including url and download.
     */
    @Override
    public boolean equals(Object o) {
        // getClass() is compared, so a subclass instance is never equal to a plain OrderItemInput.
        if (o == null || getClass() != o.getClass()) return false;
        OrderItemInput that = (OrderItemInput) o;
        return Objects.equals(productId, that.productId) && Objects.equals(copies, that.copies) && Objects.equals(url, that.url) && Objects.equals(download, that.download);
    }

    @Override
    public int hashCode() {
        // Hashed over the same fields as equals. Don't mutate an item while it sits in a hash set
        // or map.
        return Objects.hash(productId, copies, url, download);
    }
}

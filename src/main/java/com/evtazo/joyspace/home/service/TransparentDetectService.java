/*
 * Declares the detection contract and its two result types. A caller passes an image path, and
 * optionally a threshold ratio, and gets back a DetectResult. It holds the image size, the two
 * flags, a message and the found rectangles split into valid and ignored. RectInfo is immutable;
 * DetectResult is a mutable bean that an implementation fills through its setters.
 */
package com.evtazo.joyspace.home.service;

import java.util.List;

/**
 * 透明区域检测服务：找出PNG图片中的透明区域（模板中放照片的位置）
 */
public interface TransparentDetectService {

    /**
     * Uses the default threshold ratio.
     */
    DetectResult detectTransparentRegions(String imagePath);

    /**
     * A region is kept when its width and height both reach thresholdRatio of the image's.
     */
    DetectResult detectTransparentRegions(String imagePath, double thresholdRatio);

    /**
     * A rectangle in image pixels.
     */
    class RectInfo {
        /**
         * Final fields, so a rectangle cannot change once built and can be shared between result
         * lists.
         */
        private final int x;
        private final int y;
        private final int width;
        private final int height;

        public RectInfo(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * Outcome of one detection; message explains a rejection or sums up the regions found.
     */
    class DetectResult {
        /**
         * Both flags start false, so a fresh result reads as an image with neither an alpha
         * channel nor a transparent region until an implementation sets them.
         */
        private boolean hasAlphaChannel;
        private boolean hasTransparentRegion;
        private String message;
        private int imageWidth;
        private int imageHeight;
        /**
         * Both lists start null and stay null unless a setter runs. The setters store the given
         * list itself, so later changes to that list show through the result.
         */
        private List<RectInfo> validRects;
        private List<RectInfo> ignoredRects;

        public boolean isHasAlphaChannel() {
            return hasAlphaChannel;
        }

        public void setHasAlphaChannel(boolean hasAlphaChannel) {
            this.hasAlphaChannel = hasAlphaChannel;
        }

        public boolean isHasTransparentRegion() {
            return hasTransparentRegion;
        }

        public void setHasTransparentRegion(boolean hasTransparentRegion) {
            this.hasTransparentRegion = hasTransparentRegion;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public int getImageWidth() {
            return imageWidth;
        }

        public void setImageWidth(int imageWidth) {
            this.imageWidth = imageWidth;
        }

        public int getImageHeight() {
            return imageHeight;
        }

        public void setImageHeight(int imageHeight) {
            this.imageHeight = imageHeight;
        }

        public List<RectInfo> getValidRects() {
            return validRects;
        }

        public void setValidRects(List<RectInfo> validRects) {
            this.validRects = validRects;
        }

        public List<RectInfo> getIgnoredRects() {
            return ignoredRects;
        }

        public void setIgnoredRects(List<RectInfo> ignoredRects) {
            this.ignoredRects = ignoredRects;
        }
    }
}

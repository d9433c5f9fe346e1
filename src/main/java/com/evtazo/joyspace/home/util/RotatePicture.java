/*
 * Works out the bounding box of the turned picture from the absolute sine and cosine, then draws
 * the source, rotated about its centre, into a new image of that size.
 */
package com.evtazo.joyspace.home.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Rotates a picture by a whole number of degrees (clockwise) about its centre; the result is
 * sized to hold the whole rotated picture.
 */
public class RotatePicture {

    public static BufferedImage Rotate(BufferedImage src, int angel) {
        double radians = Math.toRadians(angel);
        double sin = Math.abs(Math.sin(radians));
        double cos = Math.abs(Math.cos(radians));
        int width = src.getWidth();
        int height = src.getHeight();
        // Example: a 100x50 source at 90 degrees has sin 1 and cos about 0, so the result is
        // 50x100. At 45 degrees both sides are 100*0.707 + 50*0.707, which rounds to 106.
        int newWidth = (int) Math.round(width * cos + height * sin);
        int newHeight = (int) Math.round(width * sin + height * cos);

        // The BufferedImage constructor rejects TYPE_CUSTOM, so such sources fall back to ARGB.
        // Any other source type is kept, so the uncovered corners are transparent only when that
        // type has alpha.
        int type = src.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : src.getType();
        BufferedImage result = new BufferedImage(newWidth, newHeight, type);
        Graphics2D g2 = result.createGraphics();
        try {
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // The translation is applied before the rotation. The rotation turns the picture about
            // the source centre, and the shift of half the size difference then moves that centre
            // to the middle of the new image.
            g2.translate((newWidth - width) / 2.0, (newHeight - height) / 2.0);
            g2.rotate(radians, width / 2.0, height / 2.0);
            g2.drawImage(src, 0, 0, null);
        } finally {
            // Disposing in finally releases the graphics context even when drawing throws.
            g2.dispose();
        }
        return result;
    }
}

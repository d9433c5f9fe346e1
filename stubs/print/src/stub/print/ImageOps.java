// Part of the JoySpacePrint.exe stand-in: its image operations.
package stub.print;

import com.fasterxml.jackson.databind.JsonNode;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ConvolveOp;
import java.awt.image.DataBuffer;
import java.awt.image.Kernel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Image work of the JoySpacePrint.exe stand-in (in place of its image library), on ARGB images.
 */
final class ImageOps {

    private ImageOps() {
    }

    /** The image file decoded into a copy of {@link #copy}'s kind. */
    static BufferedImage read(String fileName) throws IOException {
        BufferedImage img = ImageIO.read(new File(fileName));
        if (img == null) {
            throw new IllegalArgumentException("not an image: " + fileName);
        }
        return copy(img);
    }

    static BufferedImage copy(BufferedImage src) {
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setComposite(AlphaComposite.Src);
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return out;
    }

    /** "rgba(r,g,b,a)" (a 0-255, or 0-1 with a point), "rgb(r,g,b)", "#rrggbb[aa]" or a colour name (white, black, ...). */
    static Color color(String s) {
        s = s == null ? "" : s.trim().toLowerCase();
        if (s.startsWith("rgb")) {
            String[] p = s.substring(s.indexOf('(') + 1, s.lastIndexOf(')')).split(",");
            int a = 255;
            if (p.length > 3) {
                double v = Double.parseDouble(p[3].trim());
                a = (int) Math.round(p[3].contains(".") ? v * 255 : v);
            }
            return new Color(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()), a);
        }
        if (s.startsWith("#")) {
            long v = Long.parseLong(s.substring(1), 16);
            return s.length() == 9
                    ? new Color((int) (v >> 24) & 255, (int) (v >> 16) & 255, (int) (v >> 8) & 255, (int) v & 255)
                    : new Color((int) v);
        }
        if (s.isEmpty() || s.equals("none") || s.equals("transparent")) {
            return new Color(0, 0, 0, 0);
        }
        try {
            return (Color) Color.class.getField(s.replace("grey", "gray").toUpperCase()).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("colour " + s);
        }
    }

    static BufferedImage rotate(BufferedImage src, double degrees, Color background) {
        double r = Math.toRadians(degrees), sin = Math.abs(Math.sin(r)), cos = Math.abs(Math.cos(r));
        int w = (int) Math.round(src.getWidth() * cos + src.getHeight() * sin);
        int h = (int) Math.round(src.getWidth() * sin + src.getHeight() * cos);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setComposite(AlphaComposite.Src);
        g.setColor(background);
        g.fillRect(0, 0, w, h);
        g.setComposite(AlphaComposite.SrcOver);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, degrees % 90 == 0
                ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR : RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.translate(w / 2.0, h / 2.0);
        g.rotate(r);
        g.translate(-src.getWidth() / 2.0, -src.getHeight() / 2.0);
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return out;
    }

    /** Halves with bilinear filtering while more than twice too large, then bicubic to the exact size. */
    static BufferedImage resize(BufferedImage src, int w, int h) {
        if (w <= 0 || h <= 0) {
            throw new IllegalArgumentException("size " + w + "x" + h);
        }
        BufferedImage cur = src;
        while (cur.getWidth() / 2 >= w && cur.getHeight() / 2 >= h) {
            cur = scale(cur, cur.getWidth() / 2, cur.getHeight() / 2, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        }
        return scale(cur, w, h, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    }

    private static BufferedImage scale(BufferedImage src, int w, int h, Object interpolation) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setComposite(AlphaComposite.Src);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    /** Brightness, saturation and hue in percent (100 = unchanged) on HSL, as the image library's modulate. */
    static void modulate(BufferedImage img, double brightness, double saturation, double hue) {
        double dh = (hue - 100) / 200.0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int argb = img.getRGB(x, y);
                double[] hsl = hsl(argb);
                hsl[0] = ((hsl[0] + dh) % 1 + 1) % 1;
                hsl[1] = clamp01(hsl[1] * saturation / 100);
                hsl[2] = clamp01(hsl[2] * brightness / 100);
                img.setRGB(x, y, (argb & 0xff000000) | rgb(hsl));
            }
        }
    }

    /** Unsharp mask with a Gaussian of sigma (kernel half-width radius, 0 = 3 sigma); adaptive weights it by edge strength. */
    static BufferedImage sharpen(BufferedImage img, int radius, double sigma, boolean adaptive) {
        if (sigma <= 0) {
            sigma = Math.max(radius, 1) / 2.0;
        }
        int r = radius > 0 ? radius : (int) Math.ceil(3 * sigma);
        float[] k = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++) {
            sum += k[i + r] = (float) Math.exp(-i * i / (2 * sigma * sigma));
        }
        for (int i = 0; i < k.length; i++) {
            k[i] /= sum;
        }
        BufferedImage blur = new ConvolveOp(new Kernel(k.length, 1, k), ConvolveOp.EDGE_NO_OP, null).filter(img, null);
        blur = new ConvolveOp(new Kernel(1, k.length, k), ConvolveOp.EDGE_NO_OP, null).filter(blur, null);
        BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int a = img.getRGB(x, y), b = blur.getRGB(x, y), v = a & 0xff000000;
                double weight = 1;
                if (adaptive) {
                    weight = Math.min(1, Math.abs(lum(a) - lum(b)) / 16.0);
                }
                for (int s = 0; s < 24; s += 8) {
                    int ca = (a >> s) & 255, cb = (b >> s) & 255;
                    v |= clamp255(ca + weight * (ca - cb)) << s;
                }
                out.setRGB(x, y, v);
            }
        }
        return out;
    }

    /**
     * Automatic correction by the optimizer parameters: tint removal (grey world), contrast (levels
     * stretched between the 0.5% and 99.5% channel-value points), exposure toward mid grey (iStrength),
     * vibrancy (saturation raised most where it is low) and sharpening.
     */
    static BufferedImage optimize(BufferedImage img, JsonNode p) {
        int w = img.getWidth(), h = img.getHeight();
        int[] hist = new int[256];
        double[] mean = new double[3];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = img.getRGB(x, y);
                for (int i = 0; i < 3; i++) {
                    hist[(c >> (16 - 8 * i)) & 255]++;
                    mean[i] += (c >> (16 - 8 * i)) & 255;
                }
            }
        }
        double n = (double) w * h, grey = (mean[0] + mean[1] + mean[2]) / 3 / n;
        double[] gain = {1, 1, 1};
        if (p.path("bAbnormalTintRemoval").asBoolean()) {
            double t = p.path("fTintScale").asDouble(1) > 0 ? Math.min(1, p.path("fTintScale").asDouble(1)) : 1;
            for (int i = 0; i < 3; i++) {
                gain[i] = 1 + t * (grey / Math.max(1, mean[i] / n) - 1);
            }
        }
        double lo = 0, hi = 255;
        if (p.path("bContrast").asBoolean()) {
            double amount = p.path("iContrast").asInt(100) > 0 ? p.path("iContrast").asInt(100) / 100.0 : 1;
            lo = amount * percentile(hist, 3 * n * 0.005);
            hi = 255 - amount * (255 - percentile(hist, 3 * n * 0.995));
        }
        double gamma = 1;
        int strength = p.path("iStrength").asInt(0);
        if (strength > 0 && grey > 0 && grey < 255) {
            gamma = 1 + Math.min(1, strength / 100.0) * (Math.log(0.5) / Math.log(grey / 255) - 1);
        }
        double vibrancy = p.path("bVibrancy").asBoolean() ? p.path("iVibrancy").asInt(0) / 100.0 : 0;
        int[] lut = new int[256];
        for (int i = 0; i < 256; i++) {
            lut[i] = clamp255(255 * Math.pow(clamp01((i - lo) / Math.max(1, hi - lo)), 1 / gamma));
        }
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = img.getRGB(x, y), v = c & 0xff000000;
                for (int i = 0; i < 3; i++) {
                    v |= lut[clamp255(((c >> (16 - 8 * i)) & 255) * gain[i])] << (16 - 8 * i);
                }
                if (vibrancy != 0) {
                    double[] hsl = hsl(v);
                    hsl[1] = clamp01(hsl[1] + vibrancy * hsl[1] * (1 - hsl[1]));
                    v = (v & 0xff000000) | rgb(hsl);
                }
                out.setRGB(x, y, v);
            }
        }
        return p.path("bSharpen").asBoolean() ? sharpen(out, 1, 1, true) : out;
    }

    /**
     * Converts the pixels from the source profile (sRGB when none is named) into the destination
     * (printer) profile; the result holds the device values, as sent to the printer. Alpha is kept.
     */
    static void colorTransform(BufferedImage img, String srcIcc, String dstIcc) throws IOException {
        ColorSpace src = srcIcc == null || srcIcc.isBlank() ? ColorSpace.getInstance(ColorSpace.CS_sRGB)
                : new ICC_ColorSpace(ICC_Profile.getInstance(srcIcc));
        ColorSpace dst = new ICC_ColorSpace(ICC_Profile.getInstance(dstIcc));
        if (src.getNumComponents() != 3 || dst.getNumComponents() != 3) {
            throw new IllegalArgumentException("only RGB profiles can be applied to the image");
        }
        int w = img.getWidth(), h = img.getHeight();
        WritableRaster in = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, w, h, 3, null);
        WritableRaster out = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, w, h, 3, null);
        int[] px = new int[3];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = img.getRGB(x, y);
                px[0] = (c >> 16) & 255;
                px[1] = (c >> 8) & 255;
                px[2] = c & 255;
                in.setPixel(x, y, px);
            }
        }
        new ColorConvertOp(src, dst, null).filter(in, out);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out.getPixel(x, y, px);
                img.setRGB(x, y, (img.getRGB(x, y) & 0xff000000) | px[0] << 16 | px[1] << 8 | px[2]);
            }
        }
    }

    /** Writes by format (png, jpg/jpeg at quality 95, bmp, ...); formats without alpha get a white background. */
    static void write(BufferedImage img, File file, String format) throws IOException {
        String f = format == null || format.isBlank() ? "png" : format.toLowerCase();
        if (f.equals("jpg")) {
            f = "jpeg";
        }
        if (file.getAbsoluteFile().getParentFile() != null) {
            file.getAbsoluteFile().getParentFile().mkdirs();
        }
        BufferedImage out = img;
        if (!f.equals("png") && !f.equals("tiff") && !f.equals("gif")) {
            out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.drawImage(img, 0, 0, Color.WHITE, null);
            g.dispose();
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName(f).next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        if (f.equals("jpeg")) {
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(0.95f);
        }
        file.delete();
        try (ImageOutputStream os = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(os);
            writer.write(null, new IIOImage(out, null, null), param);
        } finally {
            writer.dispose();
        }
    }

    private static double percentile(int[] hist, double count) {
        double seen = 0;
        for (int i = 0; i < 256; i++) {
            seen += hist[i];
            if (seen >= count) {
                return i;
            }
        }
        return 255;
    }

    private static double lum(int c) {
        return 0.299 * ((c >> 16) & 255) + 0.587 * ((c >> 8) & 255) + 0.114 * (c & 255);
    }

    private static double[] hsl(int c) {
        double r = ((c >> 16) & 255) / 255.0, g = ((c >> 8) & 255) / 255.0, b = (c & 255) / 255.0;
        double max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b)), l = (max + min) / 2, d = max - min;
        if (d == 0) {
            return new double[]{0, 0, l};
        }
        double s = l > 0.5 ? d / (2 - max - min) : d / (max + min);
        double h = max == r ? (g - b) / d + (g < b ? 6 : 0) : max == g ? (b - r) / d + 2 : (r - g) / d + 4;
        return new double[]{h / 6, s, l};
    }

    private static int rgb(double[] hsl) {
        double h = hsl[0], s = hsl[1], l = hsl[2];
        double q = l < 0.5 ? l * (1 + s) : l + s - l * s, p = 2 * l - q;
        return clamp255(255 * hue(p, q, h + 1 / 3.0)) << 16 | clamp255(255 * hue(p, q, h)) << 8 | clamp255(255 * hue(p, q, h - 1 / 3.0));
    }

    private static double hue(double p, double q, double t) {
        t = (t % 1 + 1) % 1;
        return t < 1 / 6.0 ? p + (q - p) * 6 * t : t < 0.5 ? q : t < 2 / 3.0 ? p + (q - p) * (2 / 3.0 - t) * 6 : p;
    }

    private static double clamp01(double v) {
        return Math.max(0, Math.min(1, v));
    }

    private static int clamp255(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }
}

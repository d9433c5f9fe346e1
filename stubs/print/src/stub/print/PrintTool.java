// Stand-in for JoySpacePrint.exe (print and image helper), over the stand-in printers.
package stub.print;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Stand-in for JoySpacePrint.exe, the print and image helper the program starts per PrintProcess.
 * It reads one JSON command a line ({"action": ..., fields}) and writes one JSON reply line
 * ({"result": 0 = ok, "data": ...}); errors go to stderr with a non-zero result. Images and Cairo
 * surfaces are held by id in one table (Java2D does the work); printing goes to the stand-in
 * printers of {@link Printers}, each page written as a PNG into the printer's folder.
 */
public final class PrintTool {

    private static final ObjectMapper JSON = new ObjectMapper();

    /** An image or surface held by id, with the Cairo drawing state (transform, device clip). */
    private static final class Held {
        BufferedImage img;
        AffineTransform tx = new AffineTransform();
        Shape clip;
        final Deque<Object[]> saved = new ArrayDeque<>();

        Held(BufferedImage img) {
            this.img = img;
        }
    }

    private final Map<Integer, Held> held = new HashMap<>();
    private int nextId = 1;

    private Printers.Printer printer;
    private boolean opened;
    private String[] paper;
    private boolean landscape;
    private String job;
    private int pageNo;
    private BufferedImage page;

    static void run(PrintStream out) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        PrintTool tool = new PrintTool();
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) {
                continue;
            }
            ObjectNode reply = JSON.createObjectNode();
            String action = "";
            try {
                JsonNode cmd = JSON.readTree(line);
                action = cmd.path("action").asText();
                JsonNode data = tool.handle(action, cmd);
                reply.put("result", 0);
                if (data != null) {
                    reply.set("data", data);
                }
            } catch (Exception e) {
                System.err.println("JoySpacePrint stand-in: " + action + " failed: " + e);
                reply.put("result", 1);
            }
            out.println(JSON.writeValueAsString(reply));
            if ("Exit".equals(action)) {
                return;
            }
        }
    }

    private JsonNode handle(String action, JsonNode c) throws Exception {
        switch (action) {
            // images
            case "ReadImage": {
                BufferedImage img = ImageOps.read(c.path("fileName").asText());
                int id = hold(img);
                return obj("imageId", id, "width", img.getWidth(), "height", img.getHeight());
            }
            case "PingImage": {
                try (ImageInputStream in = ImageIO.createImageInputStream(new File(c.path("fileName").asText()))) {
                    ImageReader r = ImageIO.getImageReaders(in).next();
                    r.setInput(in);
                    ObjectNode o = obj("width", r.getWidth(0), "height", r.getHeight(0));
                    o.put("type", r.getFormatName().toUpperCase());
                    r.dispose();
                    return o;
                }
            }
            case "RemoveImageProfiles":
                // Decoded pixels are held in plain sRGB with no embedded profile or metadata, so
                // there is nothing left to strip; the image must exist.
                held(c.path("imageId").asInt());
                return null;
            case "RotateImage":
                return modified(c, ImageOps.rotate(held(c.path("imageId").asInt()).img,
                        c.path("angle").asDouble(), ImageOps.color(c.path("backgroundColor").asText())));
            case "ResizeImage":
                return modified(c, ImageOps.resize(held(c.path("imageId").asInt()).img,
                        c.path("width").asInt(), c.path("height").asInt()));
            case "CropImage": {
                BufferedImage src = held(c.path("imageId").asInt()).img;
                Rectangle2D r = new Rectangle2D.Double(c.path("cropX").asInt(), c.path("cropY").asInt(),
                        c.path("width").asInt(), c.path("height").asInt())
                        .createIntersection(new Rectangle2D.Double(0, 0, src.getWidth(), src.getHeight()));
                if (r.isEmpty()) {
                    throw new IllegalArgumentException("crop outside the image");
                }
                return modified(c, ImageOps.copy(src.getSubimage((int) r.getX(), (int) r.getY(),
                        (int) r.getWidth(), (int) r.getHeight())));
            }
            case "ModulateImage":
                ImageOps.modulate(held(c.path("imageId").asInt()).img, c.path("brightness").asDouble(),
                        c.path("saturation").asDouble(), c.path("hue").asDouble());
                return null;
            case "SharpenImage": {
                Held h = held(c.path("imageId").asInt());
                h.img = ImageOps.sharpen(h.img, c.path("radius").asInt(), c.path("sigma").asDouble(), c.path("adaptive").asBoolean());
                return null;
            }
            case "OptimizeImage": {
                Held h = held(c.path("imageId").asInt());
                h.img = ImageOps.optimize(h.img, c.path("params"));
                return null;
            }
            case "ColorTransform":
                ImageOps.colorTransform(held(c.path("imageId").asInt()).img, c.path("srcIccFile").asText(),
                        c.path("dstIccFile").asText());
                return null;
            case "WriteImage": {
                int id = c.path("imageId").asInt();
                ImageOps.write(held(id).img, new File(c.path("fileName").asText()), c.path("format").asText());
                if (c.path("destroyAfterWrite").asBoolean()) {
                    held.remove(id);
                }
                return null;
            }
            case "DestroyImage":
            case "CairoDestroySurface":
                held.remove(c.has("imageId") ? c.path("imageId").asInt() : c.path("surfaceId").asInt());
                return null;
            // Cairo surfaces
            case "CairoCreateSurface": {
                BufferedImage img = new BufferedImage(c.path("width").asInt(), c.path("height").asInt(), BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = img.createGraphics();
                g.setComposite(AlphaComposite.Src);
                g.setColor(ImageOps.color(c.path("background").asText()));
                g.fillRect(0, 0, img.getWidth(), img.getHeight());
                g.dispose();
                return obj("surfaceId", hold(img));
            }
            case "CairoLoadSurfaceFromPNG":
                return obj("surfaceId", hold(ImageOps.read(c.path("fileName").asText())));
            // Only the transform and clip are pushed here and popped by CairoRestore, whereas
            // cairo_save in Cairo keeps the whole graphics state, including source, operator and
            // line settings; a restore with nothing saved makes the pop throw, so that command
            // answers with a non-zero result.
            case "CairoSave": {
                Held h = held(c.path("surfaceId").asInt());
                h.saved.push(new Object[]{new AffineTransform(h.tx), h.clip});
                return null;
            }
            case "CairoRestore": {
                Held h = held(c.path("surfaceId").asInt());
                Object[] s = h.saved.pop();
                h.tx = (AffineTransform) s[0];
                h.clip = (Shape) s[1];
                return null;
            }
            case "CairoClip": {
                Held h = held(c.path("surfaceId").asInt());
                Area a = new Area(h.tx.createTransformedShape(new Rectangle2D.Double(c.path("x").asDouble(),
                        c.path("y").asDouble(), c.path("width").asDouble(), c.path("height").asDouble())));
                if (h.clip != null) {
                    a.intersect(new Area(h.clip));
                }
                h.clip = a;
                return null;
            }
            case "CairoTranslate":
                held(c.path("surfaceId").asInt()).tx.translate(c.path("tx").asDouble(), c.path("ty").asDouble());
                return null;
            case "CairoRotate":
                held(c.path("surfaceId").asInt()).tx.rotate(Math.toRadians(c.path("angle").asDouble()),
                        c.path("cx").asDouble(), c.path("cy").asDouble());
                return null;
            case "CairoDrawImage": {
                Held t = held(c.path("targetSurfaceId").asInt());
                Graphics2D g = t.img.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setClip(t.clip);
                g.transform(t.tx);
                draw(g, held(c.path("srcSurfaceId").asInt()).img, c.path("x").asDouble(), c.path("y").asDouble(),
                        c.path("width").asDouble(), c.path("height").asDouble());
                g.dispose();
                return null;
            }
            case "CairoSaveSurfaceToPNG":
                ImageOps.write(held(c.path("surfaceId").asInt()).img, new File(c.path("fileName").asText()), "png");
                return null;
            // printers
            case "SetPrinterName": {
                Printers.Printer p = Printers.get(c.path("printerName").asText());
                if (p == null) {
                    throw new IllegalArgumentException("no printer " + c.path("printerName").asText());
                }
                printer = p;
                opened = false;
                landscape = false;
                paper = paperById(p.get("currentPaper", ""));
                return null;
            }
            case "OpenPrinter":
                printer = Printers.get(printer().name);
                if (printer == null || printer.offline()) {
                    throw new IllegalStateException("printer missing or offline");
                }
                opened = true;
                return null;
            case "ClosePrinter":
                opened = false;
                return null;
            case "GetSupportedPaperSizes": {
                ArrayNode list = JSON.createArrayNode();
                for (String s : printer().get("papers", "").split(";")) {
                    String[] p = s.split(":");
                    ObjectNode o = list.addObject();
                    o.put("paperId", Short.parseShort(p[0]));
                    o.put("paperName", p[1]);
                    o.put("paperWidth", Double.parseDouble(p[2]));
                    o.put("paperLength", Double.parseDouble(p[3]));
                    o.put("current", paper != null && paper[0].equals(p[0]));
                }
                return list;
            }
            case "SetPaperSize": {
                String[] p = paperById(c.path("paperId").asText());
                if (p == null) {
                    throw new IllegalArgumentException("unknown paper " + c.path("paperId").asText());
                }
                paper = p;
                return null;
            }
            case "SetPaperOrientation": {
                String o = c.path("orientation").asText().toLowerCase();
                if (!o.equals("portrait") && !o.equals("landscape")) {
                    throw new IllegalArgumentException("orientation " + o);
                }
                landscape = o.equals("landscape");
                return null;
            }
            case "StartDoc":
                if (!opened) {
                    throw new IllegalStateException("printer not open");
                }
                job = c.path("jobName").asText();
                pageNo = 0;
                return null;
            case "StartPage":
                startPage();
                return null;
            case "PrintImage": {
                if (page == null) {
                    throw new IllegalStateException("no page started");
                }
                // x, y, w, h are millimetres on the oriented page
                double mm = printer.getInt("resolution", 300) / 25.4;
                Graphics2D g = page.createGraphics();
                draw(g, held(c.path("imageId").asInt()).img, c.path("x").asDouble() * mm, c.path("y").asDouble() * mm,
                        c.path("w").asDouble() * mm, c.path("h").asDouble() * mm);
                g.dispose();
                return null;
            }
            case "EndPage":
                endPage();
                return null;
            case "EndDoc":
                if (job == null) {
                    throw new IllegalStateException("no document started");
                }
                job = null;
                return null;
            case "PrintPDF":
                printPdf(c);
                return null;
            case "Exit":
                return null;
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
    }

    private Printers.Printer printer() {
        if (printer == null) {
            throw new IllegalStateException("no printer set");
        }
        return printer;
    }

    private String[] paperById(String id) {
        for (String s : printer().get("papers", "").split(";")) {
            if (s.startsWith(id + ":")) {
                return s.split(":");
            }
        }
        return null;
    }

    /** The printable page in device pixels, after the orientation. */
    private int[] pix() {
        if (paper == null) {
            throw new IllegalStateException("no paper size set");
        }
        double res = printer().getInt("resolution", 300) / 25.4;
        int w = (int) Math.round(Double.parseDouble(paper[2]) * res), h = (int) Math.round(Double.parseDouble(paper[3]) * res);
        return landscape ? new int[]{h, w} : new int[]{w, h};
    }

    private void startPage() {
        if (job == null) {
            throw new IllegalStateException("no document started");
        }
        int[] p = pix();
        page = new BufferedImage(p[0], p[1], BufferedImage.TYPE_INT_RGB);
        Graphics2D g = page.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, p[0], p[1]);
        g.dispose();
    }

    private void endPage() throws Exception {
        if (page == null) {
            throw new IllegalStateException("no page started");
        }
        Printers.get(printer.name).printSheet(job, Map.of("p" + (++pageNo), page));
        page = null;
    }

    /**
     * Renders the PDF page (0-based) at the printer's resolution and draws it onto the open page at
     * startX, startY (device pixels, the printer's offset) with docWidth x docHeight (millimetres).
     */
    private void printPdf(JsonNode c) throws Exception {
        if (page == null) {
            throw new IllegalStateException("no page started");
        }
        BufferedImage img;
        try (PDDocument doc = PDDocument.load(new File(c.path("fileName").asText()))) {
            img = new PDFRenderer(doc).renderImageWithDPI(c.path("pageIndex").asInt(), printer.getInt("resolution", 300), ImageType.RGB);
        }
        double mm = printer.getInt("resolution", 300) / 25.4;
        Graphics2D g = page.createGraphics();
        draw(g, img, c.path("startX").asDouble(), c.path("startY").asDouble(),
                c.path("docWidth").asDouble() * mm, c.path("docHeight").asDouble() * mm);
        g.dispose();
    }

    /** Draws the image scaled into x, y, w, h (bicubic). */
    private static void draw(Graphics2D g, BufferedImage img, double x, double y, double w, double h) {
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        AffineTransform at = AffineTransform.getTranslateInstance(x, y);
        at.scale(w / img.getWidth(), h / img.getHeight());
        g.drawImage(img, at, null);
    }

    private int hold(BufferedImage img) {
        held.put(nextId, new Held(img));
        return nextId++;
    }

    private Held held(int id) {
        Held h = held.get(id);
        if (h == null) {
            throw new IllegalArgumentException("no image or surface " + id);
        }
        return h;
    }

    private JsonNode modified(JsonNode c, BufferedImage img) {
        held(c.path("imageId").asInt()).img = img;
        return obj("width", img.getWidth(), "height", img.getHeight());
    }

    private static ObjectNode obj(Object... kv) {
        ObjectNode o = JSON.createObjectNode();
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], (Integer) kv[i + 1]);
        }
        return o;
    }
}

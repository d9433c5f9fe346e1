// Stand-in for the printers (devices): one folder per printer with its config and printed pages.
package stub.print;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import stub.win.Host;

/**
 * Stand-in printers (devices this host lacks). Each printer is a folder <host dir>/stub-printers/<name>/
 * holding printer.properties: driver (driver name), offline, resolution (dpi), papers
 * ("id:name:widthMM:lengthMM;..."), currentPaper, and the device state the status tools report
 * (serial, media = prints left, printCount, cutterCount, status = device status bits, ink =
 * black,cyan,magenta,yellow %, drum %, printCtrl). Printed pages are written as images into the
 * folder. A missing stub-printers folder is filled with one printer per model the program tells
 * apart by driver name; edit a config (e.g. offline=true) to change a printer.
 */
public final class Printers {

    private static final String PHOTO = "256:4x6:101.6:152.4;257:6x8:152.4:203.2;258:5x7:127.0:177.8";
    private static final String OFFICE = "9:A4:210.0:297.0;1:Letter:215.9:279.4;11:A5:148.0:210.0";
    private static final String[][] DEFAULTS = {
            {"CY", "300", PHOTO}, {"JS-C617", "300", PHOTO}, {"JoySpace U826", "300", PHOTO},
            {"DP-DS620", "300", PHOTO}, {"Canon iB4100 series", "600", OFFICE},
            {"EPSON WF-C5290 Series", "600", OFFICE}, {"Brother HL-L8260CDN series", "600", OFFICE}};

    private Printers() {
    }

    public static File root() {
        return new File(Host.dir(), "stub-printers");
    }

    public static synchronized List<String> names() {
        File root = root();
        if (!root.exists()) {
            int n = 0;
            for (String[] d : DEFAULTS) {
                Printer p = new Printer(d[0], new File(root, d[0]), new Properties());
                p.props.setProperty("driver", d[0]);
                p.props.setProperty("offline", "false");
                p.props.setProperty("resolution", d[1]);
                p.props.setProperty("papers", d[2]);
                p.props.setProperty("currentPaper", d[2].substring(0, d[2].indexOf(':')));
                p.props.setProperty("serial", String.format("SN%06d", ++n));
                p.props.setProperty("media", "700");
                p.props.setProperty("printCount", "0");
                p.props.setProperty("cutterCount", "0");
                p.props.setProperty("status", "0");
                p.props.setProperty("ink", "80,75,70,65");
                p.props.setProperty("drum", "90");
                p.props.setProperty("printCtrl", "ON");
                p.save();
            }
        }
        TreeSet<String> names = new TreeSet<>();
        File[] dirs = root.listFiles();
        for (File dir : dirs == null ? new File[0] : dirs) {
            if (new File(dir, "printer.properties").isFile()) {
                names.add(dir.getName());
            }
        }
        return new ArrayList<>(names);
    }

    /** The printer of that name, or null when no such printer is installed. */
    public static Printer get(String name) {
        if (name == null || name.isBlank() || !names().contains(name)) {
            return null;
        }
        File dir = new File(root(), name);
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, "printer.properties"))) {
            props.load(in);
        } catch (IOException e) {
            return null;
        }
        return new Printer(name, dir, props);
    }

    /** The first printer (by name) whose driver name is the one given, or null. */
    public static Printer byDriver(String driver) {
        for (String name : names()) {
            Printer p = get(name);
            if (p != null && p.driver().equalsIgnoreCase(driver)) {
                return p;
            }
        }
        return null;
    }

    public static final class Printer {
        public final String name;
        public final File dir;
        final Properties props;

        Printer(String name, File dir, Properties props) {
            this.name = name;
            this.dir = dir;
            this.props = props;
        }

        public String driver() {
            return props.getProperty("driver", name);
        }

        public boolean offline() {
            return Boolean.parseBoolean(props.getProperty("offline", "false"));
        }

        public String get(String key, String def) {
            return props.getProperty(key, def);
        }

        public int getInt(String key, int def) {
            try {
                return Integer.parseInt(props.getProperty(key, "").trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        public void set(String key, Object value) {
            props.setProperty(key, String.valueOf(value));
        }

        /** Prints one sheet: each page goes to "<time>-<label>-<suffix>.png" in the folder; one media is used. */
        public void printSheet(String label, Map<String, BufferedImage> pagesBySuffix) throws IOException {
            if (getInt("media", 0) <= 0) {
                throw new IllegalStateException("printer " + name + " is out of media");
            }
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + "-" + label.replaceAll("[^\\w.-]+", "_");
            for (Map.Entry<String, BufferedImage> page : pagesBySuffix.entrySet()) {
                ImageOps.write(page.getValue(), new File(dir, stamp + "-" + page.getKey() + ".png"), "png");
            }
            set("printCount", getInt("printCount", 0) + 1);
            set("media", getInt("media", 0) - 1);
            save();
        }

        public void save() {
            dir.mkdirs();
            try (OutputStream out = new FileOutputStream(new File(dir, "printer.properties"))) {
                props.store(out, "stand-in printer " + name);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

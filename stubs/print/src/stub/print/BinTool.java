// Stand-in for the Windows tools in <workingDir>\bin (status tools, TTS, ...).
package stub.print;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import ch.qos.logback.classic.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import stub.win.Host;

/**
 * Stand-ins for the Windows tools the program runs from <workingDir>\bin (device tools this host
 * lacks). Run as: BinTool <tool file name> <the tool's own arguments>; install-bin.sh writes a
 * launcher under each name. Each answers in the output the program's parser reads, from the
 * stand-in printers' state (see {@link Printers}): JoySpacePrint.exe (see {@link PrintTool}),
 * CyStat64.exe/CyStat.exe, C617Stat64.exe, PrintStat.exe (Canon/EPSON status, U826 status and
 * six-ride-two print), BrotherSDK.exe, printctrld and TTS.exe/TTS_net4.exe (speech through
 * espeak-ng into a sound file under <workingDir>/stub-tts).
 */
public final class BinTool {

    private static final ObjectMapper JSON = new ObjectMapper();

    private BinTool() {
    }

    public static void main(String[] args) throws Exception {
        String tool = new File(args[0]).getName().toLowerCase().replaceAll("\\.exe$", "");
        String[] a = Arrays.copyOfRange(args, 1, args.length);
        // Only the tool's answer goes to stdout, which the program parses; logs go to stderr.
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        System.setOut(System.err);
        if (LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME) instanceof ch.qos.logback.classic.Logger) {
            ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.WARN);
        }
        switch (tool) {
            case "joyspaceprint":
                PrintTool.run(out);
                break;
            case "cystat64":
            case "cystat":
            case "c617stat64": {
                Printers.Printer p = a.length > 0 ? Printers.get(a[0]) : Printers.byDriver(tool.startsWith("cy") ? "CY" : "JS-C617");
                boolean up = p != null && !p.offline();
                ObjectNode o = JSON.createObjectNode();
                o.put("portNum", up ? 1 : 0);
                o.put("serialNo", up ? p.get("serial", "") : "");
                // CY reports the media left; the JS-C617 tool counts the sheets printed.
                o.put("mediaCounter", up ? p.getInt(tool.startsWith("cy") ? "media" : "printCount", 0) : 0);
                o.put("status", up ? p.getInt("status", 0) : 0);
                out.println(JSON.writeValueAsString(o));
                break;
            }
            case "printstat":
                out.println(printStat(a));
                break;
            case "brothersdk":
                out.print(brother(a));
                break;
            case "printctrld": {
                String mode = a[0].replace("\"", "").replace("/", "");
                Printers.Printer p = Printers.get(String.join(" ", Arrays.copyOfRange(a, 1, a.length)).replace("\"", ""));
                if (p == null) {
                    out.println("printctrl " + mode + ": printer not found");
                } else {
                    p.set("printCtrl", mode);
                    p.save();
                    out.println("printctrl " + mode + ": " + p.name + " ok");
                }
                break;
            }
            case "tts":
            case "tts_net4":
                speak(String.join(" ", a), out);
                break;
            default:
                throw new IllegalArgumentException("no stand-in for " + args[0]);
        }
    }

    /** PrintStat.exe: [U826_S, printer] U826 status; [driver, printer, image, 5] U826 six-ride-two; [driver, printer] status. */
    private static String printStat(String[] a) throws Exception {
        ObjectNode o = JSON.createObjectNode();
        Printers.Printer p = Printers.get(a[1]);
        if (a[0].equals("U826_S")) {
            boolean up = p != null && !p.offline();
            o.put("remain", up ? String.valueOf(p.getInt("media", 0)) : "0");
            o.put("serial", up ? p.get("serial", "") : "");
            o.put("printCount", up ? p.getInt("printCount", 0) : 0);
            o.put("cutterCount", up ? p.getInt("cutterCount", 0) : 0);
            o.put("log", up ? "ok" : "printer not found or offline");
            o.put("status", up ? (p.getInt("media", 0) > 0 ? "ready" : "no media") : "offline");
            return JSON.writeValueAsString(o);
        }
        if (a.length >= 4 && a[3].equals("5")) {
            if (p == null || p.offline()) {
                o.put("result", 1);
                o.put("log", "printer not found or offline");
            } else {
                printCut(p.name, ImageOps.read(a[2]), new File(a[2]).getName());
                o.put("result", 0);
                o.put("log", "ok");
            }
            return JSON.writeValueAsString(o);
        }
        String[] ink = p == null ? new String[0] : p.get("ink", "").split(",");
        String log = p == null ? "printer not found" : p.offline() ? "printer offline" : ink.length < 4 ? "no ink data" : "ok";
        String[] colours = {"black", "cyan", "magenta", "yellow"};
        if (a[0].toUpperCase().contains("EPSON")) {
            o.put("statusCode", log.equals("ok") ? "0" : "1");
            o.put("errorCode", log.equals("ok") ? "0" : "1");
            o.put("inkRemainTime", "");
        } else {
            o.put("summary", log.equals("ok") ? 0 : 1);
            o.put("printstate", log.equals("ok") ? 0 : 1);
        }
        for (int i = 0; i < 4; i++) {
            o.put(colours[i], log.equals("ok") ? Integer.parseInt(ink[i].trim()) : -1);
        }
        o.put("log", log);
        return JSON.writeValueAsString(o);
    }

    /** BrotherSDK.exe [printer, 3, 1] status lines; [printer, 0, 1] toner (12 lines); [printer, 1, 0] drum (4 lines). */
    private static String brother(String[] a) {
        Printers.Printer p = Printers.get(a[0]);
        boolean up = p != null && !p.offline();
        String mode = a[1] + a[2];
        if (mode.equals("31")) {
            return "CODE = \"" + (up ? "10001" : "10023") + "\"\nDISPLAY = \""
                    + (up ? "Ready" : "Offline") + "\"\nONLINE = \"" + (up ? "TRUE" : "FALSE") + "\"\n";
        }
        if (!up) {
            return "ERROR = \"printer not found or offline\"\n";
        }
        if (mode.equals("01")) {
            String[] ink = p.get("ink", "").split(",");
            return "TONER\nUNIT = %\nREMAINKTONER\n" + ink[0].trim() + "\nREMAINCTONER\n" + ink[1].trim() + "\nREMAINMTONER\n"
                    + ink[2].trim() + "\nREMAINYTONER\n" + ink[3].trim() + "\nEND\nOK\n";
        }
        return "DRUM\nNEXTCAREDRM\n" + p.getInt("drum", 0) + "\nEND\n";
    }

    /** Prints the image as one sheet on the printer and cuts it in two across its long side (two page files). */
    private static void printCut(String printerName, BufferedImage img, String label) throws Exception {
        Printers.Printer p = Printers.get(printerName);
        boolean wide = img.getWidth() >= img.getHeight();
        int w = wide ? img.getWidth() / 2 : img.getWidth(), h = wide ? img.getHeight() : img.getHeight() / 2;
        p.printSheet(label, Map.of("cut1", img.getSubimage(0, 0, w, h), "cut2", img.getSubimage(wide ? w : 0, wide ? 0 : h, w, h)));
        p.set("cutterCount", p.getInt("cutterCount", 0) + 1);
        p.save();
    }

    /** Speaks the text into <host dir>/stub-tts/tts-<time>.wav with espeak-ng; prints only on failure, as the program logs any output as an error. */
    private static void speak(String text, PrintStream out) throws Exception {
        File dir = new File(Host.dir(), "stub-tts");
        dir.mkdirs();
        File wav = new File(dir, "tts-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + ".wav");
        String voice = text.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) ? "cmn" : "en";
        Process proc = new ProcessBuilder("espeak-ng", "-v", voice, "-w", wav.getPath(), text)
                .redirectErrorStream(true).start();
        String msg = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (proc.waitFor() != 0 || !wav.isFile()) {
            out.println("espeak-ng failed: " + msg);
        }
    }
}

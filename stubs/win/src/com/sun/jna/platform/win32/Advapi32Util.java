// Stand-in for jna-platform Advapi32Util (Windows registry), kept in a file.
package com.sun.jna.platform.win32;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;
import stub.win.Host;

/**
 * Stand-in for jna-platform's Advapi32Util (the Windows registry) on hosts without Windows: only
 * the members the program calls. Keys and string values live in
 * <host dir>/stub-windows/registry.properties ("K:<root>\<path>" marks a key, "V:<root>\<path>|<name>"
 * holds a value; names compare without case, as in the registry). A new registry holds the keys of
 * an installed .NET Framework 4 (HKLM\SOFTWARE\Microsoft\NET Framework Setup\NDP\v4, v4.0).
 */
public abstract class Advapi32Util {

    private static final String NDP = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\NET Framework Setup\\NDP";

    public static synchronized boolean registryKeyExists(WinReg.HKEY root, String key) {
        return load().containsKey("K:" + path(root, key).toLowerCase(Locale.ROOT));
    }

    public static synchronized boolean registryCreateKey(WinReg.HKEY hKey, String keyName) {
        Properties p = load();
        boolean created = addKey(p, path(hKey, keyName));
        store(p);
        return created;
    }

    public static synchronized void registrySetStringValue(WinReg.HKEY root, String keyPath, String name, String value) {
        Properties p = load();
        String key = path(root, keyPath);
        if (!p.containsKey("K:" + key.toLowerCase(Locale.ROOT))) {
            // A missing key gives IllegalStateException in this stub, whereas jna-platform's
            // Advapi32Util throws Win32Exception when it cannot open the key.
            throw new IllegalStateException("The system cannot find the file specified: " + key);
        }
        p.setProperty(valueKey(key, name), value);
        store(p);
    }

    public static synchronized boolean registryValueExists(WinReg.HKEY root, String key, String value) {
        return load().containsKey(valueKey(path(root, key), value));
    }

    public static synchronized String registryGetStringValue(WinReg.HKEY root, String key, String value) {
        String v = load().getProperty(valueKey(path(root, key), value));
        if (v == null) {
            // A missing value gives IllegalStateException here instead of jna-platform's
            // Win32Exception; only strings are ever stored, so the real class's error for a value
            // of another registry type cannot arise.
            throw new IllegalStateException("The system cannot find the file specified: " + path(root, key) + "|" + value);
        }
        return v;
    }

    public static synchronized String[] registryGetKeys(WinReg.HKEY root, String keyPath) {
        Properties p = load();
        String key = path(root, keyPath);
        String prefix = "K:" + key.toLowerCase(Locale.ROOT) + "\\";
        if (!p.containsKey("K:" + key.toLowerCase(Locale.ROOT))) {
            // As at the setter, a missing key gives IllegalStateException here rather than
            // Win32Exception.
            throw new IllegalStateException("The system cannot find the file specified: " + key);
        }
        TreeSet<String> names = new TreeSet<>();
        for (String k : p.stringPropertyNames()) {
            if (k.startsWith(prefix) && k.indexOf('\\', prefix.length()) < 0) {
                String original = p.getProperty(k);
                names.add(original.substring(original.lastIndexOf('\\') + 1));
            }
        }
        return names.toArray(new String[0]);
    }

    private static String path(WinReg.HKEY root, String key) {
        String r;
        if (WinReg.HKEY_CURRENT_USER.equals(root)) {
            r = "HKEY_CURRENT_USER";
        } else if (WinReg.HKEY_LOCAL_MACHINE.equals(root)) {
            r = "HKEY_LOCAL_MACHINE";
        } else {
            // Only HKEY_CURRENT_USER and HKEY_LOCAL_MACHINE are accepted in this stub;
            // jna-platform passes any root handle on to the Windows API.
            throw new IllegalArgumentException("unsupported registry root " + root);
        }
        String k = key.replaceAll("^\\\\+|\\\\+$", "");
        return k.isEmpty() ? r : r + "\\" + k;
    }

    private static String valueKey(String key, String name) {
        return "V:" + (key + "|" + name).toLowerCase(Locale.ROOT);
    }

    /** Adds the key and its missing parents, as RegCreateKeyEx does; true when the key is new. */
    private static boolean addKey(Properties p, String key) {
        boolean created = false;
        for (int i = key.indexOf('\\'); ; i = key.indexOf('\\', i + 1)) {
            String part = i < 0 ? key : key.substring(0, i);
            created = p.putIfAbsent("K:" + part.toLowerCase(Locale.ROOT), part) == null;
            if (i < 0) {
                return created;
            }
        }
    }

    private static File file() {
        return new File(Host.windowsDir(), "registry.properties");
    }

    private static Properties load() {
        Properties p = new Properties();
        File f = file();
        if (!f.exists()) {
            addKey(p, NDP + "\\v4");
            addKey(p, NDP + "\\v4.0");
            store(p);
            return p;
        }
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("registry stand-in unreadable: " + f, e);
        }
        return p;
    }

    private static void store(Properties p) {
        File f = file();
        f.getParentFile().mkdirs();
        File tmp = new File(f.getPath() + ".tmp");
        try {
            try (OutputStream out = new FileOutputStream(tmp)) {
                p.store(out, "Windows registry stand-in");
            }
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new IllegalStateException("registry stand-in not writable: " + f, e);
        }
    }
}

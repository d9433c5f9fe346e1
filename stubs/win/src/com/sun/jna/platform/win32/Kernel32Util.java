// Stand-in for jna-platform Kernel32Util (logical drives).
package com.sun.jna.platform.win32;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for jna-platform's Kernel32Util on hosts without Windows: only the member the program
 * calls. The logical drives are this host's file-system roots.
 */
public abstract class Kernel32Util {

    public static List<String> getLogicalDriveStrings() {
        List<String> drives = new ArrayList<>();
        for (File root : File.listRoots()) {
            // Unix hosts yield just "/", not Windows drive-letter roots.
            drives.add(root.getPath());
        }
        return drives;
    }
}

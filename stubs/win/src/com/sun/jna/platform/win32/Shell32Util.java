// Stand-in for jna-platform Shell32Util (known folders).
package com.sun.jna.platform.win32;

import java.io.File;
import stub.win.Host;

/**
 * Stand-in for jna-platform's Shell32Util on hosts without Windows: only the member the program
 * calls. Known folders lie under <host dir>/stub-windows: FOLDERID_Windows is Windows and
 * FOLDERID_System is Windows/System32.
 */
public abstract class Shell32Util {

    public static String getKnownFolderPath(Guid.GUID guid) {
        File windows = new File(Host.windowsDir(), "Windows");
        if (KnownFolders.FOLDERID_Windows.equals(guid)) {
            return windows.getAbsolutePath();
        }
        if (KnownFolders.FOLDERID_System.equals(guid)) {
            return new File(windows, "System32").getAbsolutePath();
        }
        throw new IllegalArgumentException("known folder not kept by the stand-in: " + guid.toGuidString());
    }
}

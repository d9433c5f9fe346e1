// Stand-in for jna-platform Kernel32 (drive type and free space).
package com.sun.jna.platform.win32;

import java.io.File;

/**
 * Stand-in for jna-platform's Kernel32 on hosts without Windows: only the members the program
 * calls. Drives are this host's file-system roots (see Kernel32Util); a root that is a folder is a
 * fixed drive, and its free space is the space usable there.
 */
public interface Kernel32 {

    int DRIVE_NO_ROOT_DIR = 1;
    int DRIVE_FIXED = 3;

    Kernel32 INSTANCE = new Kernel32() {
        @Override
        public int GetDriveType(String lpRootPathName) {
            // Every existing folder counts as a fixed drive, unlike Windows, which also reports
            // removable, remote, CD-ROM and RAM-disk drives.
            return new File(lpRootPathName).isDirectory() ? DRIVE_FIXED : DRIVE_NO_ROOT_DIR;
        }

        @Override
        public boolean GetDiskFreeSpaceEx(String lpDirectoryName, WinNT.LARGE_INTEGER lpFreeBytesAvailable,
                                          WinNT.LARGE_INTEGER lpTotalNumberOfBytes, WinNT.LARGE_INTEGER lpTotalNumberOfFreeBytes) {
            File dir = new File(lpDirectoryName);
            if (!dir.isDirectory()) {
                return false;
            }
            set(lpFreeBytesAvailable, dir.getUsableSpace());
            set(lpTotalNumberOfBytes, dir.getTotalSpace());
            set(lpTotalNumberOfFreeBytes, dir.getFreeSpace());
            return true;
        }

        private void set(WinNT.LARGE_INTEGER target, long value) {
            if (target != null) {
                target.u.setType(long.class);
                target.u.value = value;
            }
        }
    };

    int GetDriveType(String lpRootPathName);

    boolean GetDiskFreeSpaceEx(String lpDirectoryName, WinNT.LARGE_INTEGER lpFreeBytesAvailable,
                               WinNT.LARGE_INTEGER lpTotalNumberOfBytes, WinNT.LARGE_INTEGER lpTotalNumberOfFreeBytes);
}

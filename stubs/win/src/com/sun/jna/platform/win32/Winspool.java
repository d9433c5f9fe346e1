// Stand-in for jna-platform Winspool (PRINTER_INFO_2 of the stand-in printers).
package com.sun.jna.platform.win32;

/**
 * Stand-in for jna-platform's Winspool on hosts without Windows: only the PRINTER_INFO_2 members
 * the program reads, as a plain object (the real one is a native structure tied to Winspool.drv).
 */
public interface Winspool {

    int PRINTER_ATTRIBUTE_WORK_OFFLINE = 0x00000400;

    class PRINTER_INFO_2 {
        public String pPrinterName;
        public String pDriverName;
        public int Attributes;

        public boolean hasAttribute(int value) {
            return (Attributes & value) == value;
        }
    }
}

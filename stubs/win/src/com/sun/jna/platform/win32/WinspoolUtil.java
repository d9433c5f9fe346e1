// Stand-in for jna-platform WinspoolUtil (installed printers = the stand-in printers).
package com.sun.jna.platform.win32;

import java.util.ArrayList;
import java.util.List;
import stub.print.Printers;

/**
 * Stand-in for jna-platform's WinspoolUtil on hosts without Windows: only the members the program
 * calls. The installed printers are the stand-in printers (stub.print.Printers): name, driver name,
 * and the work-offline attribute from each printer's config.
 */
public abstract class WinspoolUtil {

    public static Winspool.PRINTER_INFO_2[] getAllPrinterInfo2() {
        List<Winspool.PRINTER_INFO_2> list = new ArrayList<>();
        for (String name : Printers.names()) {
            list.add(info(Printers.get(name)));
        }
        return list.toArray(new Winspool.PRINTER_INFO_2[0]);
    }

    public static Winspool.PRINTER_INFO_2 getPrinterInfo2(String printerName) {
        Printers.Printer printer = Printers.get(printerName);
        if (printer == null) {
            // An unknown name throws IllegalArgumentException, whereas jna-platform throws
            // Win32Exception when the printer cannot be opened.
            throw new IllegalArgumentException("The printer name is invalid: " + printerName);
        }
        return info(printer);
    }

    private static Winspool.PRINTER_INFO_2 info(Printers.Printer printer) {
        Winspool.PRINTER_INFO_2 info = new Winspool.PRINTER_INFO_2();
        info.pPrinterName = printer.name;
        info.pDriverName = printer.driver();
        // No other attribute bit is ever set.
        info.Attributes = printer.offline() ? Winspool.PRINTER_ATTRIBUTE_WORK_OFFLINE : 0;
        return info;
    }
}

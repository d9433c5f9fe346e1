package com.evtazo.joyspace.home.util;

public class DpiUtil {
    /**
     * There are 25.4 mm per inch, so 10 mm at 300 dpi is about 118.11 px. A null argument fails
     * when it is unboxed.
     */
    public static Double mmToPixelByDpi(Double mm,Integer dpi){
        Double pixel = 0.0;
        pixel = (mm * dpi)/25.4;
        return pixel;
    }
}

// Stand-in for the Windows host: where the host stand-ins keep their state.
package stub.win;

import java.io.File;

/**
 * Stand-in for the Windows host itself: the folder where the host stand-ins keep their state
 * (stub-windows/ for the registry and known folders, stub-printers/ for the printers). It is the
 * program's working dir given by the property com.evtazo.joyspace.home.workingdir, else the
 * user's home folder.
 */
public final class Host {

    private Host() {
    }

    public static File dir() {
        String wd = System.getProperty("com.evtazo.joyspace.home.workingdir", "");
        if (wd.isBlank() || wd.equals("%WORKINGDIR%")) {
            wd = System.getProperty("user.home");
        }
        return new File(wd);
    }

    public static File windowsDir() {
        return new File(dir(), "stub-windows");
    }
}

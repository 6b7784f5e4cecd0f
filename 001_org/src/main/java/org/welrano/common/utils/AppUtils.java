package org.welrano.common.utils;

import java.io.File;

/**
 * Facts about the running application.
 */
public class AppUtils {

    private AppUtils() {
    }

    /**
     * The name of the started jar or main class, e.g. "DRC-Meter" for DRC-Meter.jar or "DRCMeter" for
     * org.welrano.tools.DRCMeter.
     */
    public static String getAppName() {
        // An unset property gives "", which ends as the fallback name. The first word is the jar
        // path or main class; the rest are arguments.
        String main = System.getProperty("sun.java.command", "").split(" ")[0];
        // Only File.separatorChar is cut, so "lib/Tool.jar" becomes "Tool.jar".
        main = main.substring(main.lastIndexOf(File.separatorChar) + 1);
        if (main.endsWith(".jar")) {
            main = main.substring(0, main.length() - ".jar".length());
        } else {
            main = main.substring(main.lastIndexOf('.') + 1);
        }
        return main.length() > 0 ? main : "welrano";
    }

    /**
     * The folder of the jar that holds the class, or the root folder of its classes.
     */
    public static File getApplicationDirectory(Class<?> clazz) {
        try {
            // A null code source, or a location that is not a valid URI, ends in the
            // working-directory fallback below.
            File location = new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI());
            return location.isFile() ? location.getParentFile() : location;
        } catch (Exception ex) {
            return new File(System.getProperty("user.dir"));
        }
    }
}

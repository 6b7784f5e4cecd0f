package org.welrano.common.utils;

/**
 * Facts about the running operating system and Java version.
 */
public class Platform {

    private Platform() {
    }

    /**
     * Never null: systems that are neither Windows nor Mac OS X are OTHER.
     */
    public static PlatformType getPlatform() {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.startsWith("windows")) {
            return PlatformType.WINDOWS;
        } else if (os.startsWith("mac")) {
            return PlatformType.MACOSX;
        }
        return PlatformType.OTHER;
    }

    public static boolean isMacOsX() {
        return getPlatform() == PlatformType.MACOSX;
    }

    public static boolean isUnixLikePlatform() {
        String os = System.getProperty("os.name", "").toLowerCase();
        // Mac OS X counts as Unix-like even though getPlatform reports it separately from OTHER.
        return isMacOsX() || os.contains("linux") || os.contains("bsd") || os.contains("sunos") || os.contains("solaris");
    }

    /**
     * True for Java 1.5 and older; versions from 9 on are named without the "1." prefix.
     */
    public static boolean isBelowJava16() {
        String version = System.getProperty("java.specification.version", "");
        // "1.5" gives 5, which is below 6 → true. "1.8" → false. "11" has no "1." prefix → false.
        return version.startsWith("1.") && Integer.parseInt(version.substring(2)) < 6;
    }
}

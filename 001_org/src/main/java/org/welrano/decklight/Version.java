/*
 * Holds the application's name, version numbers and packaging names as constants, and joins some
 * of them into a display string.
 */
package org.welrano.decklight;

public class Version {
    public static final String
            APP_NAME = "Decklight",

        //Version number
            VERSION_COMMENT = " beta",
            COPYRIGHT = "(C) Sampleworks 2006 - 2007",
            JAR_FILE_NAME = "Decklight4.jar",
            LIB_DIR_NAME = "lib"
            ;

    public static final int VERSION = 4,
                            REVISION = 0;

    /**
     * Builds for example "Decklight 4.0 beta": the name, a space, VERSION.REVISION, then the
     * comment, which carries its own leading space.
     */
    public static final String getFullAppString() {
        String appString = APP_NAME;
        appString += " " + VERSION + "." + REVISION;
        appString += Version.VERSION_COMMENT;
        return appString;
    }
}

/*
 * Serializable holder of two file sets, temporary and session, which TempFileManager stores
 * through Prefs; the getters hand out the live sets, so callers change the stored state directly.
 */
package org.welrano.common.io;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;

public class TempFileRepository implements Serializable {

    private Collection<File> temporaryFiles = new HashSet<>();
    private Collection<File> sessionFiles = new HashSet<>();

    /**
     * @return the temporaryFiles
     */
    public Collection<File> getTemporaryFiles() {
        return temporaryFiles;
    }

    /**
     * @return the sessionFiles
     */
    public Collection<File> getSessionFiles() {
        return sessionFiles;
    }
}

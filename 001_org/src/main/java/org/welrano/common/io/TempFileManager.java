/*
 * Creates and deletes temporary and session files under per-application folders in java.io.tmpdir,
 * and keeps a record of them in Prefs under "tempFiles". The static initializer loads that record,
 * deletes the temporary entries left from earlier runs, and only then creates the two folders. A
 * file is recorded on its own only when its folder could not be made; otherwise the recorded
 * folder covers it. Session entries are never purged here; their list is handed out through
 * getSessionFiles.
 */
package org.welrano.common.io;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import org.welrano.common.log.Debug;
import org.welrano.common.utils.AppUtils;

/**
 * Class that handles creation and deletion of temporary files.
 */
public class TempFileManager {

    private TempFileManager() {
    }

    private static final TempFileRepository repository;
    private static File tempDirectory = null;
    private static File sessionDirectory = null;

    static {
        // A missing or unreadable record gives the null default, and an empty repository is used.
        TempFileRepository r = Prefs.getObject(TempFileManager.class, "tempFiles", null, TempFileRepository.class);
        if (r == null) {
            r = new TempFileRepository();
        }
        repository = r;

        // Purging comes first: the temporary folder recorded last run is deleted with its contents
        // and then made again empty.
        purgeTempFiles();
        createTempDirs();
    }

    private static void purgeTempFiles() {
        // The live set is changed; removals reach Prefs at the next sync, which createTempDirs
        // triggers when it records the folder.
        for (Iterator<File> iter = getTempFiles().iterator(); iter.hasNext();) {
            File file = iter.next();
            if (!file.exists()) {
                iter.remove();
            } else if (file.isDirectory()) {
                boolean success = deleteDir(file);
                if (success) {
                    iter.remove();
                    Debug.info("Deleted temporary directory {0}", file.getPath());
                } else {
                    Debug.info("Failed to delete temporary directory {0}", file.getPath());
                }
            } else if (file.delete()) {
                iter.remove();
                Debug.info("Deleted temporary file {0}", file.getPath());
            } else {
                Debug.info("Failed to delete temporary file {0}", file.getPath());
            }
        }
    }

    /**
     * Deletes depth first; the results of nested deletes are ignored, but anything left makes the
     * final dir.delete fail and return false.
     */
    private static boolean deleteDir(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null when the directory cannot be read; it is left for a later run.
        if (files == null) {
            return false;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteDir(file);
            } else {
                file.delete();
                Debug.info("Deleted temporary file {0}", file.getPath());
            }
        }
        return dir.delete();
    }

    private static void sync() {
        Prefs.putObject(TempFileManager.class, "tempFiles", repository);
    }

    private static void createTempDirs() {
        File baseDir = new File(System.getProperty("java.io.tmpdir"));

        // "My App" gives folders "My-App-temp" and "My-App-session"; an empty name gives "temp"
        // and "session".
        String appName = AppUtils.getAppName().replace(' ', '-');
        if (!appName.equals("")) {
            appName += "-";
        }
        tempDirectory = new File(baseDir, appName + "temp");
        // On failure the folder is null, so new files go to the default temporary location and are
        // recorded one by one.
        if (!tempDirectory.isDirectory() && !tempDirectory.mkdirs()) {
            Debug.warn("Failed to create temporary directory {0}", tempDirectory);
            tempDirectory = null;
        } else {
            addTempFile(tempDirectory);
            // deleteOnExit removes a folder at exit only if it is empty by then.
            tempDirectory.deleteOnExit();
        }

        // Recorded in the session list, not the temporary one, so the start-up purge leaves this
        // folder and its files in place.
        sessionDirectory = new File(baseDir, appName + "session");
        if (!sessionDirectory.isDirectory() && !sessionDirectory.mkdir()) {
            Debug.warn("Failed to create temporary directory {0}", sessionDirectory);
            sessionDirectory = null;
        } else {
            addSessionFile(sessionDirectory);
            sessionDirectory.deleteOnExit();
        }
    }

    /**
     * A null folder means the system default temporary directory.
     */
    private static File newTempFile(File where, String prefix, String suffix) throws IOException {
        if (where == null) {
            return File.createTempFile(prefix, suffix);
        } else {
            return File.createTempFile(prefix, suffix, where);
        }
    }

    /**
     * Create a temporary file that is deleted on exit.
     * If #tempDirectory is null, the file is also stored in permanent storage
     * so it will be deleted when the app re-starts at latest.
     *
     */
    public synchronized static File createTempFile(String prefix, String suffix) throws IOException {
        File file = newTempFile(tempDirectory, prefix, suffix);
        file.deleteOnExit();
        // A file inside tempDirectory is covered by the recorded folder, so only files outside it
        // are recorded.
        if (tempDirectory == null) {
            addTempFile(file);
        }
        return file;
    }

    /**
     * The record is dropped only after a successful delete, so a file that stayed on disk is
     * purged at the next start.
     */
    public synchronized static boolean deleteTempFile(File file) {
        boolean result = file.delete();
        if (result && tempDirectory == null) {
            removeTempFile(file);
        }
        return result;
    }

    /**
     * Unlike temporary files these get no deleteOnExit and are not purged at start.
     */
    public synchronized static File createSessionFile(String prefix, String suffix) throws IOException {
        File file = newTempFile(sessionDirectory, prefix, suffix);
        if (sessionDirectory == null) {
            addSessionFile(file);
        }
        return file;
    }

    public synchronized static boolean deleteSessionFile(File file) {
        boolean result = file.delete();
        if (result && sessionDirectory == null) {
            removeSessionFile(file);
        }
        return result;
    }

    private synchronized static void addTempFile(File file) {
        repository.getTemporaryFiles().add(file);
        sync();
    }

    private synchronized static void removeTempFile(File file) {
        repository.getTemporaryFiles().remove(file);
        sync();
    }

    private synchronized static Collection<File> getTempFiles() {
        return repository.getTemporaryFiles();
    }

    private synchronized static void addSessionFile(File file) {
        repository.getSessionFiles().add(file);
        sync();
    }

    private synchronized static void removeSessionFile(File file) {
        repository.getSessionFiles().remove(file);
        sync();
    }

    /**
     * Returns the live set, so changes made by callers are not written to Prefs until the next
     * sync.
     */
    public synchronized static Collection<File> getSessionFiles() {
        return repository.getSessionFiles();
    }
}

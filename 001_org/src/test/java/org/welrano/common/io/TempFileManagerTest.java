package org.welrano.common.io;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TempFileManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A directory that cannot be read: listFiles gives null, as it does for another user's
     * directory (the tests may run as root, who can read every directory).
     */
    static class UnreadableDir extends File {
        UnreadableDir(String path) {
            super(path);
        }

        @Override
        public File[] listFiles() {
            return null;
        }
    }

    @Test
    public void unreadableDirectoryOfAnEarlierRunIsLeftAtStart() throws Exception {
        // Kept so the stored repository can be put back afterwards.
        TempFileRepository previous = Prefs.getObject(TempFileManager.class, "tempFiles", null, TempFileRepository.class);
        TempFileRepository repository = new TempFileRepository();
        // A real folder, so it can be checked later for being left in place.
        repository.getTemporaryFiles().add(new UnreadableDir(folder.newFolder("left").getPath()));
        Prefs.putObject(TempFileManager.class, "tempFiles", repository);
        // a loader of its own, so the start-up purge runs here and reads the repository above
        URLClassLoader loader = new URLClassLoader(new URL[] {
            TempFileManager.class.getProtectionDomain().getCodeSource().getLocation(),
            TempFileManagerTest.class.getProtectionDomain().getCodeSource().getLocation() }, null);
        try {
            // Called by reflection because this class is another type from the one here; File
            // still casts since the bootstrap loader supplies it to both.
            File temp = (File) loader.loadClass(TempFileManager.class.getName())
                    .getMethod("createTempFile", String.class, String.class).invoke(null, "start", ".tmp");
            // Creating a file works even though the repository holds an unreadable directory.
            assertTrue(temp.delete());
            // The purge must leave the unreadable directory in place.
            assertTrue(new File(folder.getRoot(), "left").isDirectory());
        } finally {
            loader.close();
            // Restore what was stored before, or leave no entry.
            if (previous != null) {
                Prefs.putObject(TempFileManager.class, "tempFiles", previous);
            } else {
                Prefs.remove(TempFileManager.class, "tempFiles");
            }
        }
    }
}

/*
 * Loads a native library that ships as a resource beside a given class. It maps the plain name to
 * the platform file name, copies the resource into a temporary file from TempFileManager, passes
 * that file to System.load and then deletes the copy. A synchronized set of (class, name) pairs
 * makes a repeat call for a pair that already loaded return at once.
 */
package org.welrano.common.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import org.welrano.common.utils.Pair;

public class LibraryLoader {

    private static final Set<Pair<Class<?>, String>> loadedLibraries = new HashSet<>();

    public synchronized static void loadLibrary(Class<?> forClass, String libName) throws IOException {
        Pair<Class<?>, String> key = new Pair<>(forClass, libName);
        if (loadedLibraries.contains(key)) {
            return;
        }
        // The platform adds its prefix and suffix, e.g. "foo" becomes "libfoo.so" on Linux or
        // "foo.dll" on Windows, and that name is looked up relative to the class's package.
        libName = System.mapLibraryName(libName);

        InputStream input = null;
        OutputStream output = null;
        File tempFile = null;
        try {
            input = forClass.getResourceAsStream(libName);
            if (input == null) {
                throw new UnsatisfiedLinkError("Library not found for " + forClass + ": " + libName);
            }
            input = new BufferedInputStream(input);

            String prefix, suffix;
            // The split keeps the extension on the temporary copy: "libfoo.so" gives prefix
            // "libfoo" and suffix ".so"; with no dot the suffix is null, and File.createTempFile
            // then uses ".tmp".
            int sepPos = libName.lastIndexOf(".");
            if (sepPos < 0) {
                prefix = libName;
                suffix = null;
            } else {
                prefix = libName.substring(0, sepPos);
                suffix = libName.substring(sepPos);
            }
            tempFile = TempFileManager.createTempFile(prefix, suffix);
            output = new FileOutputStream(tempFile);
            output = new BufferedOutputStream(output);

            byte[] data = new byte[32768];
            int read = input.read(data);
            while (read > 0) {
                output.write(data, 0, read);
                read = input.read(data);
            }
            // Both streams are closed before loading so the copy is complete on disk, and they are
            // nulled so the finally block does not close them twice.
            output.flush();
            output.close();
            output = null;
            input.close();
            input = null;

            System.load(tempFile.getAbsolutePath());
            // Recorded only once loaded, so a failed load throws again when it is asked for again.
            loadedLibraries.add(key);
        } finally {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
            if (tempFile != null) {
                TempFileManager.deleteTempFile(tempFile);
            }
        }
    }
}

package org.welrano.common.utils;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashSet;
import java.util.Set;

/**
 * Adds jar folders to the class path at run time. Each pushed folder gets a class loader on top
 * of the previous one, which becomes the context class loader of the threads that ask for it.
 */
public class ClassLoaderUtils {

    /**
     * Names already pushed; a repeated name is ignored.
     */
    private static final Set<String> pushedNames = new HashSet<String>();
    private static ClassLoader pushedLoader = null;

    private ClassLoaderUtils() {
    }

    /**
     * Pushes a class loader over all jar files in dir, once per name; a missing folder is ignored.
     */
    public static synchronized void pushAllJarFiles(String name, File dir) {
        File[] jars = dir.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.isFile() && file.getName().toLowerCase().endsWith(".jar");
            }
        });
        // Short-circuit: a name is recorded only when the folder can be listed. A missing folder
        // leaves the name free for a later call.
        if (jars == null || !pushedNames.add(name)) {
            return;
        }
        URL[] urls = new URL[jars.length];
        try {
            for (int i = 0; i < jars.length; i++) {
                urls[i] = jars[i].toURI().toURL();
            }
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException(ex);
        }
        // Each new loader has the previous pushed loader as parent, so later jars also see the
        // earlier ones. The calling thread's context loader is only the root of the chain.
        ClassLoader parent = pushedLoader != null ? pushedLoader : Thread.currentThread().getContextClassLoader();
        pushedLoader = new URLClassLoader(urls, parent);
        ensureClassPath();
    }

    /**
     * Makes the pushed class loader the calling thread's context class loader.
     */
    public static synchronized void ensureClassPath() {
        // Affects only the calling thread; every other thread has to call this itself.
        if (pushedLoader != null && Thread.currentThread().getContextClassLoader() != pushedLoader) {
            Thread.currentThread().setContextClassLoader(pushedLoader);
        }
    }
}

/*
 * Overrides the os.name and java.specification.version system properties to test Platform's
 * detection, and restores them after each test. Also checks that Integration finds no integrator
 * on the generic platform. Finally checks that jars pushed through ClassLoaderUtils become visible
 * to the context class loader, and that ensureClassPath makes them visible again after the loader
 * is reset.
 */
package org.welrano.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.welrano.common.os.Integration;

public class PlatformTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Read when the instance is built; JUnit makes a fresh instance for each test, so these are
     * the values before that test.
     */
    private final String osName = System.getProperty("os.name");
    private final String javaVersion = System.getProperty("java.specification.version");

    /**
     * Putting the properties back keeps the overrides from reaching other tests in the same JVM.
     */
    @After
    public void restore() {
        System.setProperty("os.name", osName);
        System.setProperty("java.specification.version", javaVersion);
    }

    @Test
    public void javaVersionsFromNineOnAreNotBelowSixteen() {
        // Old versions read as 1.x, so 1.4 and 1.5 are below 1.6; the plain majors 9 and 17 must
        // count as not below.
        String[] versions = { "1.4", "1.5", "1.6", "1.8", "9", "17" };
        boolean[] below = { true, true, false, false, false, false };
        for (int i = 0; i < versions.length; i++) {
            System.setProperty("java.specification.version", versions[i]);
            assertEquals(versions[i], below[i], Platform.isBelowJava16());
        }
    }

    @Test
    public void platformNamesTheIntegratorPackage() {
        System.setProperty("os.name", "Windows 10");
        assertEquals(PlatformType.WINDOWS, Platform.getPlatform());
        System.setProperty("os.name", "Mac OS X");
        assertTrue(Platform.isMacOsX());
        System.setProperty("os.name", "Linux");
        // Linux is reported as OTHER, yet still as Unix-like.
        assertEquals(PlatformType.OTHER, Platform.getPlatform());
        assertTrue(Platform.isUnixLikePlatform());
        assertFalse(Platform.isMacOsX());
        // there is no org.welrano.common.os.other package
        assertNull(Integration.getIntegrator());
    }

    @Test
    public void pushedJarFilesServeTheContextClassLoader() throws Exception {
        // Pushing a folder that does not exist is expected to pass without an exception.
        ClassLoaderUtils.pushAllJarFiles("missing", new File(folder.getRoot(), "missing"));
        File dir = folder.newFolder("spi");
        // The jar holds one resource, enough to probe lookups through the class loader.
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "decoder.jar")));
        jar.putNextEntry(new ZipEntry("META-INF/decoder.properties"));
        jar.write("a=b".getBytes("UTF-8"));
        jar.close();

        ClassLoader before = Thread.currentThread().getContextClassLoader();
        try {
            ClassLoaderUtils.pushAllJarFiles("spi", dir);
            assertTrue(Thread.currentThread().getContextClassLoader().getResource("META-INF/decoder.properties") != null);
            // Putting the earlier loader back mimics other code replacing it; ensureClassPath must
            // make the pushed jar reachable again.
            Thread.currentThread().setContextClassLoader(before);
            ClassLoaderUtils.ensureClassPath();
            assertTrue(Thread.currentThread().getContextClassLoader().getResource("META-INF/decoder.properties") != null);
        } finally {
            // The original context loader is restored whatever happens, so later tests see it.
            Thread.currentThread().setContextClassLoader(before);
        }
    }
}

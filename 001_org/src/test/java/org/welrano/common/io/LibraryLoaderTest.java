/*
 * Asks LibraryLoader twice for a library that does not exist and checks that each attempt throws
 * UnsatisfiedLinkError naming the platform file, so the first failure does not let the second
 * request pass silently.
 */
package org.welrano.common.io;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class LibraryLoaderTest {

    @Test
    public void missingLibraryIsAnErrorEachTimeItIsAskedFor() throws Exception {
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                LibraryLoader.loadLibrary(LibraryLoaderTest.class, "NoSuchLibrary");
                fail("no such library");
            } catch (UnsatisfiedLinkError expected) {
                // mapLibraryName gives the platform's file name, such as libNoSuchLibrary.so on
                // Linux or NoSuchLibrary.dll on Windows.
                assertTrue(expected.getMessage(), expected.getMessage().endsWith(System.mapLibraryName("NoSuchLibrary")));
            }
        }
    }
}

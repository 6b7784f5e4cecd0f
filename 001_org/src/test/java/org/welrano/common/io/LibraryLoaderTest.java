package org.welrano.common.io;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class LibraryLoaderTest {

    @Test
    public void missingLibraryIsAnErrorOnceAndNotRetried() throws Exception {
        try {
            LibraryLoader.loadLibrary(LibraryLoaderTest.class, "NoSuchLibrary");
            fail("no such library");
        } catch (UnsatisfiedLinkError expected) {
            assertTrue(expected.getMessage(), expected.getMessage().endsWith(System.mapLibraryName("NoSuchLibrary")));
        }
        // the failed name is remembered; callers learn of it at their first native call
        LibraryLoader.loadLibrary(LibraryLoaderTest.class, "NoSuchLibrary");
    }
}

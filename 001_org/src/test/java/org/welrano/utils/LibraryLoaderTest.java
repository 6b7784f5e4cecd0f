package org.welrano.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.util.prefs.Preferences;

import org.junit.Test;

public class LibraryLoaderTest {

	/**
	 * A missing library is covered through its caller by decklight's RtAudioDeviceTest; here the
	 * resource is there but is no library.
	 */
	@Test
	public void libraryIsLoadedFromATempCopyThatIsDeletedAndRecorded() throws Exception {
		// A file with the platform's library name sits next to the test class, so it is found as
		// the resource.
		File resource = new File(new File(LibraryLoaderTest.class.getResource("LibraryLoaderTest.class").toURI())
				.getParentFile(), System.mapLibraryName("NotALibrary"));
		FileOutputStream out = new FileOutputStream(resource);
		out.write("not a library".getBytes("US-ASCII"));
		out.close();
		try {
			// Loading must fail with UnsatisfiedLinkError.
			LibraryLoader.loadLibrary(LibraryLoaderTest.class, "NotALibrary");
			fail("not a library");
		} catch (UnsatisfiedLinkError expected) {
			// System.load names the copy, which the next run would delete if it were left
			String copy = Preferences.userNodeForPackage(LibraryLoader.class).get("Libraries", "");
			assertTrue(copy, copy.contains("NotALibrary") && expected.getMessage().contains(copy));
			assertFalse(new File(copy).exists());
		} finally {
			// The fake resource is removed whether or not the assertions hold.
			resource.delete();
		}
	}
}

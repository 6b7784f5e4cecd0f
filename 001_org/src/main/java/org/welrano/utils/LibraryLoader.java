package org.welrano.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import org.welrano.common.utils.Pair;

/**
 * Utility to load native libraries.
 * 
 */
public class LibraryLoader {

	private static Preferences prefs = Preferences
			.userNodeForPackage(LibraryLoader.class);
	private static Set<String> libFiles = new HashSet<String>();

	private static final Set<Pair<Class<?>, String>> loadedLibraries = new HashSet<Pair<Class<?>, String>>();

	/**
	 * Loads a native library that is packaged as a resource next to the given
	 * class. The platform-specific library name is obtained through
	 * System.mapLibraryName(), the resource is copied to a temporary file and
	 * loaded from there. Each library is loaded only once per class.
	 * 
	 * @param forClass
	 *            class to use as context for finding the resource
	 * @param libName
	 *            library name
	 * 
	 * @throws IOException
	 *             in he event the library file could not be found or copied to
	 *             a temporary location
	 */
	public static synchronized void loadLibrary(Class<?> forClass,
			String libName) throws IOException {
		Pair<Class<?>, String> key = new Pair<Class<?>, String>(forClass,
				libName);
		if (loadedLibraries.contains(key)) {
			return;
		}
		// Marked loaded before loading, so a failed attempt is not retried for the same class and
		// name.
		loadedLibraries.add(key);
		libName = System.mapLibraryName(libName);
		InputStream input = null;
		OutputStream output = null;
		File tempFile = null;
		try {
			input = forClass.getResourceAsStream(libName);
			if (input == null) {
				throw new UnsatisfiedLinkError("Library not found for "
						+ forClass + ": " + libName);
			}
			BufferedInputStream binput = new BufferedInputStream(input);
			String prefix, suffix;
			// Splits the mapped name so the temp file keeps its extension, e.g. "libfoo.so" gives
			// "libfoo" and ".so".
			int sepPos = libName.lastIndexOf(".");
			if (sepPos < 0) {
				prefix = libName;
				suffix = null;
			} else {
				prefix = libName.substring(0, sepPos);
				suffix = libName.substring(sepPos);
			}
			tempFile = File.createTempFile(prefix, suffix);
			// Deletes temp files recorded by earlier runs and records this one in preferences.
			cleanupAndAdd(tempFile.getAbsolutePath());
			output = new FileOutputStream(tempFile);
			BufferedOutputStream boutput = new BufferedOutputStream(output);
			byte[] data = new byte[32768];
			int read = binput.read(data);
			while (read > 0) {
				boutput.write(data, 0, read);
				read = binput.read(data);
			}
			boutput.flush();
			boutput.close();
			output = null;
			binput.close();
			input = null;
			System.load(tempFile.getAbsolutePath());
		} finally {
			if (input != null) {
				input.close();
			}
			if (output != null) {
				output.close();
			}
			// The file is deleted right after System.load; where deletion fails it is scheduled
			// for exit, and the next run deletes leftovers.
			if (tempFile != null) {
				if (!tempFile.delete()) {
					tempFile.deleteOnExit();
				}
			}
		}
	}

	/**
	 * Cleanup temporary files and register the given temporary file for later
	 * removal.
	 * 
	 * @param libFileName
	 *            filename to register for later cleanup
	 */
	private static void cleanupAndAdd(String libFileName) {
		String oldFiles = prefs.get("Libraries", "");
		String[] fileArr = oldFiles.split(Pattern
				.quote(File.pathSeparator));
		for (String oldFile : fileArr) {
			// Files registered in this process are kept; everything else listed is deleted. An
			// empty preference yields one empty name.
			if (!libFiles.contains(oldFile)) {
				new File(oldFile).delete();
			}
		}
		libFiles.add(libFileName);
		StringBuilder newFiles = new StringBuilder();
		for (String file : libFiles) {
			if (newFiles.length() > 0) {
				newFiles.append(File.pathSeparator);
			}
			newFiles.append(file);
		}
		prefs.put("Libraries", newFiles.toString());
		try {
			prefs.flush();
		} catch (BackingStoreException ex) {
			ex.printStackTrace();
		}
	}

}

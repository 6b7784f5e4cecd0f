/*
 * Filters files by extension, for both Swing file choosers and java.io listings. There are two
 * kinds: a lazily created shared filter for all readable or all writable extensions, and one
 * filter per file type, built by individualInstances. Extensions and type names come from the
 * AudioFiles instance of the calling thread. Directories always pass.
 */
package org.welrano.common.audio.file;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.filechooser.FileFilter;

public class AudioFileFilter extends FileFilter implements java.io.FileFilter {

	private static AudioFileFilter readInstance;
	private static AudioFileFilter writeInstance;

	private final Collection<String> extensions;
	private final String mainExtension;
	private final String label; // e.g. "WAVE files (*.wav)"

	public static AudioFileFilter readInstance() {
		if (readInstance == null) {
			readInstance = new AudioFileFilter(false);
		}
		return readInstance;
	}

	public static AudioFileFilter writeInstance() {
		if (writeInstance == null) {
			writeInstance = new AudioFileFilter(true);
		}
		return writeInstance;
	}

	public static Collection<AudioFileFilter> individualInstances(boolean writing) {
		Collection<AudioFileFilter> result = new ArrayList<AudioFileFilter>();
		AudioFiles afs = AudioFiles.instance();
		Collection<String> types = writing ? afs.getSupportedWriteTypes() : afs.getSupportedReadTypes();
		for (String fileType : types) {
			Collection<String> extensions = afs.getExtensionsForType(fileType);
			// getExtensionsForType returns a new list on each call. A type without extensions gets
			// one built from its name; for example, AU becomes ".au".
			if (extensions.isEmpty()) {
				extensions.add(new StringBuilder(".").append(fileType.toLowerCase()).toString());
			}
			// The first extension in AudioFiles' order becomes the main extension.
			String mainExtension = extensions.iterator().next();
			AudioFileFilter aff = new AudioFileFilter(label(fileType, extensions), extensions, mainExtension);
			result.add(aff);
		}
		return result;
	}

	private AudioFileFilter(boolean writing) {
		AudioFiles afs = AudioFiles.instance();
		extensions = writing ? afs.getSupportedWriteExtensions() : afs.getSupportedReadExtensions();
		// getMainExtension returns null for both shared filters.
		mainExtension = null;
		label = "All Supported Audio Files";
	}

	private AudioFileFilter(String label, Collection<String> extensions, String mainExt) {
		this.extensions = extensions;
		this.mainExtension = mainExt;
		this.label = label;
	}

	@Override
	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}

		String name = f.getName();
		for (String ext : extensions) {
			// Only the name is lowercased, and extensions are compared as stored; for example,
			// "Song.WAV" matches ".wav".
			if (name.toLowerCase().endsWith(ext)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public String getDescription() {
		return label;
	}

	public Collection<String> getExtensions() {
		return extensions;
	}

	public String getMainExtension() {
		return mainExtension;
	}

	public String getLabel() {
		return label;
	}

	private static String label(String fileType, Collection<String> extensions) {
		StringBuilder extList = new StringBuilder();
		for (String ext : extensions) {
			if (extList.length() > 0) {
				extList.append(",");
			}
			extList.append("*").append(ext);
		}
		// Produces, for example, "WAVE files (*.wav)" or, with several extensions, "AIFF/AIFC
		// files (*.aiff,*.aifc,*.aif)".
		return new StringBuilder(String.valueOf(fileType)).append(" files (").append(extList.toString()).append(")").toString();
	}

	@Override
	public String toString() {
		return label;
	}
}

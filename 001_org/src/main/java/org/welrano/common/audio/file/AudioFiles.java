package org.welrano.common.audio.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFileFormat.Type;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.sampled.spi.AudioFileReader;

import org.welrano.common.io.IOUtils;
import org.welrano.common.io.RandomFileInputStream;
import org.welrano.common.log.Debug;
import org.welrano.common.utils.ClassLoaderUtils;
import org.welrano.common.utils.Platform;
import org.welrano.common.utils.PlatformType;
import org.welrano.common.utils.StringUtils;

public class AudioFiles {

	private static final String SERVICE_RESOURCE = "META-INF/services/org.welrano.audio.file.FileReader";

	/**
	 * Each thread gets its own instance, so init and its class-path scan run once per thread
	 * rather than once per process.
	 */
	private static final ThreadLocal<AudioFiles> instances = new ThreadLocal<AudioFiles>();

	private Map<String, Collection<String>> ext2fileReader = new HashMap<String, Collection<String>>();
	private Map<String, String>             ext2Type = new LinkedHashMap<String, String>();
	private Map<String, Type>               ext2writeType = new LinkedHashMap<String, Type>();

	private AudioFiles() {
	}

	/**
	 *
	 * @return Returns the instance of this class for the current thread.
	 */
	public synchronized static AudioFiles instance() {
		AudioFiles result = instances.get();
		if (result == null) {
			instances.set(result = new AudioFiles());
			result.init();
		}
		return result;
	}

	protected void init() {
		ClassLoaderUtils.ensureClassPath();
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		try {
            Enumeration<URL> metaInfs = cl.getResources(SERVICE_RESOURCE);
			while (metaInfs.hasMoreElements()) {
				final URL metaInf = metaInfs.nextElement();
				final Map<Object, Object> props = new LinkedHashMap<Object, Object>();
				// records the keys in the order they appear in the file
				Properties propParser = new Properties() {
					@Override
					public synchronized Object put(Object key, Object value) {
						props.put(key, value);
						return super.put(key, value);
					}
				};
				try {
					IOUtils.loadUtf8Properties(metaInf.openStream(), propParser);
					for (Object key0 : props.keySet()) {
						String key = (String) key0;
						if (key.startsWith("loader.")) {
							// Stripping "loader" keeps the dot, so "loader.WAV" becomes the
							// extension ".wav"; ext.substring(1) rejects an empty extension.
							String ext = key.substring("loader".length()).toLowerCase();
							String className = (String) props.get(key);
							if (StringUtils.isNotBlank(className) && StringUtils.isNotBlank(ext.substring(1))) {
								try {
									// The reader class is only resolved here, without initializing
									// it, to check that it exists. Names that fail are logged and
									// skipped.
									Class.forName(className, false, cl);
									Collection<String> classNames = ext2fileReader.get(ext);
									if (classNames == null) {
										classNames = new ArrayList<String>();
										ext2fileReader.put(ext, classNames);
									}
									classNames.add(className);
								} catch (Throwable ex) {
									Debug.warn("Cannot load JavaSound FileReader {0} for extension {1}",
											className,
											ext);
									Debug.warn(ex);
								}
							}
						} else if (key.startsWith("type.")) {
							String ext = key.substring("type".length()).toLowerCase();
							String type = (String) props.get(key);
							if (StringUtils.isNotBlank(type) && StringUtils.isNotBlank(ext.substring(1))) {
								ext2Type.put(ext, type);
							}
						}
					}
				} catch (IOException ex) {
					Debug.warn(ex);
				} catch (Exception ex) {
					Debug.error(ex);
				}
			}
		} catch (IOException ex) {
			Debug.warn(ex);
		}

		// if any extension has no specific type identifier simply copy the extension
		for (String ext : ext2fileReader.keySet()) {
			String type = ext2Type.get(ext);
			if (type == null) {
				// With no explicit type, the type defaults to the upper-cased extension without
				// its dot, e.g. ".flac" becomes "FLAC".
				type = ext.substring(1).toUpperCase();
				ext2Type.put(ext, type);
			}
		}

		// clear any extension which is without a fileReader entry
		Iterator<String> iter = ext2Type.keySet().iterator();
		while (iter.hasNext()) {
			String ext = iter.next();
			if (!ext2fileReader.containsKey(ext)) {
				iter.remove();
			}
		}

		// These defaults are added only when absent, so a service file can override the type name
		// for these extensions.
		if (!ext2Type.containsKey(".aiff"))
			ext2Type.put(".aiff", "AIFF/AIFC");
		if (!ext2Type.containsKey(".aifc"))
			ext2Type.put(".aifc", "AIFF/AIFC");
		if (!ext2Type.containsKey(".aif"))
			ext2Type.put(".aif", "AIFF/AIFC");
		if (!ext2Type.containsKey(".wav"))
			ext2Type.put(".wav", "WAVE");
		if (!ext2Type.containsKey(".au"))
			ext2Type.put(".au", "AU");

		Type[] writeTypes = AudioSystem.getAudioFileTypes();
		if (writeTypes != null) {
			for (Type type : writeTypes) {
				String extension = type.getExtension();
				if (extension != null) {
					// JavaSound types report extensions without a dot, e.g. "wav", so a dot is
					// added to match the ".ext" keys used elsewhere.
					if (!extension.startsWith(".")) {
						extension = new StringBuilder(".").append(extension).toString();
					}
					ext2writeType.put(extension, type);
				}
			}
		}

		if (!ext2writeType.containsKey(".aiff"))
			ext2writeType.put(".aiff", Type.AIFF);
		if (!ext2writeType.containsKey(".aifc"))
			ext2writeType.put(".aifc", Type.AIFC);
		if (!ext2writeType.containsKey(".aif"))
			ext2writeType.put(".aif", Type.AIFF);
		if (!ext2writeType.containsKey(".wav"))
			ext2writeType.put(".wav", Type.WAVE);
		if (!ext2writeType.containsKey(".au"))
			ext2writeType.put(".au", Type.AU);
	}

	/**
	 *
	 * @return Returns a collection of all supported file types this app can read. This contains file types like "WAVE" or "AIFF"
	 * without extensions.
	 */
	public Collection<String> getSupportedReadTypes() {
		return new TreeSet<String>(ext2Type.values());
	}

	/**
	 *
	 * @return Returns a collection of all supported file types this app can write. This contains file types like "WAVE" or "AIFF"
	 * without extensions.
	 */
	public Collection<String> getSupportedWriteTypes() {
		Collection<String> result = new TreeSet<String>();
		for (String ext : ext2writeType.keySet()) {
			String type = ext2Type.get(ext);
			if (type == null) {
				// Writable extensions with no read mapping get a type derived from the extension,
				// matching the rule in init.
				type = ext.substring(1).toUpperCase();
			}
			result.add(type);
		}
		return result;
	}

	/**
	 *
	 * @param type is a file type like "WAVE" or "AIFF" without extension.
	 * @return Returns a collection of all extensions belonging to the provided type, e.g. ".wav" for "WAVE".
	 */
	public Collection<String> getExtensionsForType(String type) {
		Collection<String> result = new ArrayList<String>();
		for (String ext : ext2Type.keySet()) {
			String extType = ext2Type.get(ext);
			// Compares extType.equals(type), so a null type argument just yields an empty result.
			if (extType.equals(type)) {
				result.add(ext);
			}
		}
		return result;
	}

	/**
	 *
	 * @return Returns a collection of all extensions that this app can read.
	 */
	public Collection<String> getSupportedReadExtensions() {
		return Collections.unmodifiableSet(ext2Type.keySet());
	}

	/**
	 *
	 * @return Returns a collection of all extensions that this app can write.
	 */
	public Collection<String> getSupportedWriteExtensions() {
		return Collections.unmodifiableSet(ext2writeType.keySet());
	}

	/**
	 *
	 * @param fileName to determine the file type from
	 * @return Returns the file type for the provided file name, or null if the extension is unknown.
	 * You can look up the extensions for each type using {@link #getExtensionsForType(String)}.
	 */
	public String getAudioFileType(String fileName) {
		int lastDot = fileName.lastIndexOf('.');
		// A name with no dot has no extension; a name ending in a dot gives ".", which maps to
		// nothing.
		if (lastDot < 0) {
			return null;
		}
		String ext = fileName.substring(lastDot).toLowerCase();
		return ext2Type.get(ext);
	}

	/**
	 *
	 * @param fileType e.g. "WAVE" or "AIFF"
	 * @return Returns the first writable type found among the extensions of the provided file type, or null.
	 */
	public Type getWritableType(String fileType) {
		for (String ext : getExtensionsForType(fileType)) {
			Type result = ext2writeType.get(ext);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	/**
	 *
	 * @param fileName to determine the file type from
	 * @return Returns the type that can be used to write audio to the provided file name, e.g. {@link Type#WAVE}
	 * for ".wav", or null if the extension cannot be written.
	 * You can look up the type for each file type using {@link #getWritableType(String)}.
	 */
	public Type getWritableType4ext(String fileName) {
		int lastDot = fileName.lastIndexOf('.');
		if (lastDot < 0) {
			return null;
		}
		String extension = fileName.substring(lastDot).toLowerCase();
		return ext2writeType.get(extension);
	}

	public Type getPlatformDefaultType() {
		PlatformType platform = Platform.getPlatform();
		if (platform.equals(PlatformType.WINDOWS)) {
			return Type.WAVE;
		} else if (platform.equals(PlatformType.MACOSX)) {
			return Type.AIFF;
		} else {
			return Type.AU;
		}
	}

	protected AudioFileReader getAudioFileReader(String fileName) throws IOException {
		ClassLoaderUtils.ensureClassPath();
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		int lastDot = fileName.lastIndexOf('.');
		if (lastDot >= 0) {
			String extension = fileName.substring(lastDot).toLowerCase();
			// Returning null here means no reader was configured for this extension, and the
			// callers then fall back to AudioSystem.
			Collection<String> fileReaderClassNames = ext2fileReader.get(extension);
			if (fileReaderClassNames != null) {
				for (String fileReaderClassName : fileReaderClassNames) {
					try {
						// Each registered class is tried in order, and the first one that loads
						// and instantiates is used. If all fail, null is returned.
						final Class<?> clazz = Class.forName(fileReaderClassName, true, classLoader);
                        return (AudioFileReader) clazz.newInstance();
					} catch (Exception ex) {
						Debug.error(ex);
					}
				}
			} else {
				return null;
			}
		}
		return null;
	}

	public AudioInputStream getAudioInputStream(File file) throws IOException, UnsupportedAudioFileException {
		final InputStream fileInput = new RandomFileInputStream(file);
		try {
			return getAudioInputStream(file.getName(), fileInput);
		} catch (IOException ex) {
			fileInput.close();
			throw ex;
		} catch (UnsupportedAudioFileException ex) {
			fileInput.close();
			throw ex;
		}
	}

	public AudioInputStream getAudioInputStream(String fileName, InputStream fileInput) throws IOException, UnsupportedAudioFileException {
        // Lookup and parsing are serialized across all threads by the class lock.
        synchronized (AudioFiles.class) {
			AudioFileReader reader = getAudioFileReader(fileName);
			if (reader != null) {
				try {
					// When the chosen reader fails, the same stream is handed to AudioSystem,
					// which may then start from wherever the reader stopped reading.
					return reader.getAudioInputStream(fileInput);
				} catch (IOException ex) {
					Debug.warn(ex);
				} catch (UnsupportedAudioFileException ex) {
					Debug.warn(ex);
				}
			}
			Debug.warn("Using JavaSound's AudioSystem to open file {0}", fileName);
			return AudioSystem.getAudioInputStream(fileInput);
		}
	}

	public AudioFileFormat getAudioFileFormat(File file) throws IOException, UnsupportedAudioFileException {
		final InputStream fileInput = new RandomFileInputStream(file);
		try {
			return getAudioFileFormat(file.getName(), fileInput);
		} finally {
			fileInput.close();
		}
	}

	public AudioFileFormat getAudioFileFormat(String fileName, InputStream fileInput) throws IOException,
			UnsupportedAudioFileException {
        synchronized (AudioFiles.class) {
			AudioFileReader reader = getAudioFileReader(fileName);
			if (reader != null) {
				try {
					return reader.getAudioFileFormat(fileInput);
				} catch (IOException ex) {
					Debug.warn(ex);
				} catch (UnsupportedAudioFileException ex) {
					Debug.warn(ex);
				}
			}
			return AudioSystem.getAudioFileFormat(fileInput);
		}
	}
}

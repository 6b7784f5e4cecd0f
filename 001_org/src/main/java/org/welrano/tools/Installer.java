/*
 * Interactive setup that copies the built DRC-Meter.jar into a folder the user chooses, and a set
 * of library jars into its javasound-spi subfolder, which DRCMeter loads at start. Source paths
 * are relative to the working directory and written with '/'; they are converted to the platform
 * separator before use. The user must confirm a prompt and then pick a directory. Refusing either
 * step, or choosing something that is not a directory, ends the JVM with status 1.
 */
package org.welrano.tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class Installer {

	private static String fixPath(final String path) {
		return path.replace("/", File.separator);
	}
	
	private static void copyFile(final String sourceFile, String targetName, final File targetDir) throws IOException, FileNotFoundException {
		if (targetName == null) {
			// Without a target name the last '/' segment of the source is used, so "../lib/x.jar"
			// becomes "x.jar".
			targetName = sourceFile.substring(sourceFile.lastIndexOf('/') + 1);
		}
		
		System.out.println("Copying file " + targetName + "...");
		// The source is opened before the target, so a missing source throws before any target
		// file is created.
		FileInputStream input = new FileInputStream(fixPath(sourceFile));
		File file = new File(targetDir, fixPath(targetName));
		FileOutputStream output = null;
		try {
			output = new FileOutputStream(file);
			copyStream(input, output);
		} finally {
			// copyStream closes both on success; this closes them when the copy fails
			input.close();
			if (output != null) {
				output.close();
			}
		}
	}
	
	private static void copyStream(final InputStream inputStream, final OutputStream outputStream) throws IOException {
		copyStream(inputStream, outputStream, true);
	}
	
	private static void copyStream(final InputStream inputStream, final OutputStream outputStream, boolean closeOut) throws IOException {
		BufferedInputStream input = new BufferedInputStream(inputStream);
		BufferedOutputStream output = new BufferedOutputStream(outputStream);
		// Copies in 8 KB chunks until read returns -1 at the end of the stream. With closeOut
		// false the output is only flushed, which leaves the caller's stream open.
		byte[] buffer = new byte[8192];
		int read = input.read(buffer);
		while (read > 0) {
			output.write(buffer, 0, read);
			read = input.read(buffer);
		}
		if (closeOut) {
			output.close();
		} else {
			output.flush();
		}
		// The input is closed in both modes.
		input.close();
	}
	
	private static File getInstallDirectory() {
		int result = JOptionPane.showConfirmDialog(null,
				"Before running this application, DRC-Meter.jar must be up to date\n" +
				"and the welrano common project must be opened in Eclipse.\n" +
				"Continue?",
				"PitchBox Install",
				JOptionPane.YES_NO_OPTION);
		if (result != JOptionPane.YES_OPTION) {
			System.exit(1);
		}
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogTitle("Select target directory");
		result = chooser.showSaveDialog(null);
		if (result != JFileChooser.APPROVE_OPTION) {
			System.exit(1);
		}
		
		File target = chooser.getSelectedFile();
		// A missing folder is created here; if mkdir fails or the choice is a file, the
		// isDirectory check below ends the program.
		if (!target.exists()) {
			target.mkdir();
		}
		if (!target.isDirectory()) {
			JOptionPane.showMessageDialog(null, "Not a directory: " + target);
			System.exit(1);
		}
		
		return target;
	}
	
	private static void fixSwing() {
		try {
			String lookAndFeelClassName = UIManager.getSystemLookAndFeelClassName();
	        UIManager.setLookAndFeel(lookAndFeelClassName);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) throws Exception {
		fixSwing();
		File targetDir = getInstallDirectory();
		targetDir.mkdir();
		
		copyFile("doc/DRC-Meter.jar", "DRC-Meter.jar", targetDir);
		
		// Same folder name that DRCMeter.main loads jars from, next to the copied jar.
		File jsSpiDir = new File(targetDir, "javasound-spi");
		jsSpiDir.mkdir();
		// A null target name keeps each jar's own file name from the source path.
		copyFile("../org.welrano.common/lib/tritonus-sampled-0.3.7.jar", null, jsSpiDir);
		copyFile("../org.welrano.common/lib/mp3spi1.9.5.jar", null, jsSpiDir);
		copyFile("../org.welrano.common/lib/vorbisspi1.0.3.jar", null, jsSpiDir);
		copyFile("../org.welrano.common/lib/jflac-1.3.jar", null, jsSpiDir);
		copyFile("../org.welrano.common/lib/jaad-0.8.3.jar", null, jsSpiDir);
	}
	
}

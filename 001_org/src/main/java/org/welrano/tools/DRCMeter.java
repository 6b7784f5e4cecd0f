/*
 * Command-line and Swing front end that measures each chosen audio file and prints one signed dB
 * figure per file. Paths come from the arguments or, when there are none, from a multi-select file
 * chooser. addFiles expands them into the files list, and process runs a fresh DRCMeterEngine for
 * each entry in list order. In console mode the results go to System.out and the program exits. In
 * window mode a PrintStream forwards the text to a read-only text area through the Swing event
 * thread, while the measurement itself runs on the main thread.
 */
package org.welrano.tools;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.welrano.common.audio.file.AudioFileFilter;
import org.welrano.common.utils.AppUtils;
import org.welrano.common.utils.ClassLoaderUtils;

/**
 * Usage:
 * jre -jar DRC-Meter.jar [audiofile|folder]...
 * 
 * Side-effects:
 * Console I/O.
 */
public class DRCMeter {
	
	/**
	 * Always shows a sign and one decimal: 0.54 formats as "+0.5", -1.26 as "-1.3" and zero as
	 * "+0.0".
	 */
	private final DecimalFormat formatter = new DecimalFormat("+#0.0;-#0.0");
	/**
	 * Accumulates across addFiles calls, and process does not clear it, so a duplicate path is
	 * kept and measured again.
	 */
	private List<File> files = new ArrayList<File>();
	
	public DRCMeter() {
	}

	/**
	 * Directories are expanded recursively via the read filter; missing files, unsupported
	 * regular files and unreadable folders are reported on stderr and skipped, never thrown.
	 */
	public void addFiles(File... files) {
		for (File file : files) {
			if (file.exists()) {
				if (file.isFile()) {
					// A regular file named directly is checked against the same read filter that
					// is used for folder listings.
					if (AudioFileFilter.readInstance().accept(file)) {
						this.files.add(file);
					} else {
						System.err.println("Skipping unsupported file: " + file.toString());
					}	
				} else if (file.isDirectory()) {
					// listFiles returns null when the directory cannot be read; it is reported and
					// skipped like an unsupported file.
					File[] subFiles = file.listFiles(AudioFileFilter.readInstance());
					if (subFiles != null) {
						// Each listed entry goes through these same rules, so a folder that
						// appears in the listing is expanded again.
						addFiles(subFiles);
					} else {
						System.err.println("Cannot read folder: " + file.toString());
					}
				}
			} else {
				System.err.println("File not found: " + file.toString());
			}
		}
	}
	
	public void process(PrintStream out) {
		for (File file : files) {
			out.print("\"" + file.getPath() + "\": ");
			// The flush puts the quoted path on screen before the engine starts its possibly long
			// measurement.
			out.flush();
			DRCMeterEngine meter = new DRCMeterEngine(file);
			double result = meter.process();
			// NaN is how the engine reports that no sample reached its source histogram; any other
			// value is printed, one line per file.
			if (Double.isNaN(result)) {
				out.print("Error reading file");
			} else {
				out.print(formatter.format(result));
			}
			out.println();
		}
	}
		
	public static void switchToNativeLookAndFeel() {
		// A failure only prints a stack trace, and the default look and feel stays in place.
		try {
			String name = UIManager.getSystemLookAndFeelClassName();
	        UIManager.setLookAndFeel(name);
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Sets the top-left corner so that the window's current size is centred on the environment's
	 * centre point. For example, centre (960, 540) and a 700x300 window give (610, 390). Call it
	 * after pack so that getSize is already final.
	 */
	public static void centerWindowOnScreen(final Window window) {
		GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
		Point center = gEnv.getCenterPoint();
		Dimension wDim = window.getSize();
		int x = center.x - (wDim.width / 2);
		int y = center.y - (wDim.height / 2);
		window.setLocation(x, y);		
	}

	public static void main(String[] args) throws Exception {
		switchToNativeLookAndFeel();
		// Called with the javasound-spi folder next to the application directory, which is the
		// folder name Installer creates beside the copied jar.
		ClassLoaderUtils.pushAllJarFiles("javasound-spi",
				new File(AppUtils.getApplicationDirectory(DRCMeter.class), "javasound-spi"));
		System.setProperty("NoAudioIO", "true");
		
		final DRCMeter instance = new DRCMeter();
		
		// Any argument selects console mode: results go to stdout, and the JVM exits without
		// opening a window.
		if (args.length > 0) {
			File[] files = new File[args.length];
			for (int i = 0; i < args.length; ++i) {
				files[i] = new File(args[i]);
			}
			instance.addFiles(files);
			instance.process(System.out);
			System.exit(0);
			return;
		}
		
		JFrame frame = new JFrame("DRC-Meter 1.0.3  (c) 2010-2011 Acme Audio");
		ImageIcon icon = IconLoader.createImageIcon(DRCMeter.class, "icon.png", -1, -1);
		frame.setIconImage(icon.getImage());
		frame.setLayout(new BorderLayout());
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		final JTextArea area = new JTextArea();
		area.setEditable(false);
		JScrollPane scroller = new JScrollPane(area);
		frame.getContentPane().add(scroller);
		frame.setPreferredSize(new Dimension(700, 300));
		
		// Each write becomes its own invokeLater task, and such tasks run in the order they were
		// submitted, so text appears in the order it was printed.
		OutputStream target = new OutputStream() {
		    @Override
		    public void write(int b) throws IOException {
		        append((char) b + "");
		    }

		    @Override
		    public void write(byte[] b, int off, int len) throws IOException {
		        final String data = new String(b, off, len);
		        append(data);
		    }
		    
		    private void append(final String data) {
		        SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						area.append(data);
					}
		        });
		    }
		};
		final PrintStream ps = new PrintStream(target);
		
		// pack sizes the frame to its 700x300 preferred size before it is centred.
		frame.pack();
		centerWindowOnScreen(frame);
		frame.setVisible(true);
		
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(AudioFileFilter.readInstance());
		chooser.setMultiSelectionEnabled(true);
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		// The chooser is modal, so the main thread waits here while the empty window shows behind
		// it.
		int result = chooser.showOpenDialog(frame);
		if (result != JFileChooser.APPROVE_OPTION) {
			// Cancel or close ends the JVM with the value of CANCEL_OPTION as its exit status.
			System.exit(JFileChooser.CANCEL_OPTION);
		}
		
		File[] files = chooser.getSelectedFiles();
		instance.addFiles(files);
		// Measurement runs on the main thread, not the event thread, so the window keeps
		// repainting as results are appended.
		instance.process(ps);
		// Queued after every text chunk from process, so the marker is always the last line; the
		// window stays open until the user closes it.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				area.append("\nTerminated.\n");
			}
        });
	}
}

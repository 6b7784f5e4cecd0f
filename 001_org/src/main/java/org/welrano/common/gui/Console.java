/*
 * Opens a Swing frame holding a read-only text area and hands out a PrintStream whose bytes are
 * appended to that area. redirectStdOutAndStdErr builds two such consoles and installs their
 * streams as System.out and System.err. Every write is queued onto the event dispatch thread,
 * which shows the frame again if it is hidden and then appends the text.
 */
package org.welrano.common.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class Console {
	private PrintStream stream;

	/**
	 * Creates a textual console in a new frame, fed by its print stream
	 */
	public Console(String name, boolean exitOnClose) {
		init(name, exitOnClose);
	}

	/**
	 * Forwards stdout and stderr to two new console windows
	 * 
	 * @param exitOnClose
	 *            if true, the stdout console will exit the application
	 */
	public static void redirectStdOutAndStdErr(boolean exitOnClose) {
		Console out = new Console("Std Out", exitOnClose);
		System.setOut(out.getPrintStream());
		Console err = new Console("Std Err", false);
		System.setErr(err.getPrintStream());
	}

	private void init(String name, boolean exitOnClose) {
		final JFrame frame = new JFrame(name);
		frame.setLayout(new BorderLayout());
		if (exitOnClose) {
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		} else {
			// Just hide the console
			frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		}
		final JTextArea area = new JTextArea();
		area.setEditable(false);
		JScrollPane scroller = new JScrollPane(area);
		frame.getContentPane().add(scroller);
		frame.setPreferredSize(new Dimension(800, 300));

		OutputStream target = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				// The single-byte write turns each byte into one char by a plain cast, with no
				// charset decoding.
				append(new StringBuilder().append((char) b).toString());
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// Each call is decoded on its own with the platform default charset.
				String data = new String(b, off, len);
				append(data);
			}

			private void append(final String data) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// A console hidden by HIDE_ON_CLOSE comes back on its next output.
						if (!frame.isVisible()) {
							frame.setVisible(true);
						}
						area.append(data);
					}
				});
			}
		};

		stream = new PrintStream(target);

		// pack applies the 800x300 preferred size before centering, because centering reads the
		// final size.
		frame.pack();
		AwtTools.centerWindowOnScreen(frame);
		frame.setVisible(true);
	}

	public PrintStream getPrintStream() {
		return stream;
	}
}

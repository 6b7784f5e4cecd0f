/*
 * Command-line diagnostic that prints every Java Sound mixer, the source and target lines of each
 * with their supported formats, and the controls of each line, recursing into compound controls.
 * Standard output and error are first routed through the console redirection.
 */
package org.welrano.decklight.audio.device;

import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.Clip;
import javax.sound.sampled.CompoundControl;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.EnumControl;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.Port;

import org.welrano.common.gui.Console;

public class JavaSoundDump {
	public static void main(String[] args) {
		Console.redirectStdOutAndStdErr(true);
		Mixer.Info[] mixerInfos = AudioSystem.getMixerInfo();
		for(Mixer.Info mixerInfo : mixerInfos) {
			System.out.println("Mixer: " + mixerInfo);
			Mixer mixer = AudioSystem.getMixer(mixerInfo);
			// A mixer that cannot be opened, or whose lines fail in getLine, is reported as not
			// available; it is closed either way.
			try {
				mixer.open();
				Line.Info[] lineInfos = mixer.getSourceLineInfo();
				dumpLineInfos(mixer, lineInfos, "Output", "Capture");
				lineInfos = mixer.getTargetLineInfo();
				dumpLineInfos(mixer, lineInfos, "Input", "Playback");
			} catch(LineUnavailableException ex) {
				System.out.println(" *** Mixer not available");
			}
			mixer.close();
		}
	}

	/**
	 * Labels each line as a data line, with its formats, or as a port. It then opens each line
	 * that is not a Clip to list its controls. A LineUnavailableException from getLine propagates
	 * to main, while one from open is reported for that line alone.
	 */
	private static void dumpLineInfos(Mixer mixer, Line.Info[] lineInfos, String linePrefix, String portPrefix) throws LineUnavailableException {
		for(Line.Info lineInfo : lineInfos) {
			if (lineInfo instanceof DataLine.Info) {
				System.out.println("  " + linePrefix + " line: " + lineInfo);
				DataLine.Info dlInfo = (DataLine.Info) lineInfo;
				for(AudioFormat format : dlInfo.getFormats()) {
					System.out.println("    " + linePrefix + format.toString());
				}
			} else if (lineInfo instanceof Port.Info) {
				System.out.println("  " + portPrefix + " port: " + lineInfo);
			} else {
				System.out.println("  Unknown shit: " + lineInfo);
			}

			Line line = mixer.getLine(lineInfo);					
			if (!(line instanceof Clip)) {
				try {
					line.open();
					Control[] controls = line.getControls();
					for(Control control : controls) {
						dumpControlInfo(control, "    ");
					}
				} catch(LineUnavailableException ex) {
					ex.printStackTrace();
					System.out.println("  *** Line not available");
				}
				line.close();
			}
		}
	}

	/**
	 * Tags boolean, float and compound controls by kind and lists the values of enum controls.
	 * Member controls of a compound control are printed recursively, indented two more spaces per
	 * level.
	 */
	private static void dumpControlInfo(Control control, String prefix) {
		StringBuilder details = new StringBuilder();
		if (control instanceof BooleanControl) {
			details.append("boolean");
		} else if (control instanceof FloatControl) {
			details.append("float");			
		} else if (control instanceof CompoundControl) {
			details.append("compound");
		} else if (control instanceof EnumControl) {
			EnumControl enumControl = (EnumControl) control;
			details.append(Arrays.toString(enumControl.getValues()));
		} else {
			details.append("unknown");
		}

		System.out.println(prefix + control.getType() + " (" + details + ") Control: " + control);
		if (control instanceof CompoundControl) {
			CompoundControl compound = (CompoundControl) control;
			for(Control child : compound.getMemberControls()) {
				dumpControlInfo(child, prefix + "  ");
			}
		}

	}

}

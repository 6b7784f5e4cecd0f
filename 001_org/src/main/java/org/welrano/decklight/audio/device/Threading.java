package org.welrano.decklight.audio.device;

import java.io.IOException;

import org.welrano.utils.LibraryLoader;

/**
 * Calls into the Pyrotechnix native library. A load IOException is only printed, so a later native
 * call then fails with UnsatisfiedLinkError.
 */
public class Threading { 

	public static final int RES_OK = 0;
	public static final int RES_ERROR = -1;
	
	static {
		try {
			LibraryLoader.loadLibrary(RtAudio.class, "Pyrotechnix");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Puts the executing thread in to real-time priority.
	 * @return RES_OK on success
	 */
	public static native int enterRealtime();

	/**
	 * Takes the executing thread out of real-time priority.
	 * @return RES_OK on success
	 */
	public static native int leaveRealtime();
}

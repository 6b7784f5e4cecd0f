/*
 * Implements the device on Java Sound using 16-bit signed little-endian PCM lines, converting
 * between floats near [-1,1) and bytes in one shared byte buffer. setup closes any open lines and
 * reopens them for the requested channels. recordBuffer and playBuffer start their line on first
 * use and move one full frame block per call.
 */
package org.welrano.decklight.audio.device;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

public class JavaSoundDevice implements AudioDevice {
	private SourceDataLine playLine;
	private TargetDataLine recordLine;
	/**
	 * Samples per record call, which is frames times record channels; recordBuffer asserts count
	 * equals this.
	 */
	private int  recordFrameSize;
	private int  playFrameSize;
	private byte[] buffer;
	
	public void setup(int recordDeviceNum, int nbRecordChans, int playDeviceNum, int nbPlayChans, int rate, int nbFrames, int nbBuffers) throws AudioException {
		if (playLine!=null) {
			playLine.close();
			playLine = null;
		}
		if (recordLine!=null) {
			recordLine.close();
			recordLine = null;
		}
		
		// Only device number 0, the system default line, is accepted.
		if (recordDeviceNum!=0) throw new AudioException("Record device not supported: {0}", recordDeviceNum);
		if (playDeviceNum!=0) throw new AudioException("Playback device not supported: {0}", playDeviceNum);
		
		recordFrameSize = nbFrames * nbRecordChans;
		playFrameSize   = nbFrames * nbPlayChans;
		buffer = null;
		
		// Zero channels on both sides only closes the lines; AudioIO's flush relies on this.
		if (nbRecordChans==0 && nbPlayChans==0) return;
		
		// Fewer than 1024 frames in total across all buffers is rejected with a message-less
		// exception.
		if (nbFrames*nbBuffers < 1024) throw new AudioException();
		
		int nbChans = (nbPlayChans>nbRecordChans) ? nbPlayChans : nbRecordChans; 
		// Line buffer size in bytes at 2 bytes per 16-bit sample. For example, 512 frames × 2
		// buffers × 2 channels × 2 = 4096, with a floor of 2048.
		int bufferSize = nbFrames * nbBuffers * nbChans * 2;
		if (bufferSize < 2048) bufferSize = 2048;
		
		if (nbPlayChans>0) {
			try {
				AudioFormat format = new AudioFormat(rate, 16, nbPlayChans, true,false);			
				DataLine.Info info = new DataLine.Info(SourceDataLine.class, format, bufferSize);		
				playLine = (SourceDataLine)AudioSystem.getLine(info);
				playLine.open(format, bufferSize);
				System.out.println("Playing using "+playLine.getClass());		
			} catch(LineUnavailableException ex) {
				throw new AudioException(ex);
			}
		}
		
		if (nbRecordChans>0) {
			try {
				AudioFormat format = new AudioFormat(rate, 16, nbRecordChans, true,false);
				DataLine.Info info = new DataLine.Info(TargetDataLine.class, format, bufferSize);		
				recordLine = (TargetDataLine)AudioSystem.getLine(info);
				recordLine.open(format, bufferSize);
				System.out.println("Recording using "+recordLine.getClass());
			} catch(LineUnavailableException ex) {
				throw new AudioException(ex);
			}
		}
		
		// Holds 2 bytes per sample for whichever side needs more.
		if (playFrameSize>recordFrameSize) buffer = new byte[2*playFrameSize];
		else buffer = new byte[2*recordFrameSize];
	}
	
	public void recordBuffer(final float[] samples, final int offset, final int count) {
		assert count==recordFrameSize;
		if (!recordLine.isRunning()) recordLine.start();
		recordLine.read(buffer, 0, 2*recordFrameSize);
		
		for (int i=offset, j=0; i<offset+count;) {
			// Little-endian decode: the low byte is masked unsigned and the high byte is
			// sign-extended. For example, bytes 0x00 and 0x80 give -32768, which becomes about
			// -1.00003.
			int value =  (buffer[j++] & 0xff) + (buffer[j++] << 8);
			samples[i++] = value/32767.0F;
		}
	}
	
	public void playBuffer(final float[] samples, final int offset, final int count) {
		assert count==playFrameSize;
		
		if (!playLine.isRunning()) playLine.start();
		
		for (int i=offset, j=0; i<offset+count;) {
			float sample = samples[i++];
			int value;
			// Clamps out-of-range floats and then truncates toward zero, so 0.5 becomes 16383 and
			// -1.0 becomes -32767.
			if (sample<-1.0) value = -32768;
			else if (sample>=1.0) value = 32767;
			else value = (int)(sample*32767.0F);
			buffer[j++] = (byte)(value&255);
			// Casting value>>>8 to byte keeps bits 8 to 15, the high byte of the sample.
			buffer[j++] = (byte)(value>>>8);
		}
		
		playLine.write(buffer, 0, 2*playFrameSize);
	}

	public boolean prefersRealTime() {
		return false;
	}

	public int preferredFrameSize() {
		return 4096;
	}

	public int preferredNumberOfBuffers() {
		return 2;
	}
}

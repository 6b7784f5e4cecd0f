/*
 * Fans each block from one audio input out to a fixed number of readers on other threads, one
 * block at a time. cycle waits until every reader has taken the previous block, copies the new
 * block into a shared buffer, advances the block number and wakes the readers. readNextBlock waits
 * for the requested number, copies the shared block into that reader's own buffer and counts down.
 * terminate wakes both sides so that readers stop blocking once no more blocks will come.
 */
package org.welrano.tools;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bridge.SkillType;

/**
 * Hands each incoming audio block to a fixed number of importers
 */
public class Exporter extends Bouncelet {

	// PORTS -----------------------------------------------------------------

	public InAudio inAudio = new InAudio("in", "Input audio wave");

	// CODE ------------------------------------------------------------------
	
	private final int nbReaders;
	/**
	 * Number of readers still owed the current block; cycle does not overwrite inBlock until this
	 * reaches zero.
	 */
	private volatile int counter = 0;
	/**
	 * Number of the last published block. It starts at -1 so that the first block is 0, which
	 * matches the first number Importer requests.
	 */
	private volatile long blockNum = -1;
	private volatile float[][] inBlock;
	private float[][][] outBlocks;
	
	private final Object importLock = new Object();
	private final Object exportLock = new Object();
	
	private volatile boolean terminated = false;
	
	public Exporter(int nbReaders) {
		super("audio.line.exporter", "Export the supplied audio to external objects", true);
		this.nbReaders = nbReaders;
		super.setSkillType(SkillType.EXPERT);
	}

	@Override
	public boolean isSink() {
		return true;	
	}

	@Override
	public void cycle() {
		WaveData audio = inAudio.read();
		
		synchronized (importLock) {
			while (counter > 0) {
				try {
					importLock.wait();
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		}
		
		synchronized (exportLock) {
			// Both buffers are reallocated only when the channel count or frame count changes;
			// otherwise they are reused from block to block.
			if (inBlock == null ||
				inBlock.length != audio.nbChannels ||
				inBlock[0].length != audio.nbFrames) {
				
				inBlock = new float[audio.nbChannels][audio.nbFrames];
				outBlocks = new float[nbReaders][audio.nbChannels][audio.nbFrames];
			}
			
			for (int c = 0; c < audio.nbChannels; ++c) {
				System.arraycopy(audio.data[c], 0, inBlock[c], 0, audio.nbFrames);
			}
			counter = nbReaders;
			blockNum++;
			exportLock.notifyAll();
		}
	}
	
	/**
	 * Waits until block bNum is published, then copies it into this reader's private buffer; the
	 * returned array is reused on the next call. Returns null when terminated before that.
	 */
	public float[][] readNextBlock(long bNum, int readerNum) {
		float[][] result = null;
		
		synchronized (exportLock) {
			// After termination a reader gets null instead of blocking forever.
			while (blockNum < bNum && !terminated) {
				try {
					exportLock.wait();
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
			// If the block is still missing after the wait, terminate woke this reader; it returns
			// without decrementing the counter.
			if (blockNum < bNum) {
				return null;
			}

			for (int c = 0; c < inBlock.length; ++c) {
				System.arraycopy(inBlock[c], 0, outBlocks[readerNum][c], 0, inBlock[c].length);
			}
			result = outBlocks[readerNum];
		}
		
		synchronized (importLock) {
			counter--;
			// A single notify is enough because cycle is the only code that waits on importLock.
			importLock.notify();
		}
		
		return result;
	}
	
	public void terminate() {
		terminated = true;
		
		synchronized (importLock) {
			importLock.notify();
		}
		synchronized (exportLock) {
			exportLock.notifyAll();
		}
	}

}

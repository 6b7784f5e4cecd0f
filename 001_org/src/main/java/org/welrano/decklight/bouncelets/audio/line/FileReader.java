/*
 * Streams audio from a local file or URL into the graph. When the file input changes or the play
 * state crosses STOP, setup closes the old stream and, unless stopped, opens a new one decoded to
 * 16-bit signed little-endian PCM and creates a reader thread whose run method fills a bounded
 * queue with interleaved float blocks. Each cycle, play takes one queued block and deinterleaves
 * it, or lets the Resampler pull blocks via getNextBlock when rates differ. Output is silent while
 * prebuffering, outside PLAY, or with no queue; STOP is deferred until its time.
 */
package org.welrano.decklight.bouncelets.audio.line;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.welrano.common.audio.file.AudioFiles;
import org.welrano.common.utils.ClassLoaderUtils;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.audio.convert.Resampler;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.play.EndingSourceBouncelet;
import org.welrano.decklight.play.PlayState;
import org.welrano.decklight.play.PlayStateBouncelet;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InFile;
import org.welrano.utils.Log;
import org.welrano.utils.LowThreadFactory;
import org.welrano.utils.Severity;

/**
 * FileReader implements playing of audio streams from a local file or a remote URL directly
 * from the Flow.
 */
public class FileReader extends Bouncelet implements Runnable, Resampler.Source, PlayStateBouncelet, EndingSourceBouncelet {

	private static final boolean QUIT_ON_DISPOSE = false;

	public InFile inFile = new InFile("file", "Input file/URL");
	public InDouble inBuffer = new InDouble("buffer", "Buffering length [s]", 0.5, 0.01, 10);
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	private Thread reader;
	private int nbChannels;
	private AudioInputStream audioStream;
	private int queueSize;
	/**
	 * Queue between the reader thread, which fills it, and the cycle, which drains it; volatile
	 * because closeFile clears it from the cycle side.
	 */
	private volatile BlockingQueue<float[]> buffer;
	private WindowInfo windowing;
	/**
	 * Silent cycles left before queued data is played, giving the reader time to prebuffer.
	 */
	private int countDown;
	private Resampler resampler;
	private float[][] output;
	private boolean isEndOfFile;
	private long startTime = 0;
	private long nbReadFrames = 0;
	private PlayState playState = PlayState.STOP;
	private PlayState desiredState = PlayState.STOP;
	private long desiredTime = -1;
	/**
	 * Set when the state crosses STOP, so the next setup closes and, if needed, reopens the
	 * stream.
	 */
	private boolean isPlayModeModified = false;
	private boolean isRealTime = true;

	/**
	 * Ring of queueSize+2 arrays reused by the reader: with the queue holding at most queueSize
	 * blocks and the consumer one more, the array being filled is never one still queued or just
	 * taken.
	 */
	private float[][] sampleBuffers;
	private byte[][] dataBuffers;
	private int cycleIndex;

	public FileReader() {
		super("audio.line.file.file-reader", "Read audio from a file or URL");
		super.setSkillType(SkillType.SIMPLIFIED);
		inFile.setSkillType(SkillType.SIMPLIFIED);
		inBuffer.setSkillType(SkillType.ADVANCED);
	}

	@Override
	public void cycle() {
		setup();
		play();
		handleStateChange();
	}

	public void setRealTime(boolean mode) {
		isRealTime = mode;
	}

	private void setup() {
		// nbChannels is set to two before opening so play still produces stereo silence when no
		// file gets opened; openFile replaces it with the file's channel count.
		if (inFile.isModified() || isPlayModeModified) {
			// open the file
			closeFile();
			isPlayModeModified = false;
			// force stereo
			nbChannels = 2;
			if (!playState.equals(PlayState.STOP)) {
				openFile();
			}
			if (isRealTime) {
				// Countdown in blocks: a 0.5 s buffer at 48000 Hz with 512-frame blocks gives 46
				// (46.875 truncated); non-real-time mode plays at once.
				countDown = (int) (inBuffer.read() * AudioConfig.getSampleRate() / AudioConfig.blockSize());
			} else {
				countDown = 0;
			}
		}
	}

	/**
	 * close audiofile and release buffer
	 */
	private void closeFile() {
		if (reader != null) {
			// The reader is interrupted and given up to one second to exit before its queue is
			// dropped.
			reader.interrupt();
			try {
				reader.join(1000);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			reader = null;
			buffer = null;
		}
		if (audioStream != null) {
			try {
				// Closing under the stream's lock waits for any read the reader thread holds on
				// the same object.
				synchronized (audioStream) {
					audioStream.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			audioStream = null;
		}
		resampler = null;
		buffer = null;
	}

	/**
	 * Extract just the filename from path/url
	 */
	private static String fileName(String url) {
		// Keeps the text after the last slash, URL-decoded, so ".../my%20song.wav" gives "my
		// song.wav"; with no slash the whole string is kept.
		int pos = url.lastIndexOf('/');
		String result = url.substring(pos+1);
		try {
			return URLDecoder.decode(result, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			return result;
		}
	}

	private void openFile() {
		ClassLoaderUtils.ensureClassPath();
		URL url = inFile.read();
		if (url != null) {
			String fileName = fileName(url.toString());
			this.log(GraphErrorType.Information, Severity.Debug, "Opening file {0}", url);
			AudioFormat fileFormat = null;
			AudioFormat targetFormat = null;
			InputStream urlStream = null;
			try {
				urlStream = url.openStream();
				AudioInputStream inputStream = AudioFiles.instance().getAudioInputStream(fileName, urlStream);
				// decode the stream
				fileFormat = inputStream.getFormat();
				nbChannels = fileFormat.getChannels();
				// Target format keeps the file's rate and channels with 2-byte samples, frame size
				// channels*2 and little-endian order, matching the byte decoding in run.
				targetFormat = new AudioFormat(
						AudioFormat.Encoding.PCM_SIGNED,
						fileFormat.getSampleRate(),
						16,
						fileFormat.getChannels(),
						fileFormat.getChannels() * 2,
						fileFormat.getSampleRate(),
						false);
				audioStream = AudioSystem.getAudioInputStream(targetFormat, inputStream);
				// Rates are compared after rounding the file rate; the ratio is output over input,
				// e.g. 48000/44100 ≈ 1.088.
				if (AudioConfig.getSampleRate() != (int) (fileFormat.getSampleRate()+0.5f)) {
					// resampling required
					double ratio = (double) AudioConfig.getSampleRate() / (double) fileFormat.getSampleRate();
					this.log(GraphErrorType.Information, Severity.Info,
							"Resampling file \"{0}\" from {1}Hz to {2}Hz",
							fileName(url.getFile()),
							(int) (fileFormat.getSampleRate() + 0.5f),
							AudioConfig.getSampleRate());
					resampler = new Resampler(this,
							ratio, fileFormat.getChannels());
				}
				double blockDuration = (double) AudioConfig.blockSize() / (double) AudioConfig.getSampleRate();
				// Queue length covers the buffering time plus one block: 0.5 s with 512-frame
				// blocks at 48000 Hz gives 46 + 1 = 47.
				queueSize = (int) (inBuffer.read() / blockDuration) + 1;
				Log.debug("Creating queue of {0} buffers", queueSize);
				buffer = new ArrayBlockingQueue<float[]>(queueSize);
				isEndOfFile = false;
				startTime = -1;
				nbReadFrames = 0;
				reader = LowThreadFactory.getInstance().createThread(this, "FileReader thread", true);
				// Wakes a reader waiting in run for audioStream to become non-null.
				synchronized (this) {
					notify();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				super.log(GraphErrorType.ServerError, Severity.Error, "Cannot open source {0}: {1}",
						fileName(url.toString()), ex);
			} catch (UnsupportedAudioFileException ex) {
				ex.printStackTrace();
				super.log(GraphErrorType.ServerError, Severity.Error,
						"Cannot open file {0}: Unsupported file format", fileName(url.toString()));
			} catch (IllegalArgumentException ex) {
				ex.printStackTrace();
				super.log(GraphErrorType.ServerError, Severity.Catastroph,
						"Cannot convert from {0} to {1}: {2}", fileFormat, targetFormat, ex);
			} finally {
				// a source that could not be opened is closed here, an opened one by closeFile
				if (audioStream == null && urlStream != null) {
					try {
						urlStream.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Implementation of the play cycle.
	 */
	private void play() {
		int nbFrames = AudioConfig.blockSize();
		if (windowing == null || windowing.windowLength() != nbFrames) {
			windowing = WindowInfo.noWindow(nbFrames);
		}
		outAudio.prepare(nbChannels, nbFrames, windowing);
		WaveData wave = outAudio.get();
		// Each silent cycle decrements countDown, so prebuffering is counted in blocks.
		if (countDown > 0 || playState != PlayState.PLAY || buffer == null) {
			for (int chan = 0; chan < wave.nbChannels; ++chan) {
				float[] out = wave.data[chan];
				Arrays.fill(out, 0);
			}
			--countDown;
		} else {
			// note: this is the actual start time (not the stop trigger time)
			if (startTime < 0) {
				startTime = getTime();
			}
			// Without resampling one queued block is taken per cycle, blocking until the reader
			// supplies it, and frame i of channel c is read from index i*nbChannels + c.
			if (resampler == null) {
				try {
				float[] data = buffer.take();
				// the latest (maybe last) block may not contain blockSize frames
				while(data.length!=wave.nbFrames*wave.nbChannels) {
					data = buffer.take();
				}
				assert(data.length==wave.nbFrames*wave.nbChannels);
				assert(wave.nbChannels==nbChannels);
				for(int chan = 0; chan < nbChannels; ++chan) {
					float[] out = wave.data[chan];
					int src = chan;
					for(int dst = 0; dst < out.length; ++dst) {
						out[dst] = data[src];
						src += nbChannels;
					}
				}
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			} else {
				// The Resampler was built with this object as its Source, so its input comes from
				// getNextBlock.
				resampler.resample(wave.data);
			}
		}
	}

	@Override
	public void dispose() {
		closeFile();
		super.dispose();
	}

	private void handleStateChange() {
		// Applies a deferred STOP once getTime() reaches it; setPlayState marks the mode change so
		// the next setup closes the stream.
		if (desiredTime >= 0) {
			if (getTime() >= desiredTime) {
				// desired state has been reached
				setPlayState(desiredState);
				desiredTime = -1;
			}
		}
	}

	public PlayState getPlayState() {
		return playState;
	}

	public boolean isReadyToPlay() {
		if (buffer==null) {
			return false;
		}
		// In real-time mode at least one block must be queued; otherwise an empty queue is
		// accepted because play blocks on take.
		if (countDown <= 0 && (!isRealTime || !buffer.isEmpty())) {
			return true;
		}
		return false;
	}

	public boolean isStopped() {
		if (playState == PlayState.STOP) {
			return true;
		}
		return false;
	}

	public void setPlayState(PlayState state, long when) {
		// Only STOP is deferred to when; any other state applies at once.
		if (state == PlayState.STOP) {
			// stopping - store desired state and time
			desiredState = state;
			desiredTime = when;
		} else {
			setPlayState(state);
		}
	}

	protected void setPlayState(PlayState state) {
		// Only crossing STOP reopens the stream; switching between two non-STOP states keeps it
		// and the queued data.
		if ((playState == PlayState.STOP) != (state == PlayState.STOP)) {
			// requires reopening of file
			isPlayModeModified = true;
		}
		playState = state;
	}

	@Override
	public long getEndTime() {
		// Returns -1 until end of file; then start time plus frames read, scaled when resampling,
		// so 1000 frames at ratio 2.0 gives startTime + 2001.
		if (isEndOfFile) {
			long fileDuration = nbReadFrames;
			if (resampler != null) {
				// recalculate with sample rate
				fileDuration = (long) (fileDuration * resampler.getRatio() + 1);
			}
			return startTime + fileDuration;
		}
		return -1;
	}

	// Resampler.Source

	public float[][] getNextBlock() {
		try {
			// Blocks until the reader queues a block; output arrays are reused while channel count
			// and length stay the same, and null is returned if the wait is interrupted.
			float[] data = buffer.take();
			int nbFrames = data.length / nbChannels;
			// for efficiency make no attempt at gc
			if (output == null || output.length != nbChannels
					|| output[0].length != nbFrames) {
				output = new float[nbChannels][nbFrames];
			}
			// deinterleaf the data
			for (int chan = 0; chan < nbChannels; ++chan) {
				float[] out = output[chan];
				int src = chan; // offset for interleaved data
				for (int dst = 0; dst < out.length; ++dst) {
					out[dst] = data[src];
					src += nbChannels;
				}
			}
			return output;
		} catch (InterruptedException ex) {
			ex.printStackTrace();
			super.log(GraphErrorType.ServerError, Severity.Error,
					  "Interrupted: {0}", ex);
		}
		return null;
	}

	// Runnable

	@Override
	public void run() {
		try {
		 	// Each pass turns one block of stream bytes into one queued float block; interruption
		 	// while waiting or queueing ends the thread.
		 	while(!Thread.interrupted()) {
				AudioInputStream source = null;
				synchronized(this) {
					// wait until a stream has been opened
					while(audioStream==null) {
						try {
							wait();
						} catch (InterruptedException ex) {
							return;
						}
					}
					source = audioStream;
				}
				// Sizes follow the configured block: 512 stereo frames are 1024 samples and 2048
				// bytes.
				int nbCycles = queueSize+2;
				int nbFrames = AudioConfig.blockSize();
				int nbSamples = nbFrames*nbChannels;
				int nbBytes = nbSamples*2;
				if(sampleBuffers==null||sampleBuffers.length!=nbCycles||sampleBuffers[0].length!=nbSamples) {
					sampleBuffers = new float[nbCycles][nbSamples];
					cycleIndex = 0;
				}
				if(dataBuffers==null||dataBuffers.length!=nbCycles||dataBuffers[0].length!=nbBytes) {
					dataBuffers = new byte[nbCycles][nbBytes];
					cycleIndex = 0;
				}
				byte[] data = dataBuffers[cycleIndex];
				float[] samples = sampleBuffers[cycleIndex];
				if(!isEndOfFile) {
					try {
						synchronized(source) {
							// reads may return fewer bytes than requested,
							// so keep reading until the block is full or the stream ends
							int offset = 0;
							int read = source.read(data, offset, data.length-offset);
							while(offset<data.length) {
								// End of stream pads the rest of the block with zeros and marks
								// end of file, so later passes queue silence.
								if (read<0) {
									isEndOfFile = true;
									Arrays.fill(data, offset, data.length, (byte)0);
									break;
								}
								offset+=read;
								read = source.read(data, offset, data.length-offset);
							}
							read = offset;
							if(read>0) {
								// Bytes convert to frames as bytes/(2*channels): a full 2048-byte
								// stereo block adds 512.
								nbReadFrames+=((long)read*nbFrames/nbBytes);
							}
						}
					} catch (IOException ex) {
						ex.printStackTrace();
						// a read error ends the stream: this block is silent and no more is read
						isEndOfFile = true;
						Arrays.fill(data, (byte)0);
					}
					// convert 16 bit signed lsb-first to float
					int src = 0;
					for(int dst = 0; dst < nbSamples; src+=2, ++dst) {
						// The low byte is masked to unsigned and the high byte keeps its sign, so
						// bytes 0xFF,0x7F give 32767, i.e. 1.0.
						int a = data[src];
						int b = data[src+1];
						int value = (a&0xff)|(b<<8);
						samples[dst] = (float)value/Short.MAX_VALUE;
					}
				} else {
					Arrays.fill(samples, 0.0f);
				}
				try {
					// put blocks while the queue is full, pacing the reader to the consumer.
					buffer.put(samples);
				} catch (InterruptedException ex) {
					return;
				}
				cycleIndex = (cycleIndex+1)%nbCycles;
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean isSource() {
		return true;
	}

}

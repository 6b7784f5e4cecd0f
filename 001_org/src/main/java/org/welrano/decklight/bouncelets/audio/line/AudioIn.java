/*
 * Captures blocks of interleaved samples from an AudioIO capture device and writes them, split per
 * channel, to the output. Each cycle reads a block from the device, then reopens the device if the
 * settings changed, then splits the samples into the output channels, then applies any deferred
 * play state. PLAY takes effect at once, while other states wait until getTime() reaches the
 * requested time, and STOP closes the device. After a cold open, countBeforeStart cycles pass
 * without reading, so the signal can settle before capture starts.
 */
package org.welrano.decklight.bouncelets.audio.line;

import java.util.Arrays;

import org.welrano.common.math.Fraction;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.BounceletPriority;
import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.audio.device.AudioException;
import org.welrano.decklight.audio.device.AudioIO;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.play.PlayState;
import org.welrano.decklight.play.PlayStateBouncelet;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InInt;
import org.welrano.utils.Severity;

/** Collects the input from an audio device like microphone or line input into a bouncelet.
 * This bouncelet processes every block.
 */
public class AudioIn extends Bouncelet
implements PlayStateBouncelet {

    static final int DEFAULT_NB_CHANNELS = 2;

    public InInt inDevice = new InInt("device", "Record device num", 0, 0, 8);
    public InInt inChannels = new InInt("channels", "Number of channels", 2, 1, 10);
    public InDouble inStartup = new InDouble("startup", "Min startup time [s]",
                                             0.25, -5.0, 10.0);

    public OutAudio outAudio = new OutAudio("out", "Audio Channel") {

        @Override
        public void clear() {
            // Do nothing as we rewrite each cycle.
        }
    };

    /**
     * Settings copied at the last open, which needsReset compares against the current AudioConfig.
     */
    private int blockSize = 0;
    private int buffers = 0;
    private int sampleRate = 0;
    private int deviceNum = 0;
    private int nbChannels = DEFAULT_NB_CHANNELS;
    private double startupTime = 0.25;
    private PlayState playState = PlayState.STOP;
    private PlayState desiredState = PlayState.STOP;
    /**
     * -1 means no deferred state change is pending.
     */
    private long desiredTime = -1;

    private AudioIO device = null;
    private boolean opened = false;
    private float[] samples;
    private WindowInfo windowing;
    /**
     * The settle count is computed only while cold, and dispose makes the node cold again only in
     * STOP, so a reopen during play skips no blocks.
     */
    private boolean isCold = true;
    private int countBeforeStart;

    public AudioIn() {
        super("audio.line.audio-in",
              "Capture audio from line-in or microphone", true);
        super.setSkillType(SkillType.SIMPLIFIED);
        inStartup.setSkillType(SkillType.EXPERT);
        inDevice.setSkillType(SkillType.ADVANCED);
    }

    /** Returns true when there is no device or the audio settings have changed. */
    private boolean needsReset() {
        if (device == null) {
            return true;
        }
        // Any change in block size, buffer count, sample rate, channels or device forces the
        // capture device to be reopened.
        if (blockSize == AudioConfig.blockSize()
            && buffers == AudioConfig.getBuffers()
            && sampleRate == AudioConfig.getSampleRate()
            && !inChannels.isModified()
            && !inDevice.isModified()) {
            return false;
        }
        return true;
    }

    /** Helper to (re)set the audio device. */
    private void resetAudio() {
            // Releases any earlier capture before the new settings are read.
            dispose();

        // Store the settings (amount latency, sampleRate, amount of buffers)
        blockSize = AudioConfig.blockSize();
        buffers = AudioConfig.getBuffers();
        sampleRate = AudioConfig.getSampleRate();
        deviceNum = inDevice.read().intValue();
        nbChannels = inChannels.read().intValue();
        startupTime = inStartup.read().doubleValue();

        // Open the recorder.
        device = AudioIO.instance();
        try {
            device.releasePlayBack();
            device.requestCapture(deviceNum, nbChannels,
                                  sampleRate,
                                  blockSize,
                                  buffers);
            // Set only after both calls succeed; on failure opened stays false from dispose, so
            // isCapturing remains false.
            opened = true;
        } catch (AudioException ex) {
            super.log(GraphErrorType.DeviceError,
                      Severity.Error,
                      "Failed to open audio capture: {0}",
                      ex.getMessage());
        }

        // Create the sample buffer.
        samples = new float[nbChannels * blockSize];

        // Skip first couple of blocks to give the signal time to settle.
        if (isCold) {
            // For example, startupTime 0.25 at 48000 Hz with 512-frame blocks and a log of 8 or
            // more gives 5 + (int)23.44 = 28 skipped cycles.
            countBeforeStart = getCountDown(blockSize, sampleRate, startupTime);
            isCold = false;
        }
        super.log(GraphErrorType.Information,
                  Severity.Debug,
                  "Count before start: {0}",
                  countBeforeStart);
    }

    @Override
    public void dispose() {
        if (device != null) {
            device.releaseCapture();
            device = null;
            samples = null;
            if (playState == PlayState.STOP) {
                isCold = true;
            }
        }
        opened = false;
    }

    /**
     * The number of blocks to skip comes from the system property when it is set. In that case 0.5
     * s at 48000 Hz with 512-frame blocks gives (int)(46.875 + 0.5) = 47. A value that cannot be
     * parsed prints its trace and falls back to the computed count.
     */
    static int getCountDown(final int bufferSize,
                            final int sampleRate,
                            final double startupTime) {
        try {
            final String value = System.getProperty("audio.line.startup-time");
            if (value != null) {
                double delay = Double.parseDouble(value);
                return (int)(delay * sampleRate / bufferSize
                             + 0.5);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Always skip at least 5 blocks.
        final int MIN_CYCLES = 5;
        // Add the requested minimal startup time.
        double minTime = startupTime;

        // Compensate for really small buffers that need a little more settle time.
        final int logBufferSize = AudioMath.log2(bufferSize);
        if (logBufferSize < 8) {
            // Each power of two below 256 adds one second. A log of 6 raises 0.25 s to 2.25 s,
            // which at 48000 Hz with 64-frame blocks gives 5 + 1687 blocks.
            minTime += (8 - logBufferSize);
        }

        return MIN_CYCLES
            + (int)(sampleRate * minTime / bufferSize);
    }

    @Override
    public BounceletPriority getPriority() {
        return BounceletPriority.SOURCE;
    }

    /** Reads the audio data into the output channel. */
    @Override
    public void cycle() {
        // Skip processing on STOP & not opened
        if (opened || playState != PlayState.STOP || desiredTime >= 0) {
            // Runs while the device is open, while not stopped, or while a state change is
            // pending. A stopped node that never opened stays idle.
            readSamples();

            convertSamples();

            handlePlayStateChanges();
        }
    }

    private void readSamples() {

        // Read the data from the device
        if (isCapturing()) {
            try {
                // Fills samples with nbChannels·blockSize interleaved values.
                device.record(samples, 0, samples.length);
            } catch (AudioException ex) {
                super.log(GraphErrorType.DeviceError,
                          Severity.Error,
                          "Failed to capture audio: {0}",
                          ex.getMessage());
                // Marks the device closed, so later cycles neither read nor report clocking.
                opened = false;
            }
            // Silence the audio when not running.
            if (playState != PlayState.PLAY) {
                // The device keeps being read outside PLAY, but its output is silence.
                Arrays.fill(samples, 0.0f);
            }
        } else {
            // During the settle period the device is not read at all; each cycle only lowers the
            // count by one.
            if (countBeforeStart > 0) {
                // Skip a few due to settling time.
                countBeforeStart--;
            }
        }
    }

    private void convertSamples() {
        WaveData buffer = null;
        if (needsReset()) {
            resetAudio();

            windowing = WindowInfo.noWindow(blockSize);
            // Reopening also rebuilds the output to the new channel count and block size, with no
            // window.
            outAudio.prepare(this.nbChannels, this.blockSize, windowing);
            buffer = outAudio.get();
        } else {
            buffer = outAudio.get();
            // The existing buffer is reused: its window is marked unchanged while the output is
            // flagged as modified.
            buffer.windowing.setWindowModified(false);
            outAudio.setModified(true);
        }
        // Transform the interleaved samples
        final int nbChans = buffer.nbChannels;
        for (int chan = 0; chan < nbChans; chan++) {
            // De-interleaves. With 2 channels and samples L0,R0,L1,R1, channel 1 reads indices 1,
            // 3 and so on.
            int j = chan;
            final float[] data = buffer.data[chan];
            for (int i = 0; i < buffer.nbFrames; i++) {
                data[i] = samples[j];
                j += nbChans;
            }
        }
    }

    private void handlePlayStateChanges() {
        // Determine if it needs to change state.
        if (desiredTime >= 0
            && getTime() >= desiredTime) {
            playState = desiredState;
            // Resetting to -1 applies the pending state only once.
            desiredTime = -1;

            if (playState == PlayState.STOP) {
                // Since playState is already STOP here, dispose also marks the node cold, and the
                // next start waits out the settle count again.
                dispose();
            }
        }
    }

    @Override
    public Fraction cycleSpeed() {
        return AudioConfig.blockSizeFraction();
    }

    @Override
    public boolean isClocking() {
        // Clocks only while capturing, so not during the settle period or after a failure.
        return isCapturing();
    }

    private boolean isCapturing() {
        if (countBeforeStart <= 0
            && opened) {
            return true;
        }
        return false;
    }

    @Override
    public int getLatency() {
        return AudioConfig.blockSize();
    }

    @Override
    public boolean isSource() {
        return true;
    }

    public PlayState getPlayState() {
        return playState;
    }

    public boolean isReadyToPlay() {
        if (opened
            && countBeforeStart <= 0) {
            return true;
        }
        return false;
    }

    public boolean isStopped() {
        // Reports whether the device is closed, not whether playState is STOP.
        return !opened;
    }

    public void setPlayState(final PlayState state,
                             final long when) {
        // A request for the current state is ignored, so a deferred state that is already pending
        // stays pending.
        if (state == playState) {
            // No change
        } else if (state == PlayState.PLAY) {
            // Start immediately
            playState = state;
        } else {
            desiredState = state;
            desiredTime = when;
        }
    }

}

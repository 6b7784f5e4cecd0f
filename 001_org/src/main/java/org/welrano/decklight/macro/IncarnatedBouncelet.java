/*
 * Adapts a bouncelet that works on SpectrumData to audio. Each spectrum input is fed by a
 * WaveToSpectrum converter and each spectrum output drains into a SpectrumToWave converter, all
 * inside one macro. Every constructor funnels into the six-argument one, which calls initialize.
 * initialize builds the converters, five setting parts (overlap, FFT block size, analysis window,
 * output block size, synthesis window) and the port and part arrays. createInternalConnections
 * then wires target, converters and settings through a Connector. The set methods schedule new
 * values on the setting parts.
 */
package org.welrano.decklight.macro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.convert.format.SpectrumToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrumPreset;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.PortValueSetter;
import org.welrano.decklight.bouncelets.signal.values.PowerOfTwo;
import org.welrano.decklight.bouncelets.signal.values.WindowType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

public class IncarnatedBouncelet extends MacroBouncelet implements
        PortValueSetter {

    /**
     * The wrapped bouncelet; its inputs and outputs that do not carry SpectrumData are exposed
     * unchanged.
     */
    private final BounceletBase target;
    private final PowerOf2 blockSize;

    /**
     * One converter per entry of inSpectrums or outSpectrums respectively, matched by index.
     */
    private WaveToSpectrum[] wave2spectrums;
    private SpectrumToWave[] spectrum2waves;
    /**
     * Setting parts whose outData ports fan out to the converters; their inData ports are exposed
     * as inputs of this macro.
     */
    private PowerOfTwo overlap;
    private PowerOfTwo inBlockSize;
    private WindowType windowType;
    private PowerOfTwo outBlockSize;
    private WindowType postWindowType;
    /**
     * Target ports whose data type is SpectrumData, kept in the target's port order.
     */
    private InSpectrum[] inSpectrums;
    private OutSpectrum[] outSpectrums;
    /**
     * Arrays returned by getMacroInputPorts and getMacroOutputPorts, built once in initialize.
     */
    private InputPort<?>[] inputPorts;
    private OutputPort<?>[] outputPorts;
    private BounceletBase[] parts;

    /**
     * Instantiates the target reflectively. The constructor chain then applies NORMAL skill, block
     * size p2048, Hann windows on both sides and overlap p4.
     */
    public IncarnatedBouncelet(Class<? extends BounceletBase> targetType) {
        this(instance(targetType), SkillType.NORMAL);
    }

    /**
     * Needs an accessible no-argument constructor; reflective instantiation and access failures
     * become IllegalArgumentException.
     */
    private static BounceletBase instance(
            Class<? extends BounceletBase> targetType) {
        try {
            return targetType.newInstance();
        } catch (InstantiationException ex) {
            throw new IllegalArgumentException(ex);
        } catch (IllegalAccessException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    public IncarnatedBouncelet(BounceletBase target, SkillType skillType) {
        this(target, skillType, PowerOf2.p2048);
    }

    public IncarnatedBouncelet(BounceletBase target, PowerOf2 blockSize) {
        this(target, SkillType.NORMAL, blockSize);
    }

    public IncarnatedBouncelet(BounceletBase target, PowerOf2 blockSize,
            org.welrano.decklight.bouncelets.audio.base.WindowType preWindow,
            org.welrano.decklight.bouncelets.audio.base.WindowType postWindow,
            PowerOf2 overlapFactor) {
        this(target, SkillType.NORMAL, blockSize, preWindow, postWindow,
                overlapFactor);
    }

    public IncarnatedBouncelet(BounceletBase target, SkillType skillType,
            PowerOf2 blockSize) {
        this(target, skillType, blockSize,
                org.welrano.decklight.bouncelets.audio.base.WindowType.Hann,
                org.welrano.decklight.bouncelets.audio.base.WindowType.Hann,
                PowerOf2.p4);
    }

    public IncarnatedBouncelet(BounceletBase target, SkillType skillType,
            PowerOf2 blockSize,
            org.welrano.decklight.bouncelets.audio.base.WindowType preWindow,
            org.welrano.decklight.bouncelets.audio.base.WindowType postWindow,
            PowerOf2 overlapFactor) {
        // super must come first, so the name is derived statically from the target's name before
        // any field is set.
        super(changeName(target.getName()), target.getDescription());
        this.target = target;
        this.blockSize = blockSize;

        // A null skill means the target's own skill is copied.
        if (skillType == null) {
            setSkillType(target.getSkillType()); // adapt skill
        } else {
            setSkillType(skillType);
        }

        // The setting parts exist only after initialize, so the three skill changes below must
        // follow it.
        initialize(blockSize, preWindow, postWindow, overlapFactor);
        // Places both window choices and the output block size at EXPERT; overlap and block size
        // are left as created.
        windowType.inData.setSkillType(SkillType.EXPERT);
        postWindowType.inData.setSkillType(SkillType.EXPERT);
        outBlockSize.inData.setSkillType(SkillType.EXPERT);
    }

    /**
     * Builds an equivalent macro around a fresh target copy. It reads the current inData values
     * with peek, so the copy starts from the present settings rather than the construction
     * arguments. The output block size is not carried over and comes from AudioConfig again.
     */
    @Override
    public BounceletBase newInstance() {
        BounceletBase targetCopy = target.newInstance();
        return new IncarnatedBouncelet(targetCopy,
                getSkillType(), inBlockSize.inData.peek(),
                windowType.inData.peek(),
                postWindowType.inData.peek(),
                overlap.inData.peek());
    }

    /**
     * Replaces every case-sensitive occurrence, so "spectrum gate" becomes "fourier gate"; a name
     * without it is unchanged.
     */
    private static String changeName(String name) {
        return name.replace("spectrum", "fourier");
    }

    private void initialize(PowerOf2 blockSize,
            org.welrano.decklight.bouncelets.audio.base.WindowType preWindow,
            org.welrano.decklight.bouncelets.audio.base.WindowType postWindow,
            PowerOf2 overlapFactor) {
        List<InputPort<?>> inSpectrumPorts = new ArrayList<InputPort<?>>();
        List<OutputPort<?>> outSpectrumPorts = new ArrayList<OutputPort<?>>();
        // Spectrum ports are picked by data type alone, by equality with SpectrumData.class.
        for (InputPort<?> port : target.getInputPorts()) {
            if (port.getDataType().equals(SpectrumData.class)) {
                inSpectrumPorts.add(port);
            }
        }
        for (OutputPort<?> port : target.getOutputPorts()) {
            if (port.getDataType().equals(SpectrumData.class)) {
                outSpectrumPorts.add(port);
            }
        }
        // Storing into these typed arrays requires every picked port to be an InSpectrum or
        // OutSpectrum; otherwise toArray throws ArrayStoreException.
        inSpectrums = new InSpectrum[inSpectrumPorts.size()];
        inSpectrumPorts.toArray(inSpectrums);
        outSpectrums = new OutSpectrum[outSpectrumPorts.size()];
        outSpectrumPorts.toArray(outSpectrums);

        wave2spectrums = new WaveToSpectrum[inSpectrums.length];
        for (int i = 0; i < wave2spectrums.length; i++) {
            // Each analysis converter takes the replaced port's name and description for its audio
            // input, so the macro keeps the target's port names.
            wave2spectrums[i] = new WaveToSpectrum();
            wave2spectrums[i].setInAudioPort(inSpectrums[i].getName(),
                    inSpectrums[i].getDescription());
        }
        overlap = new PowerOfTwo("overlap", "Overlap factor", overlapFactor,
                PowerOf2.p2, PowerOf2.p64);
        // The block size range defaults to p128..p65536 and is stretched to admit the initial
        // size. For example, p64 gives p64..p65536, and a size above p65536 becomes the maximum.
        // Only one bound can ever need stretching.
        PowerOf2 minBS = PowerOf2.p128;
        PowerOf2 maxBS = PowerOf2.p65536;

        if (blockSize.intValue() < minBS.intValue()) {
            minBS = blockSize;
        } else if (blockSize.intValue() > maxBS.intValue()) {
            maxBS = blockSize;
        }
        inBlockSize = new PowerOfTwo("blockSize", "Window size for the FFT",
                blockSize, minBS, maxBS);
        windowType = new WindowType("window", "Analysis window", preWindow);

        spectrum2waves = new SpectrumToWave[outSpectrums.length];
        for (int i = 0; i < spectrum2waves.length; i++) {
            spectrum2waves[i] = new SpectrumToWave();
            spectrum2waves[i].setOutAudioPort(outSpectrums[i].getName(),
                    outSpectrums[i].getDescription());
        }
        // The output block size starts from the global audio block size and gets no explicit
        // bounds.
        outBlockSize = new PowerOfTwo("outBlockSize",
                "Output block sizes", AudioConfig.getBlockSize());
        postWindowType = new WindowType("postWindow", "Synthesis window",
                        postWindow);

        // Exposed input order is converter audio inputs, then the remaining target inputs, then
        // overlap, blockSize, window, outBlockSize, postWindow. For example, target inputs
        // [spectrum A, gain] give [audio A, gain, overlap, blockSize, window, outBlockSize,
        // postWindow].
        List<InputPort<?>> inputPortList = new ArrayList<InputPort<?>>();
        for (WaveToSpectrum w2s : wave2spectrums) {
            inputPortList.add(w2s.inAudio());
        }
        for (InputPort<?> port : target.getInputPorts()) {
            if (!inSpectrumPorts.contains(port)) {
                inputPortList.add(port);
            }
        }
        inputPortList.add(overlap.inData);
        inputPortList.add(inBlockSize.inData);
        inputPortList.add(windowType.inData);
        inputPortList.add(outBlockSize.inData);
        inputPortList.add(postWindowType.inData);
        inputPorts = new InputPort[inputPortList.size()];
        inputPortList.toArray(inputPorts);

        // Outputs follow the same scheme: converter audio outputs first, then the target's other
        // outputs; no setting outputs are exposed.
        List<OutputPort<?>> outputPortList = new ArrayList<OutputPort<?>>();
        for (SpectrumToWave s2w : spectrum2waves) {
            outputPortList.add(s2w.outAudio());
        }
        for (OutputPort<?> port : target.getOutputPorts()) {
            if (!outSpectrumPorts.contains(port)) {
                outputPortList.add(port);
            }
        }
        outputPorts = new OutputPort[outputPortList.size()];
        outputPortList.toArray(outputPorts);

        // The target itself is not a part; only its parts are listed, followed by each converter's
        // parts and the setting parts.
        List<BounceletBase> partList = new ArrayList<BounceletBase>();
        for (BounceletBase b : target.getParts()) {
            partList.add(b);
        }
        for (int i = 0; i < inSpectrums.length; i++) {
            partList.addAll(Arrays.asList(wave2spectrums[i].getParts()));
        }
        partList.add(overlap);
        partList.add(inBlockSize);
        partList.add(windowType);
        for (int i = 0; i < outSpectrums.length; i++) {
            partList.addAll(Arrays.asList(spectrum2waves[i].getParts()));
        }
        partList.add(outBlockSize);
        partList.add(postWindowType);
        parts = new Bouncelet[partList.size()];
        partList.toArray(parts);

        // Spectrum preset inputs get this macro as their value setter.
        for (InputPort<?> port : target.getInputPorts()) {
            if (port instanceof InSpectrumPreset) {
                InSpectrumPreset<?, ?> spPort = (InSpectrumPreset<?, ?>) port;
                spPort.setSpectrumPortValueSetter(this);
            }
        }
    }

    /**
     * Routes the target's spectrum ports through the wave/spectrum converters
     * and wires the converter settings.
     */
    @Override
    public void createInternalConnections(Connector connector) {
        // A macro target wires its own inner parts first, through the same connector.
        if (target instanceof MacroBouncelet) {
            ((MacroBouncelet) target).createInternalConnections(connector);
        }
        // Index i pairs each analysis converter with the target spectrum input it replaces; the
        // converter's internal wiring is created before its output is connected.
        for (int i = 0; i < inSpectrums.length; i++) {
            wave2spectrums[i].createInternalConnections(connector);
            connector.connect(wave2spectrums[i].outSpectrum(), inSpectrums[i]);
        }
        // The reverse direction: each target spectrum output feeds the synthesis converter that
        // produces the exposed audio.
        for (int i = 0; i < outSpectrums.length; i++) {
            spectrum2waves[i].createInternalConnections(connector);
            connector.connect(outSpectrums[i], spectrum2waves[i].inSpectrum());
        }
        // All analysis converters share one overlap, FFT size and analysis window, because each is
        // connected to the same setting outputs.
        for (int i = 0; i < inSpectrums.length; i++) {
            connector.connect(overlap.outData, wave2spectrums[i]
                    .inOverlap());
            connector.connect(inBlockSize.outData,
                    wave2spectrums[i].inWindowSize());
            connector.connect(windowType.outData,
                    wave2spectrums[i].inWindowType());
        }
        // Converters that a GhostTwin target keeps to itself are not exposed, but they receive the
        // same three settings so they analyse like the exposed ones.
        if (target instanceof GhostTwin) {
            GhostTwin twin = (GhostTwin) target;
            WaveToSpectrum[] w2cs = twin.getTwins();
            for (WaveToSpectrum wtc : w2cs) {
                connector.connect(overlap.outData, wtc.inOverlap());
                connector.connect(inBlockSize.outData, wtc.inWindowSize());
                connector.connect(windowType.outData, wtc.inWindowType());
            }
        }
        // Synthesis converters take only the output block size and the synthesis window; overlap
        // and FFT size are not wired to them.
        for (int i = 0; i < outSpectrums.length; i++) {
            connector.connect(outBlockSize.outData,
                    spectrum2waves[i].inBlockSize());
            connector.connect(postWindowType.outData,
                    spectrum2waves[i].inWindow());
        }
    }

    public BounceletBase getTarget() {
        return target;
    }

    @Override
    protected InputPort<?>[] getMacroInputPorts() {
        return inputPorts;
    }

    @Override
    protected OutputPort<?>[] getMacroOutputPorts() {
        return outputPorts;
    }

    @Override
    public BounceletBase[] getParts() {
        return parts;
    }

    /**
     * The index follows the target's spectrum input order; indices outside 0..count-1 throw
     * ArrayIndexOutOfBoundsException.
     */
    public InAudio getInAudio(int index) {
        return wave2spectrums[index].inAudio();
    }

    public OutAudio getOutAudio(int index) {
        return spectrum2waves[index].outAudio();
    }

    /**
     * The setters go through the setting parts, so each value reaches every connected converter
     * rather than a single one.
     */
    public void setBlockSize(final PowerOf2 blockSize) {
        inBlockSize.scheduleSetPortValue(inBlockSize.inData, blockSize);
    }

    public void setOverlap(final PowerOf2 value) {
        overlap.scheduleSetPortValue(overlap.inData, value);
    }

    public void setAnalysisWindow(
            final org.welrano.decklight.bouncelets.audio.base.WindowType window) {
        windowType.scheduleSetPortValue(windowType.inData, window);
    }
    
    public void setSynthesisWindow(
            final org.welrano.decklight.bouncelets.audio.base.WindowType window) {
        postWindowType.scheduleSetPortValue(postWindowType.inData, window);
    }

    public <E> void setPortValue(InputPort<E> port, E value) {
        throw new UnsupportedOperationException();
    }
}

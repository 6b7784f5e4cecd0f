/*
 * Measures one audio file with two kinds of graph. A decoder graph reads the file, records a level
 * histogram of the source and splits the signal through a Hilbert filter into real and imaginary
 * parts. One analyzer graph per frequency shift rebuilds a shifted signal from those parts and
 * records its own histogram. Exporters hand each decoded block to the analyzers, so all the graphs
 * advance one block at a time together. The result is the mean gap between each shifted signal's
 * near-peak level and the source's near-peak level.
 */
package org.welrano.tools;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SampleRate;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.Hilbert;
import org.welrano.decklight.bouncelets.audio.effect.wave.pitch.Detune2;
import org.welrano.decklight.bouncelets.audio.line.BlackHole;
import org.welrano.decklight.bouncelets.audio.line.FileReader;

public class DRCMeterEngine {
	
	/**
	 * Rank fraction for the near-peak level: with a million counted samples it selects the
	 * 999,999th, so only the single loudest sample is ignored.
	 */
	private static final double PERCENTILE = 0.999999;
		
	private static final double[] FREQUENCY_SHIFTS = new double[] {
		+200.0,
		-243.0,
		+1001.0,
		-1147.0
	};
	private static final int NB_MEASURES = FREQUENCY_SHIFTS.length;
	
	private final File file;
	
	private final SimpleEngine decoder;
	/**
	 * One analyzer engine per shift; analyzer i also uses reader slot i on both exporters.
	 */
	private final SimpleEngine[] analyzers;
	
	public DRCMeterEngine(File file) {
		this.file = file;
		
		decoder = new SimpleEngine();
		
		analyzers = new SimpleEngine[NB_MEASURES];
		for (int i = 0; i < analyzers.length; ++i) {
			analyzers[i] = new SimpleEngine();
		}
	}
	
	public double process() {
		// Set on AudioConfig before any bouncelet below is created.
		AudioConfig.setSampleRate(SampleRate.r44100);
		AudioConfig.setBlockSize(PowerOf2.p16384);

		FileReader fileReader = new FileReader();
		fileReader.setRealTime(false);
		
		HistogramBuilder srcBuilder = new HistogramBuilder();
		Hilbert hilbert = new Hilbert();
		Exporter exporter1 = new Exporter(NB_MEASURES);
		Exporter exporter2 = new Exporter(NB_MEASURES);
		
		decoder.init();
		decoder.addBouncelets(fileReader, srcBuilder, hilbert, exporter1, exporter2);
		decoder.connect(fileReader.outAudio, srcBuilder.inAudio);
		decoder.connect(srcBuilder.outAudio, hilbert.inAudio);
		decoder.connect(hilbert.outAudioRe, exporter1.inAudio);
		decoder.connect(hilbert.outAudioIm, exporter2.inAudio);
		decoder.setInput(fileReader.inFile, file2url(file));
		
		// Reader slot i of both exporters feeds analyzer i, so the real and imaginary parts of the
		// same block meet in one Detune2.
		HistogramBuilder[] dstBuilders = new HistogramBuilder[NB_MEASURES];
		for (int i = 0; i < NB_MEASURES; ++i) {
			Importer importer1 = new Importer(exporter1, i);
			Importer importer2 = new Importer(exporter2, i);
			Detune2 frequencyShift = new Detune2();
			dstBuilders[i] = new HistogramBuilder();
			BlackHole blackHole = new BlackHole();
			
			analyzers[i].init();
			analyzers[i].addBouncelets(importer1, importer2, frequencyShift, dstBuilders[i], blackHole);
			analyzers[i].connect(importer1.outAudio, frequencyShift.inAudio1);
			analyzers[i].connect(importer2.outAudio, frequencyShift.inAudio2);
			analyzers[i].connect(frequencyShift.outAudio, dstBuilders[i].inAudio);
			analyzers[i].connect(dstBuilders[i].outAudio, blackHole.inAudio);
			analyzers[i].setInput(frequencyShift.inShift, FREQUENCY_SHIFTS[i]);
		}
		
		// The analyzers start first so that their importers are already waiting in readNextBlock
		// when the decoder publishes block 0.
		for (int i = 0; i < NB_MEASURES; ++i) {
			analyzers[i].commitAndPlay();
		}
		
		// Blocks this thread until the decoder's play state turns STOP, whether from playback
		// ending or from an error log message.
		decoder.commitPlayAndWaitForStop();
		
		for (int i = 0; i < NB_MEASURES; ++i) {
			analyzers[i].stop();
		}

		// Terminating releases any importer still waiting for a block that will never be
		// published, because readNextBlock then returns null.
		exporter1.terminate();
		exporter2.terminate();
		
        double srcResult = srcBuilder.getDbPercentile(PERCENTILE);
        double dstResult = 0.0;
        
        for (int i = 0; i < NB_MEASURES; ++i) {
        	// Sums the per-shift gaps, then averages them. For example, a source level of -1.0 and
        	// shifted levels of -0.5, -0.7, -0.2 and -0.6 give gaps of 0.5, 0.3, 0.8 and 0.4,
        	// which sum to 2.0; divided by 4 the result is +0.5.
        	dstResult += dstBuilders[i].getDbPercentile(PERCENTILE) - srcResult;
        }
        double result = dstResult / NB_MEASURES;
        
        for (int i = 0; i < NB_MEASURES; ++i) {
        	analyzers[i].dispose();
        }
        decoder.dispose();

        // With a zero count the source percentile is only the -18 dB floor, so the average is
        // replaced with NaN, which DRCMeter prints as an error.
        if (srcBuilder.getNumberOfSamples() == 0) {
        	result = Double.NaN;
        }
		return result;
	}
	
	private static URL file2url(File file) {
		try {
			return file.toURI().toURL();
		} catch (MalformedURLException ex) {
			throw new IllegalArgumentException(ex);
		}
	}
	
}

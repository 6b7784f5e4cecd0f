/*
 * Builds one prototype of each listed bouncelet type at construction and keeps them in a read-only
 * map sorted by type name. Each class in TYPES is instantiated reflectively, its getName() becomes
 * the key, and any type whose construction fails is logged and left out. After the constructor
 * returns, the set of prototypes never changes, and getBouncelets hands out that same map to every
 * caller.
 */
package org.welrano.decklight.bouncelets;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.convert.format.BlockSize;
import org.welrano.decklight.bouncelets.audio.convert.format.SpectrumToFrequencies;
import org.welrano.decklight.bouncelets.audio.convert.format.SpectrumToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.Value2Wave;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToFrequencies;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToWindows;
import org.welrano.decklight.bouncelets.audio.convert.format.WindowsToWave;
import org.welrano.decklight.bouncelets.audio.effect.base.AddWaves;
import org.welrano.decklight.bouncelets.audio.effect.base.AutoGain;
import org.welrano.decklight.bouncelets.audio.effect.base.DCBlock;
import org.welrano.decklight.bouncelets.audio.effect.base.Gain;
import org.welrano.decklight.bouncelets.audio.effect.base.MulWaves;
import org.welrano.decklight.bouncelets.audio.effect.base.Skull;
import org.welrano.decklight.bouncelets.audio.effect.base.SubWaves;
import org.welrano.decklight.bouncelets.audio.effect.base.Swap;
import org.welrano.decklight.bouncelets.audio.effect.base.Volume;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.BandpassFilter;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.DjEqualizer;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.Equalizer;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.HighFilter;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.HighpassFilter;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.Hilbert;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.JumboEqualizer;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.LowpassFilter;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.Sledgehammer;
import org.welrano.decklight.bouncelets.audio.effect.wave.pitch.Detune;
import org.welrano.decklight.bouncelets.audio.effect.wave.pitch.Detune2;
import org.welrano.decklight.bouncelets.audio.line.AudioIn;
import org.welrano.decklight.bouncelets.audio.line.AudioOut;
import org.welrano.decklight.bouncelets.audio.line.BlackHole;
import org.welrano.decklight.bouncelets.audio.line.FileReader;
import org.welrano.decklight.bouncelets.audio.line.FileWriter;
import org.welrano.decklight.bouncelets.audio.line.Silence;
import org.welrano.utils.Log;

/**
 * The bouncelet types a client can create: one prototype per type, keyed by type name. New
 * instances are made with newInstance() of the prototype.
 */
public class BounceletLibrary {

	/** Types with a public no-argument constructor; internal parts and tool bouncelets are left out. */
	private static final Class<?>[] TYPES = {
		AudioConfig.class,
		BlockSize.class,
		SpectrumToFrequencies.class,
		Value2Wave.class,
		SpectrumToWave.class,
		WaveToSpectrum.class,
		WaveToWindows.class,
		WindowsToWave.class,
		WaveToFrequencies.class,
		AddWaves.class,
		SubWaves.class,
		MulWaves.class,
		AutoGain.class,
		DCBlock.class,
		Gain.class,
		Skull.class,
		Swap.class,
		Volume.class,
		BandpassFilter.class,
		DjEqualizer.class,
		Equalizer.class,
		JumboEqualizer.class,
		HighFilter.class,
		HighpassFilter.class,
		Hilbert.class,
		LowpassFilter.class,
		Sledgehammer.class,
		Detune.class,
		Detune2.class,
		AudioIn.class,
		AudioOut.class,
		BlackHole.class,
		FileReader.class,
		FileWriter.class,
		Silence.class,
	};

	/**
	 * Keys are the names the prototypes report, not class names, so the map order follows those
	 * names.
	 */
	private final Map<String, BounceletBase> bouncelets;

	public BounceletLibrary() {
		// The TreeMap keeps the names sorted, so the order of TYPES has no effect on the result's
		// order.
		Map<String, BounceletBase> result = new TreeMap<String, BounceletBase>();
		for (Class<?> type : TYPES) {
			// A type that cannot be built (e.g. a missing library) is skipped, not fatal.
			try {
				// Class.newInstance needs an accessible no-argument constructor and passes on any
				// exception that constructor throws, checked ones included, which the catch below
				// absorbs.
				BounceletBase prototype = (BounceletBase) type.newInstance();
				// When two types report the same name, the later one in TYPES replaces the earlier
				// one without a warning.
				result.put(prototype.getName(), prototype);
			} catch (Throwable t) {
				// Catching Throwable rather than Exception also skips types whose construction
				// fails with an Error, such as a linkage error, instead of letting it abort the
				// whole library.
				Log.warning("Bouncelet type {0} not available: {1}", type.getName(), t);
			}
		}
		// The wrapper is over a map that nothing else references, so the content is fixed once the
		// constructor ends.
		bouncelets = Collections.unmodifiableMap(result);
	}

	/**
	 * @return The prototypes, keyed and sorted by type name.
	 */
	public Map<String, BounceletBase> getBouncelets() {
		// The same unmodifiable map is returned on every call, and any attempt to put or remove
		// through it throws UnsupportedOperationException.
		return bouncelets;
	}
}

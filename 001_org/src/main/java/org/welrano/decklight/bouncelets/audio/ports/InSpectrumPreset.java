/*
 * Input port whose value is an enum preset; writing a preset applies it to the owning bouncelet,
 * with this port passed as the PortValueSetter. Block size, overlap and window calls are forwarded
 * to a separately installed setter and are ignored until setSpectrumPortValueSetter has been
 * called. Generic port values are scheduled on the bouncelet only for ports without a connection.
 */
package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.ports.InputPort;

public class InSpectrumPreset<B extends Bouncelet, E extends Enum<E> & Presetter<B>> extends InputPort<E> implements PortValueSetter {

	private PortValueSetter portValueSetter;

	public InSpectrumPreset(boolean isSpeedModifier, Class<E> dataType, String name, String description, E defaultValue) {
		super(isSpeedModifier, dataType, name, description, defaultValue);
	}

	public InSpectrumPreset(Class<E> dataType, String name, String description, E defaultValue) {
		super(dataType, name, description, defaultValue);
	}

	@Override
	public void write(E data) {
		// The base write runs before apply; the cast to B is unchecked, so it assumes the owning
		// bouncelet matches the preset's type parameter.
		super.write(data);
		@SuppressWarnings("unchecked")
		B bouncelet = (B) getBouncelet();
		data.apply(bouncelet, this);
	}

	public void setSpectrumPortValueSetter(PortValueSetter setter) {
		this.portValueSetter = setter;
	}

	@Override
	public void setBlockSize(PowerOf2 blockSize) {
		if (portValueSetter!=null) portValueSetter.setBlockSize(blockSize);
	}

	@Override
	public void setOverlap(PowerOf2 overlap) {
		if (portValueSetter!=null) portValueSetter.setOverlap(overlap);
	}

	@Override
	public void setAnalysisWindow(WindowType window) {
		if (portValueSetter!=null) portValueSetter.setAnalysisWindow(window);
	}

	@Override
	public void setSynthesisWindow(WindowType window) {
		if (portValueSetter!=null) portValueSetter.setSynthesisWindow(window);
	}

	@Override
	public <T> void setPortValue(InputPort<T> port, T value) {
		// Connected ports are skipped, so a preset only changes values that no connection drives.
		if (port.isConnected()) return;
		Bouncelet b = this.getBouncelet();
		b.scheduleSetPortValue(port, value);
	}

}

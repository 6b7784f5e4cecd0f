/*
 * Holds one typed value for a bouncelet, together with its name, description, scale and skill
 * settings, a modified flag, and its owner. set and clear change the data and the flag together.
 * transfer copies an input's value to an output only when the input is modified. isInput and
 * isOutput are decided by the concrete subclass.
 */
package org.welrano.decklight;

import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

public abstract class Port<E> {

	private final Class<E> dataType;
	private final String name;
	private final String description;
	private ScaleType scaleType = ScaleType.LINEAR;
	private SkillType skillType = SkillType.NORMAL;
	/**
	 * Set from within the package; until then toString prints <null> as the owner.
	 */
	private Bouncelet owner;
	private boolean isModified;
	protected E data;

	protected Port(Class<E> dataType, String name, String description) {
		this.dataType = dataType;
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Class<E> getDataType() {
		return dataType;
	}

	public ScaleType getScaleType() {
		return scaleType;
	}

	public void setScaleType(ScaleType scaleType) {
		this.scaleType = scaleType;
	}

	public SkillType getSkillType() {
		return skillType;
	}

	public void setSkillType(SkillType skillType) {
		this.skillType = skillType;
	}

	public boolean isModified() {
		return isModified;
	}

	public void clear() {
		data = null;
		setModified(false);
	}

	void set(E data) {
		this.data = data;
		setModified(true);
	}

	public void setModified(boolean value) {
		isModified = value;
	}

	/**
	 * Marks this port as modified. Subclass may override behaviour of this
	 * method to react to data update.
	 */
	public void sourceChanged() {
		setModified(true);
	}

	/**
	 * If the input is unmodified, the output keeps its previous data and only its flag is cleared.
	 * A modified input overwrites the output's data and marks it modified.
	 */
	public static <E> void transfer(InputPort<E> srcPort, OutputPort<E> dstPort) {
		if (srcPort.isModified()) {
			dstPort.data = srcPort.read();
			dstPort.setModified(true);
		} else
			dstPort.setModified(false);
	}

	public boolean isInput() {
		return this instanceof InputPort;
	}

	public boolean isOutput() {
		return this instanceof OutputPort;
	}

	public BounceletBase getOwner() {
		return owner;
	}

	/**
	 * Returns the same owner as getOwner, typed as Bouncelet.
	 */
	public Bouncelet getBouncelet() {
		return owner;
	}

	void setOwner(Bouncelet owner) {
		this.owner = owner;
	}

	@Override
	public String toString() {
		if (owner == null)
			return "<null>:" + name;
		return owner.toString() + ":" + name;
	}

}

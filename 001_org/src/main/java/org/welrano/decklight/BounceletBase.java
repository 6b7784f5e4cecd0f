package org.welrano.decklight;

import java.util.List;

import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * Abstract base class for bouncelets and macros. A bouncelet has a
 * human readable name, description and an automatically assigned id.
 */
public abstract class BounceletBase {

	/** The human readable short name. */
	protected final String name;
	/** The human readable description. */
	protected final String description;

	/**
	 * Fixed at construction; the graph reads it on add and remove to keep its target set in step.
	 */
	protected final boolean isTarget;

	private SkillType skillType = SkillType.NORMAL;

	/**
	 * Constructor.
	 * @param name			The human readable short name.
	 * @param description	The human readable description.
	 */
	public BounceletBase(String name, String description) {
		// Bouncelets made through this constructor are never targets.
		this(name, description, false);
	}

	/**
	 * Constructor.
	 * @param name			The human readable short name.
	 * @param description	The human readable description.
	 * @param isTarget		Indicates if this bouncelet is a target.
	 */
	public BounceletBase(String name, String description, boolean isTarget) {
		// The class lock guards the shared counter, so concurrent constructors never hand out the
		// same id; ids start at 0 and rise by one per instance.
		synchronized (BounceletBase.class) {
			this.id = autoId++;
		}
		this.name = name;
		this.description = description;
		this.isTarget = isTarget;
	}

	public boolean isTarget() {
		return isTarget;
	}

	/**
	 * Returns the human readable name.
	 * @return The human readable name.
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Returns the human readable description.
	 * @return The human readable description.
	 */
	public final String getDescription() {
		return description;
	}

	/** The next id to assign. Automatically increasing. */
	private static int autoId = 0;
	/** An unique id used for identifying this bouncelet in e.g. logs. */
	private final int id;
	/**
	 * Returns an automatically assigned unique bouncelet id.
	 * @return An auto id.
	 */
	public final int getId() {
		return id;
	}

	/**
	 * Returns the type of skill this bouncelet is based on.
	 * @return The skill type of the bouncelet.
	 */
	public SkillType getSkillType() {
		return skillType;
	}

	/**
	 * Sets the type of skill this bouncelet is based on.
	 * @param skillType	The skill type of the bouncelet.
	 */
	public void setSkillType(SkillType skillType) {
		this.skillType = skillType;
	}

	public abstract BounceletBase[] getParts();

	/**
	 * Builds a fresh instance through the no-argument constructor, so a subclass without an
	 * accessible one fails here with UnsupportedOperationException instead of a checked exception.
	 */
	public BounceletBase newInstance() {
		try {
			return getClass().newInstance();
		} catch (IllegalAccessException ex) {
			throw new UnsupportedOperationException("Cannot access bouncelet class");
		} catch (InstantiationException ex) {
			throw new UnsupportedOperationException("Cannot instanciate bouncelet class");
		}
	}

	public abstract void createInternalConnections(Connector connector);

	public abstract List<InputPort<?>> getInputPorts();

	public abstract List<OutputPort<?>> getOutputPorts();

	@Override
	public String toString() {
		// Appends the id because names need not be unique, e.g. "Mixer<7>".
		return name + "<" + id + ">";
	}
}

package org.welrano.decklight;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.welrano.common.math.Fraction;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;
import org.welrano.utils.Log;
import org.welrano.utils.Severity;

/**
 * A single node of the flow graph. Its ports are its public port fields, found on first request
 * (subclasses may replace port fields after construction). The scheduler pulls the connected
 * inputs and then calls cycle().
 */
public abstract class Bouncelet extends BounceletBase {

	/** The graph this bouncelet has been added to, or null. */
	BounceletGraph graph;

	/** The scheduler cycling this bouncelet, or null. */
	Scheduler scheduler;

	/**
	 * Null until the first request; findPorts fills both lists at once.
	 */
	private List<InputPort<?>> inputPorts = null;
	private List<OutputPort<?>> outputPorts = null;

	/** The time of the last cycle, in samples. */
	private long time = -1;

	/** The cycle period in samples, null when unknown. */
	private Fraction inpRate = null;

	/**
	 * -1 means no connected input has reported a latency yet. latencyUpdated turns it into 0.
	 */
	private int minInLatency = -1;
	private int maxInLatency = -1;
	private boolean isLatencyDirty = true;

	/**
	 * Constructor of a bouncelet that is not a target.
	 * @param name			The type name.
	 * @param description	The human readable description.
	 */
	public Bouncelet(String name, String description) {
		super(name, description);
	}

	/**
	 * Constructor.
	 * @param name			The type name.
	 * @param description	The human readable description.
	 * @param isTarget		Indicates if this bouncelet is a target.
	 */
	public Bouncelet(String name, String description, boolean isTarget) {
		super(name, description, isTarget);
	}

	/**
	 * Processes the inputs, which are already pulled, into the outputs.
	 */
	public abstract void cycle();

	/**
	 * Asks the engine for the data of every connected input, then cycles.
	 * @param engine	The engine cycling this bouncelet.
	 */
	public void fullCycle(FlowEngine engine) {
		// Every connected input is pulled before cycle runs, so cycle sees this round's data.
		// Unconnected inputs keep their user-set values.
		for (InputPort<?> port : getInputPorts()) {
			ensureInput(port, engine);
		}
		cycle();
	}

	/**
	 * Asks the engine for the data of the given input if it is connected.
	 */
	protected void ensureInput(InputPort<?> port, FlowEngine engine) {
		if (port.isConnected()) {
			engine.requestData(port);
		}
	}

	/** Called when the bouncelet is added to a graph. */
	public void init() {
	}

	/** Called when the bouncelet is removed from its graph. */
	public void dispose() {
	}

	/**
	 * Resets the buffers: clears the outputs. Unconnected inputs keep the values set by the user.
	 */
	protected void reset() {
		for (OutputPort<?> port : getOutputPorts()) {
			port.clear();
		}
	}

	public boolean isSource() {
		return false;
	}

	public boolean isSink() {
		return false;
	}

	/**
	 * @return True if this bouncelet clocks the graph (e.g. a running audio device).
	 */
	public boolean isClocking() {
		return false;
	}

	/**
	 * @return True if this bouncelet must run at the wall clock speed.
	 */
	public boolean isRealtime() {
		// Follows cycleSpeed: a subclass that returns a period from cycleSpeed is realtime without
		// overriding this.
		return cycleSpeed() != null;
	}

	public BounceletPriority getPriority() {
		return BounceletPriority.REGULAR;
	}

	/**
	 * @return The preferred cycle period in samples, or null if none.
	 */
	public Fraction cycleSpeed() {
		return null;
	}

	/**
	 * @return The ratio of the output rate to the input rate.
	 */
	public Fraction timeSkew() {
		return Fraction.ONE;
	}

	/**
	 * @return The latency added by this bouncelet, in samples.
	 */
	public int getLatency() {
		return 0;
	}

	/**
	 * @return The time of the last cycle, in samples.
	 */
	public long getTime() {
		return time;
	}

	void setTime(long time) {
		this.time = time;
	}

	/** Sets the time before any scheduler time, so the next cycle runs. */
	void resetTime() {
		time = -1;
	}

	Fraction getInpRate() {
		return inpRate;
	}

	/**
	 * Keeps a copy: the scheduler reuses the Fraction it passes.
	 */
	void setInpRate(Fraction rate) {
		inpRate = (rate == null) ? null : new Fraction(rate);
	}

	boolean isInpRateKnown() {
		return inpRate != null;
	}

	void resetLatency() {
		// Back to the unknown state and marked dirty, so the next full cycle recomputes the input
		// latencies.
		minInLatency = -1;
		maxInLatency = -1;
		isLatencyDirty = true;
	}

	boolean isLatencyDirty() {
		return isLatencyDirty;
	}

	/**
	 * Called after each full cycle; bouncelets without connected inputs get a latency of 0.
	 */
	void latencyUpdated() {
		if (minInLatency == -1) {
			minInLatency = 0;
		}
		if (maxInLatency == -1) {
			maxInLatency = 0;
		}
		isLatencyDirty = false;
	}

	int getMinInLatency() {
		return minInLatency;
	}

	void setMinInLatency(int latency) {
		minInLatency = latency;
	}

	int getMaxInLatency() {
		return maxInLatency;
	}

	void setMaxInLatency(int latency) {
		maxInLatency = latency;
	}

	/**
	 * @return The maximum latency from the sources up to and including this bouncelet, in samples.
	 */
	protected int getFullMaxLatency() {
		// With maxInLatency 256 and getLatency 64 this gives 320. With no input latency known yet
		// it is just getLatency.
		int result = maxInLatency == -1 ? 0 : maxInLatency;
		return result + getLatency();
	}

	/**
	 * Makes the output share the current data of the input and marks the output modified.
	 */
	protected <E> void copyInPlace(InputPort<E> in, OutputPort<E> out) {
		((Port<E>) out).set(in.peek());
	}

	/**
	 * Logs through the graph; the message may hold {0}-style arguments.
	 */
	protected void log(GraphErrorType type, Severity severity, String message, Object... args) {
		// Reads the field once, so the null check and the call use the same graph.
		BounceletGraph g = graph;
		if (g != null) {
			g.logMessage(type, severity, this, message, args);
		} else {
			Log.message(severity, message, args);
		}
	}

	/**
	 * Sets the value of an unconnected input on the scheduler thread, or at once when the
	 * bouncelet is not in a graph.
	 */
	public <E> void scheduleSetPortValue(InputPort<E> port, E value) {
		// Reads the field once, so the null check and the call use the same graph.
		BounceletGraph g = graph;
		if (g != null) {
			g.scheduleSetPortValue(port, value);
		} else {
			port.write(value);
		}
	}

	@Override
	public final List<InputPort<?>> getInputPorts() {
		// The lists are a snapshot. A port field replaced or set from null after the first request
		// is not seen.
		if (inputPorts == null) {
			findPorts();
		}
		return inputPorts;
	}

	@Override
	public final List<OutputPort<?>> getOutputPorts() {
		if (outputPorts == null) {
			findPorts();
		}
		return outputPorts;
	}

	/**
	 * Collects the public port fields, base class fields first, and makes this bouncelet their
	 * owner.
	 */
	private void findPorts() {
		// Walks from the concrete class up to, not including, Bouncelet, inserting at the front.
		// For C extends B extends Bouncelet this gives [B, C].
		List<Class<?>> types = new LinkedList<Class<?>>();
		for (Class<?> type = getClass(); type != Bouncelet.class; type = type.getSuperclass()) {
			types.add(0, type);
		}
		List<InputPort<?>> inputs = new ArrayList<InputPort<?>>();
		List<OutputPort<?>> outputs = new ArrayList<OutputPort<?>>();
		for (Class<?> type : types) {
			// The order within one class follows getDeclaredFields, which the JVM does not
			// specify.
			for (Field field : type.getDeclaredFields()) {
				int mod = field.getModifiers();
				// The declared type is checked, not the value: a port held in a field typed Object
				// is skipped.
				if (!Modifier.isPublic(mod) || Modifier.isStatic(mod)
						|| !Port.class.isAssignableFrom(field.getType())) {
					continue;
				}
				Port<?> port;
				try {
					// The declaring class need not be public.
					field.setAccessible(true);
					port = (Port<?>) field.get(this);
				} catch (IllegalAccessException ex) {
					throw new IllegalStateException("Cannot read port " + field.getName(), ex);
				}
				if (port == null) {
					continue;
				}
				// Every port found gets this bouncelet as owner, even one that lands in neither
				// list.
				port.setOwner(this);
				if (port instanceof InputPort) {
					inputs.add((InputPort<?>) port);
				} else if (port instanceof OutputPort) {
					outputs.add((OutputPort<?>) port);
				}
			}
		}
		// Unmodifiable, so callers cannot add ports behind findPorts.
		inputPorts = Collections.unmodifiableList(inputs);
		outputPorts = Collections.unmodifiableList(outputs);
	}

	@Override
	public BounceletBase[] getParts() {
		// A plain bouncelet is its own only part.
		return new BounceletBase[] { this };
	}

	/**
	 * A plain bouncelet has no inner parts to connect.
	 */
	@Override
	public void createInternalConnections(Connector connector) {
	}
}

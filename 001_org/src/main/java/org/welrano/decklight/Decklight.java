/*
 * Collects edits to a bouncelet graph (adding and removing bouncelets and connections, writing
 * input values, changing play state) as actions in one pending transaction, and hands that
 * transaction to the graph only when commit is called. commit() passes it to the graph to execute;
 * commit(long) stamps it with a time and enqueues it. The pending transaction is guarded by this
 * object's lock, and a new one starts after each commit. The class also registers itself as a
 * listener on the graph. It forwards graph events to its own listeners, reporting port events of
 * macro parts as events of the containing macro.
 */
package org.welrano.decklight;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.welrano.decklight.bouncelets.BounceletLibrary;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.play.PlayState;
import org.welrano.decklight.play.PlayStateChangeListener;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;
import org.welrano.utils.Log;
import org.welrano.utils.Severity;

/**
 * Decklight API allows to build a set of bouncelets and manage their flow.
 * (external interface part)
 */
public class Decklight implements Connector, GraphListener {
	/**
	 * Version number
	 */
	public final static int VERSION = 4;

	/**
	 * Revision number
	 */
	public final static int REVISION = 0;

	private final BounceletGraph graph;

	/**
	 * Created on the first getBounceletTypes call, under the same lock, so only one library is
	 * built.
	 */
	private BounceletLibrary library;

	/**
	 * Receives every forwarded event in insertion order; the same listener may be added twice, and
	 * remove drops one occurrence.
	 */
	private final Collection<GraphListener> listeners = new ArrayList<GraphListener>();

	/**
	 * Maps the id of every part, at any depth, to the outermost macro that was passed to
	 * addBouncelet. Entries are written and removed only when queued actions run, not when the
	 * edit is requested.
	 */
	private final Map<Integer, MacroBouncelet> partContainers = new HashMap<Integer, MacroBouncelet>();

	/**
	 * Null when nothing is pending; getTransaction creates it on demand and aquireTransaction
	 * detaches it.
	 */
	private Transaction transaction = null;

	public Decklight() {
		this(false);
	}

	public Decklight(boolean manual) {
		this.graph = new BounceletGraph(manual);
		// Registering here routes the graph's logMessage and portValueChanged calls through this
		// object to its own listeners.
		graph.addGraphListener(this);
	}

	public synchronized Map<String, BounceletBase> getBounceletTypes() {
		if (library == null) {
			library = new BounceletLibrary();
		}
		return library.getBouncelets();
	}

	/**
	 * @return current time stamp of the graph.
	 */
	public long getTime() {
		return graph.getTime();
	}

	/**
	 * Callers hold this lock from the lookup until the action is added, so commit() cannot hand
	 * the transaction over in between.
	 */
	private synchronized Transaction getTransaction() {
		if (transaction == null) {
			transaction = new Transaction();
		}
		return transaction;
	}

	/**
	 * Detaching under the lock means any later edit starts a fresh transaction; returns null when
	 * no edit has been made since the last commit.
	 */
	private synchronized Transaction aquireTransaction() {
		Transaction result = transaction;
		transaction = null;
		return result;
	}

	public synchronized void addBouncelet(final BounceletBase b) {
		Transaction trx = getTransaction();
		trx.addAction(new Runnable() {
			@Override
			public void run() {
				addBouncelet0(b, b);
			}
		});
	}

	/**
	 * A plain Bouncelet goes straight to the graph; anything else is walked part by part with the
	 * same top, so nested macros all map to the outermost one. The &= operator does not
	 * short-circuit, so every part is attempted even after one fails. For example, with parts A
	 * (succeeds) and B (fails), the result is false and the macro's internal connections are
	 * skipped, but A stays in the graph.
	 */
	private boolean addBouncelet0(final BounceletBase b, BounceletBase top) {
		boolean result = true;
		if (b instanceof Bouncelet)
			result = graph.addBouncelet((Bouncelet) b);
		else {
			assert top instanceof MacroBouncelet;
			for (BounceletBase part : b.getParts()) {
				result &= addBouncelet0(part, top);
				// Recorded even when adding the part failed.
				partContainers.put(part.getId(), (MacroBouncelet) top);
			}
		}
		if (result)
			b.createInternalConnections(this);
		return result;
	}

	public synchronized <E> void addConnection(final OutputPort<? extends E> srcPort,
			final InputPort<E> dstPort) {
		Transaction trx = getTransaction();
		trx.addAction(new Runnable() {
			@Override
			public void run() {
				graph.addConnection(srcPort, dstPort);
			}

		});
	}

	public synchronized void addConnection(final BounceletBase srcBouncelet,
			final String srcPortName, final BounceletBase dstBouncelet,
			final String dstPortName) {
		Transaction trx = getTransaction();
		trx.addAction(new Runnable() {
			@Override
			public void run() {
				graph.addConnection(srcBouncelet, srcPortName, dstBouncelet,
						dstPortName);
			}
		});
	}

	@Override
	public <E> void connect(OutputPort<? extends E> srcPort, InputPort<E> dstPort) {
		graph.connect(srcPort, dstPort);
	}

	public synchronized void removeConnection(final OutputPort<?> srcPort,
			final InputPort<?> dstPort) {
		Transaction trx = getTransaction();
		trx.addAction(new Runnable() {
			@Override
			public void run() {
				graph.removeConnection(srcPort, dstPort);
			}
		});
	}

	public synchronized void removeBouncelet(final BounceletBase b) {
		Transaction trx = getTransaction();
		trx.addAction(new Runnable() {
			@Override
			public void run() {
				removeBouncelet0(b, b);
			}
		});
	}

	private void removeBouncelet0(final BounceletBase b, BounceletBase top) {
		if (b instanceof Bouncelet)
			graph.removeBouncelet((Bouncelet) b);
		else {
			assert top instanceof MacroBouncelet;
			for (BounceletBase part : b.getParts()) {
				// The mapping is dropped before recursing, mirroring the order used in
				// addBouncelet0.
				partContainers.remove(part.getId());
				removeBouncelet0(part, top);
			}
		}
	}

	public synchronized <E> void setInput(final InputPort<E> port, final E value) {
		// The check is made at call time, so a type mismatch throws to the caller rather than when
		// the transaction runs; null skips the check.
		if (value != null && !port.getDataType().isInstance(value))
			throw new ClassCastException("Cannot set value " + value + " on port " + port + " of type " + port.getDataType());
		Transaction trx = getTransaction();
		trx.addAction(new Runnable() {
			@Override
			public void run() {
				port.write(value);
				// The value is written first so that the graph sees it when notified.
				graph.inputUpdated(port);
			}
		});
	}

	public void setPlayState(final PlayState playState, final long when) {
		setPlayState(playState, when, null);
	}

	public synchronized void setPlayState(final PlayState playState, final long when, final Runnable callback) {
		Transaction trx = getTransaction();
		trx.addAction(new Runnable() {
			@Override
			public void run() {
				graph.setPlayState(playState, when, callback);
			}
		});
	}

	/*
	 * Commit the pending transaction for execution at the given time
	 */
	public void commit(long when) {
		Transaction trx = aquireTransaction();
		if (trx == null) {
			return;
		}
		trx.setTime(when);
		// Both commit variants do nothing when no edit is pending.
		graph.enqueueTransaction(trx);
	}

	public void commit() {
		Transaction trx = aquireTransaction();
		if (trx == null) {
			return;
		}
		graph.executeTransaction(trx);
	}

	/**
	 * Dispose the graph
	 */
	public void dispose() {
		// Detaches before disposing, so events raised by disposal are not forwarded.
		graph.removeGraphListener(this);
		graph.dispose();
	}

	/**
	 * Reset the graph
	 */
	public void reset() {
		graph.reset();
	}

	public void cycleManual() {
		graph.cycleManual();
	}

	public void addPlayStateChangeListener(PlayStateChangeListener listener) {
		graph.addPlayStateChangeListener(listener);
	}

	public void removePlayStateChangeListener(PlayStateChangeListener listener) {
		graph.removePlayStateChangeListener(listener);
	}

	/**
	 * Add listener that gets all graph events. Appropriate methods will be
	 * called on the listener.
	 *
	 * @param listener
	 */
	public void addGraphListener(GraphListener listener) {
		listeners.add(listener);
	}

	/**
	 * Remove listener
	 *
	 * @param listener
	 */
	public void removeGraphListener(GraphListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void logMessage(GraphErrorType errorType, Severity severity,
			String message, Object source) {
		for (GraphListener listener : listeners) {
			listener.logMessage(errorType, severity, message, source);
		}
	}

	/**
	 * Example: if part 7's output port 2 is the same object as the macro's output port 0, the
	 * event is reported as the macro's id and port 0. A port the macro does not expose (indexOf
	 * returns -1) keeps the part's own id and port number.
	 */
	@Override
	public void portValueChanged(int bounceletId, int portNum, boolean output, Object value) {
		// Map ports of macro parts onto the containing macro
		MacroBouncelet macro = partContainers.get(bounceletId);
		if (macro != null) {
			Bouncelet b = graph.getBounceletById(bounceletId);
			if (b != null) {
				int mPortNum;
				if (output) {
					OutputPort<?> port = b.getOutputPorts().get(portNum);
					mPortNum = macro.getOutputPorts().indexOf(port);
				} else {
					InputPort<?> port = b.getInputPorts().get(portNum);
					mPortNum = macro.getInputPorts().indexOf(port);
				}
				if (mPortNum >= 0) {
					bounceletId = macro.getId();
					portNum = mPortNum;
				}
			} else {
				Log.debug("Bouncelet not found: {0}", bounceletId);
			}
		}
		for (GraphListener listener : listeners) {
			listener.portValueChanged(bounceletId, portNum, output, value);
		}
	}

}

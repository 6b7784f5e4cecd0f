package org.welrano.decklight;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.play.PlayState;
import org.welrano.decklight.play.PlayStateChangeListener;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;
import org.welrano.utils.Log;
import org.welrano.utils.LowThreadFactory;
import org.welrano.utils.Severity;

/**
 * A bouncelet graph.
 * This is a directed graph.
 */
public class BounceletGraph implements Connector, Cloneable {

	private final boolean manual;

	/** The set of bouncelets. */
	private Set<Bouncelet> bouncelets = new HashSet<Bouncelet>();

	/** The set of target bouncelets. */
	private Set<Bouncelet> targets = new LinkedHashSet<Bouncelet>();

	/** The connection set. */
	private Map<InputPort<?>, OutputPort<?>> connections = new HashMap<InputPort<?>, OutputPort<?>>();

	/** Per bouncelet, the connections that flow out of it. */
	private Map<Bouncelet, Map<InputPort<?>, OutputPort<?>>> outputConnections = new HashMap<Bouncelet, Map<InputPort<?>, OutputPort<?>>>();

	/** Per bouncelet, the connections that flow into it. */
	private Map<Bouncelet, Map<InputPort<?>, OutputPort<?>>> inputConnections = new HashMap<Bouncelet, Map<InputPort<?>, OutputPort<?>>>();

	/** The scheduler that handles time related tasks. */
	private final Scheduler scheduler;

	/**
	 * Constructor.
	 */
	public BounceletGraph() {
		this(false);
	}

	/**
	 * Constructor.
	 * In manual mode the scheduler thread is not started.
	 */
	public BounceletGraph(boolean manual) {
		this.manual = manual;
		scheduler = new Scheduler( this, "Audio" );
		if( !manual ){
			scheduler.start();
			scheduler.setOverrunDetectionEnabled( true );
			LowThreadFactory.getInstance();
		}
	}

	/**
	 * Adds a bouncelet to the graph.
	 * @param b	The bouncelet to be added.
	 * @return 			True if successful or false if the bouncelet already added.
	 */
	public boolean addBouncelet(Bouncelet b) {
		if( bouncelets.contains(b)) {
			logMessage(GraphErrorType.ClientServerError, Severity.Error, b, "Bouncelet already present: {0}", b);
			return false;
		}
		// Graph membership is exclusive: the bouncelet is linked here and unlinked again only in
		// removeBouncelet.
		assert b.graph == null;
		b.graph = this;
		// Invoke bouncelet initialization.
		b.init();
		bouncelets.add(b);
		outputConnections.put(b, new HashMap<InputPort<?>, OutputPort<?>>());
		inputConnections.put(b, new HashMap<InputPort<?>, OutputPort<?>>());
		b.resetTime();
		if( b.isTarget() ){
			targets.add(b);
		}

		// Initialize (unconnected) inputs.
		for( InputPort<?> port: b.getInputPorts() ){
			// Unconnected inputs are pushed once so their current value reaches the bouncelet and
			// scheduler.
			if( !port.isConnected() ){
				port.sourceChanged();
			}
		}

		// Scheduler has to be informed too.
		scheduler.addBouncelet(b);

		// Plan a reschedule if the bouncelet feeds a sink.
		if(isSinking(b)){
			scheduler.planReschedule();
		}
		return true;
	};

	/**
	 * Adds a connection to the graph.
	 * @param srcPort		The source output port.
	 * @param dstPort		The destination input port.
	 * @return 				True on success.
	 */
	public <E>boolean addConnection(OutputPort<? extends E> srcPort, InputPort<E> dstPort) {
		// Argument checking.
		Bouncelet srcBouncelet = srcPort.getBouncelet();
		Bouncelet dstBouncelet = dstPort.getBouncelet();
		if (srcBouncelet == null) {
			logMessage(GraphErrorType.ClientServerError, Severity.Error, this, "Attempting to connect from a port whose bouncelet has not been added. Output port name: {0}", srcPort);
			return false;
		}
		if (!bouncelets.contains(srcBouncelet)) {
			logMessage(GraphErrorType.ClientServerError, Severity.Error, this, "Unknown source bouncelet {0}", srcBouncelet);
			return false;
		}
		if (dstBouncelet == null) {
			logMessage(GraphErrorType.ClientServerError, Severity.Error, this, "Attempting to connect to a port whose bouncelet has not been added. Input port name: {0}", dstPort);
			return false;
		}
		if (!bouncelets.contains(dstBouncelet)) {
			logMessage(GraphErrorType.ClientServerError, Severity.Error, this, "Unknown target bouncelet {0}", dstBouncelet);
			return false;
		}
		// An input port accepts one source; the check is against the ports already recorded for
		// the destination.
		if (inputConnections.get(dstBouncelet).containsKey(dstPort)) {
			logMessage(GraphErrorType.ClientServerError, Severity.Error, dstPort, "Port already connected: {0}", dstPort);
			return false;
		}
		// Linking a source-fed chain into a speed-modifying port only warns; the connection is
		// still made.
		Bouncelet source = getFirstSourceUpwards(srcBouncelet);
		if( source != null ){
			InputPort<?> speedModifier = getFirstSpeedModifierDownwards(srcBouncelet);
			if( speedModifier != null ){
				logMessage(GraphErrorType.IllegalArgument, Severity.Warning, dstPort,
						   "The value of port {0} can affect the flow speed.\n"
						   + "It is strongly discouraged to link this port to source {1}.", speedModifier, source);
			}
		}

		// Check if the port types are compatible.
		if ( !dstPort.getDataType().isAssignableFrom(srcPort.getDataType())) {
			logMessage(GraphErrorType.ClientServerError, Severity.Error, this, "Cannot connect {0} to {1}. Datatypes {2} not compatible with {3}", srcPort, dstPort, srcPort.getDataType(), dstPort.getDataType());
			return false;
		}

		// Adding connection data structures.
		connections.put(dstPort, srcPort);
		inputConnections.get(dstBouncelet).put(dstPort, srcPort);
		outputConnections.get(srcBouncelet).put(dstPort, srcPort);

		// Connect the ports.
		dstPort.connect(srcPort);

		// Plan a reschedule if the destination feeds a sink.
		if( isSinking(dstBouncelet) ){
			srcBouncelet.scheduler.planReschedule();
			// Source and destination may run on different schedulers, and each must replan, but
			// only once when shared.
			if( dstBouncelet.scheduler != srcBouncelet.scheduler ){
				dstBouncelet.scheduler.planReschedule();
			}
		}

		return true;
	}

	/**
	 * Adds a connection between two named ports to the graph.
	 * @param srcBouncelet	The outgoing bouncelet.
	 * @param srcPortName	The outgoing port name from the outgoing bouncelet.
	 * @param dstBouncelet	The receiving bouncelet.
	 * @param dstPortName	The receiving port name from the receiving bouncelet.
	 * @return 				True on success.
	 */
	public boolean addConnection(BounceletBase srcBouncelet, String srcPortName, BounceletBase dstBouncelet, String dstPortName) {
		// Argument checking.
		OutputPort srcPort = null ;
		// If several output ports share the name, the last match wins.
		for( OutputPort<?> port: srcBouncelet.getOutputPorts() ){
			if (port.getName().equals(srcPortName)) {
				srcPort = port;
			}
		}
		if(srcPort==null){
			logMessage(GraphErrorType.ClientServerError, Severity.Error, this, "Unknown output port: {0}", srcPortName);
			return false;
		}
		InputPort dstPort = null ;
		for( InputPort<?> port: dstBouncelet.getInputPorts() ){
			if (port.getName().equals(dstPortName)) {
				dstPort = port;
			}
		}
		if(dstPort==null){
			logMessage(GraphErrorType.ClientServerError, Severity.Error, this, "Unknown input port: {0}", dstPortName);
			return false;
		}
		// Note: Type checking is done in next method.

		return addConnection(srcPort, dstPort);
	}

	/**
	 * Connects two ports, logging an error if the connection is invalid.
	 * @param srcPort		The source output port.
	 * @param dstPort		The destination input port.
	 */
	public <E>void connect(OutputPort<? extends E> srcPort, InputPort<E> dstPort) {
		boolean success = addConnection(srcPort, dstPort);
		if( !success ){
			logMessage(GraphErrorType.ServerError, Severity.Catastroph, dstPort, "Invalid connection added by macro bouncelet: {0}->{1}", srcPort, dstPort);
		}
	};

	/**
	 * Removes a previously added connection.
	 * @param srcPort		The source output port.
	 * @param dstPort		The destination input port.
	 * @return	True the connection has been removed. False if not successful (i.e. there was no such connection).
	 */
	public boolean removeConnection(OutputPort<?> srcPort, InputPort<?> dstPort) {
		// Also rejects the case where dstPort is connected to a different source.
		if( !srcPort.equals(connections.get(dstPort))){
			logMessage(GraphErrorType.ClientServerError, Severity.Warning, this, "Unknown connection: {0}->{1}", srcPort, dstPort);
			return false;
		}
		Bouncelet srcBouncelet = srcPort.getBouncelet();
		Bouncelet dstBouncelet = dstPort.getBouncelet();

		// The port is detached before the bookkeeping is cleared.
		dstPort.connect(null);

		// Remove connection data structures.
		outputConnections.get(srcBouncelet).remove(dstPort);
		inputConnections.get(dstBouncelet).remove(dstPort);
		connections.remove(dstPort);

		// Plan data-structure clearing.
		srcBouncelet.scheduler.planClearTimingCaches();
		if( dstBouncelet.scheduler != srcBouncelet.scheduler ){
			dstBouncelet.scheduler.planClearTimingCaches();
		}
		return true;
	}

    /**
     * Removes a bouncelet from the graph.
     * This also removes all incoming and outgoing connections.
     * @param b	The bouncelet to be removed.
     * @return True if successful. False if the bouncelet has not been previously added.
     */
    public boolean removeBouncelet(Bouncelet b) {
        if( !bouncelets.contains(b)) {
            logMessage(GraphErrorType.ClientServerError, Severity.Warning, this, "Unknown bouncelet: {0}", b);
            return false;
        }
        // Remove all incomming connections.
        Map<InputPort<?>, OutputPort<?>> incomming = inputConnections.get(b);
        // Iterates over a copy because removeConnection edits the same map.
        for(InputPort<?> dstPort : new ArrayList<InputPort<?>>(incomming.keySet())){
            OutputPort<?> srcPort = incomming.get(dstPort);
            removeConnection(srcPort, dstPort);
        }
        assert(incomming.isEmpty());
        inputConnections.remove(b);

        // Remove all outgoing connections.
        Map<InputPort<?>, OutputPort<?>> outgoing = outputConnections.get(b);
        for( InputPort<?> dstPort: new ArrayList<InputPort<?>>(outgoing.keySet())){
            OutputPort<?> srcPort = outgoing.get(dstPort);
            removeConnection(srcPort, dstPort);
        }
		assert(outgoing.isEmpty());
		outputConnections.remove(b);
		// Connections go first so no other bouncelet still points at b when the scheduler drops
		// it.
		if(b.isTarget()){
			targets.remove(b);
		}
		bouncelets.remove(b);
		// Let the scheduler remove the bouncelet from its administration.
		b.scheduler.removeBouncelet(b);

		// Invoke bouncelet disposing.
		b.dispose();
		// Clearing the link lets the bouncelet be added to a graph again.
		b.graph = null;

		return true;
	}

	/**
	 * Notification of a in input port change.
	 * @param port The port that has changed.
	 */
	public void inputUpdated(InputPort<?> port) {
		Bouncelet b = port.getBouncelet();
		b.scheduler.inputUpdated(port);
		// Inform all listeners of a value change.
		int portNum = b.getInputPorts().indexOf(port);
		for( GraphListener listener: graphListeners ){
			listener.portValueChanged( b.getId(), portNum, false, port.data );
		}
	}

	/**
	 * Returns the first source source-ward of the given bouncelet.
	 * This is the bouncelet itself if it is a source bouncelet, otherwise the source it is connected
	 * to (directly or via other bouncelets) or null.
	 * @param bouncelet	The bouncelet whose source-bouncelet is required.
	 * @return The bouncelet or null.
	 */
	private Bouncelet getFirstSourceUpwards(Bouncelet bouncelet) {
		// Breadth-first search upstream; the done set stops cycles from looping forever.
		Set<Bouncelet> done = new HashSet<Bouncelet>();
		Queue<Bouncelet> todo = new LinkedList<Bouncelet>();
		todo.offer(bouncelet);
		while( !todo.isEmpty() ){
			Bouncelet b = todo.remove();
			done.add(b);
			if( b.isSource() ){
				return b;
			}
			for( InputPort<?> port: b.getInputPorts() ){
				if( port.isConnected() ){
					Bouncelet src = port.getSource().getBouncelet();
					if( !done.contains(src) ){
						todo.offer(src);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first speed modifying input-port that can be reached going down the paths
	 * from the given bouncelet, or null.
	 * @param bouncelet	The bouncelet to start from.
	 * @return The input port or null.
	 */
	InputPort<?> getFirstSpeedModifierDownwards(Bouncelet bouncelet) {
		Set<Bouncelet> done = new HashSet<Bouncelet>();
		Queue<Bouncelet> todo = new LinkedList<Bouncelet>();
		todo.offer(bouncelet);
		while( !todo.isEmpty() ){
			Bouncelet b = todo.remove();
			done.add(b);
			for( InputPort<?> port: getOutputConnections(b).keySet() ){
				if( port.isSpeedModifier() ){
					return port;
				}
				Bouncelet dst = port.getBouncelet();
				if( !done.contains(dst) ){
					todo.offer(dst);
				}
			}
		}
		return null;
	}

	/**
	 * Returns true if the bouncelet is at any point sinking into a sink bouncelet.
	 * @param bouncelet	The bouncelet to test.
	 * @return True if indirectly sinking.
	 */
	boolean isSinking(Bouncelet bouncelet) {
		Set<Bouncelet> done = new HashSet<Bouncelet>();
		Queue<Bouncelet> todo = new LinkedList<Bouncelet>();
		todo.offer(bouncelet);
		while( !todo.isEmpty() ){
			Bouncelet b = todo.remove();
			done.add(b);
			if( b.isSink() ){
				return true;
			}
			for( InputPort<?> port: getOutputConnections(b).keySet() ){
				Bouncelet dst = port.getBouncelet();
				if( !done.contains(dst) ){
					todo.offer(dst);
				}
			}
		}
		return false;
	}

	/**
	 * Returns true if the bouncelet is a target or at any point flows into a target bouncelet.
	 * @param bouncelet	The bouncelet to test.
	 * @return True if a target is reached.
	 */
	boolean isCycling(Bouncelet bouncelet) {
		if(bouncelet.isTarget()){
			return true;
		}
		Set<Bouncelet> done = new HashSet<Bouncelet>();
		Queue<Bouncelet> todo = new LinkedList<Bouncelet>();
		todo.offer(bouncelet);
		while( !todo.isEmpty() ){
			Bouncelet b = todo.remove();
			done.add(b);
			if( b.isTarget() ){
				return true;
			}
			for( InputPort<?> port: getOutputConnections(b).keySet() ){
				Bouncelet dst = port.getBouncelet();
				if( !done.contains(dst) ){
					todo.offer(dst);
				}
			}
		}
		return false;
	}

	/**
	 * Returns the bouncelet with a given id. This is a slow (linear) operation.
	 * @param bounceletId	The id to search for.
	 * @return The bouncelet for the given ID, or null.
	 */
	public Bouncelet getBounceletById(int bounceletId) {
		for( Bouncelet b: bouncelets ){
			if( b.getId() == bounceletId ){
				return b;
			}
		}
		return null;
	}



	/**
	 * Returns the current time of the graph.
	 * @return The current time.
	 */
	public long getTime() {
		return scheduler.getTime();
	}

	/**
	 * Sets the play state of the graph.
	 * @param playState	The new play state.
	 * @param when		The time at which the state applies.
	 * @param callback	Callback handed to the scheduler.
	 */
	public void setPlayState(PlayState playState, long when, Runnable callback) {
		scheduler.setPlayState(playState, when, callback);
	}

	public void reset() {
		scheduler.reset();
	}

	public void cycleManual() {
		scheduler.cycleManual();
	}

	public void enqueueTransaction(Transaction transaction) {
		// Transactions due now or in the past run at once; later ones wait in the scheduler.
		if( transaction.getTime() <= scheduler.getTime() ){
			executeTransaction(transaction);
		}else{
			scheduler.enqueueTransaction(transaction);
		}
	}

	public void executeTransaction(final Transaction transaction) {
		// In manual mode there is no running scheduler thread, so the commit happens on the
		// caller's thread.
		if(manual){
			transaction.commit();
		}else{
			// Commit the transaction on the audio thread.
			Runnable audioBatch = new Runnable() {
				@Override
				public void run() {
					transaction.commit();
				}
			};
			synchronized (audioBatch) {
				// Send the task to the scheduler for immediate execution.
				scheduler.enqueueImmediateCommand(audioBatch);
			}
		}
	}

	// Get output connection to be used by bouncelet.
	Map<InputPort<?>, OutputPort<?>> getOutputConnections(Bouncelet b) {
		return outputConnections.get(b);
	}

	/**
	 * Disposes the bouncelet graph. Terminates scheduler threads.
	 */
	public void dispose() {
		Log.info("Bouncelet Graph terminating...");
		// Stop the scheduler thread first.
		scheduler.finish();
		try {
			if (scheduler.isAlive()) {
				scheduler.join();
			}
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		for(Bouncelet b: new ArrayList<Bouncelet>(bouncelets)){
			removeBouncelet(b);
		}
		assert(bouncelets.isEmpty());
		assert(targets.isEmpty());
		assert(connections.isEmpty());
		assert(inputConnections.isEmpty());
		assert(outputConnections.isEmpty());
		logMessage(GraphErrorType.Information, Severity.Info, this, "Goodbye prof. Drake." );
	}


	public void logMessage( GraphErrorType type, Severity severity, Object source, String message, Object... args ){
		Log.message(1, severity, message, args);
		message = Log.format(message, args);
		for( GraphListener listener: graphListeners ){
			listener.logMessage( type, severity, message, source );
		}
	}

	<E> void scheduleSetPortValue( final InputPort<E> port, final E value ) {
		// A connected port takes its value from its source, so direct writes are refused.
		if( port.isConnected() ){
			throw new IllegalStateException("The port is connected");
		}
		// The write and notification run on the scheduler side, not the caller's thread.
		scheduler.enqueueImmediateCommand( new Runnable () {
			@Override
			public void run() {
				port.write( value );
				inputUpdated( port );
			}
		});
	}

	// Graph listener related :

	/** Graph listeners are informed of changes in the graph. */
	private Set<GraphListener> graphListeners = new LinkedHashSet<GraphListener>();

	public int addGraphListener(GraphListener listener){
		graphListeners.add(listener);
		// Returns the listener count after adding; adding the same listener twice does not raise
		// it.
		return graphListeners.size();
	}

	public void removeGraphListener(GraphListener listener){
		graphListeners.remove(listener);
	}


	// Play state listener

	/** Play state listeners are informed of play state changes. */
	private Set<PlayStateChangeListener> playStateListeners = new LinkedHashSet<PlayStateChangeListener>();

	void stateChangedTo( PlayState state, long when ) {
		for( PlayStateChangeListener listener: playStateListeners ){
			listener.playStateChanged( state, when );
		}
	}

	public void addPlayStateChangeListener(PlayStateChangeListener listener){
		this.playStateListeners.add(listener);
	}

	public void removePlayStateChangeListener(PlayStateChangeListener listener){
		this.playStateListeners.remove(listener);
	}


	@Override
	protected void finalize() throws Throwable{
		this.dispose();
		super.finalize();
	}

	@Override
	public BounceletGraph clone(){
		try {
			// The clone shares bouncelets, ports and the scheduler with this graph; only the
			// collections are copied.
			BounceletGraph result = (BounceletGraph)super.clone();
			result.bouncelets = new HashSet<Bouncelet>(this.bouncelets);
			result.targets = new LinkedHashSet<Bouncelet>(this.targets);
			result.connections = new HashMap<InputPort<?>, OutputPort<?>>(this.connections);
			// Inner maps are copied one by one so later edits to either graph don't touch the
			// other's per-bouncelet map.
			result.outputConnections = new HashMap<Bouncelet, Map<InputPort<?>, OutputPort<?>>>();
			for( Bouncelet b: this.outputConnections.keySet() ){
				Map<InputPort<?>, OutputPort<?>> thisConns = this.outputConnections.get( b );
				Map<InputPort<?>, OutputPort<?>> resultConns = new HashMap<InputPort<?>, OutputPort<?>>(thisConns);
				result.outputConnections.put( b, resultConns );
			}
			result.inputConnections = new HashMap<Bouncelet, Map<InputPort<?>, OutputPort<?>>>();
			for( Bouncelet b: this.inputConnections.keySet() ){
				Map<InputPort<?>, OutputPort<?>> thisConns = this.inputConnections.get( b );
				Map<InputPort<?>, OutputPort<?>> resultConns = new HashMap<InputPort<?>, OutputPort<?>>(thisConns);
				result.inputConnections.put( b, resultConns );
			}
			return result;
		} catch (CloneNotSupportedException ex) {
			throw new InternalError();
		}
	}



}

package org.welrano.decklight;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

import org.welrano.common.math.Fraction;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.play.EndingSourceBouncelet;
import org.welrano.decklight.play.PlayState;
import org.welrano.decklight.play.PlayStateBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;
import org.welrano.utils.Clock;
import org.welrano.utils.Log;
import org.welrano.utils.Severity;

public class Scheduler extends Thread implements FlowEngine {
	
	private static final String OVERRUN_MESSAGE = "Sorry Prof. Drake, I couldn't finish my homework.";
	
	private final static long DEFAULT_CYCLE_SPEED = 20000000L;
	
	private final BounceletGraph graph;
	
	private final String name;

	private Set<Bouncelet> bouncelets = new LinkedHashSet<Bouncelet>();

	private Set<Bouncelet> targets = new LinkedHashSet<Bouncelet>();

	private Set<Bouncelet> sinks = new LinkedHashSet<Bouncelet>();

	private Set<PlayStateBouncelet> playStateBouncelets = new LinkedHashSet<PlayStateBouncelet>();

	private Set<EndingSourceBouncelet> endingBouncelets = new LinkedHashSet<EndingSourceBouncelet>();
	
	private Clock clock;
	
	private PriorityQueue<CycleAction> processes;

	private List<CycleAction> ready;

	private volatile boolean isInterrupted = false;

	private Thread overrunDetector = null;
	private long overrunThreadTime = 0;

	private PriorityQueue<Transaction> transactions = new PriorityQueue<Transaction>();

	private Queue<Runnable> commands = new LinkedList<Runnable>();

	private boolean isClearTimingCacheRequired = false;
	private boolean isRescheduleRequired = false;
	
	private volatile Fraction time = new Fraction(0); 
	
	private int stdPriority = Integer.MIN_VALUE;

	/** The state the player is currently in */
	private PlayState curPlayState = PlayState.STOP;
	
	/** The state the player should switch to next time */
	private PlayState nextPlayState = PlayState.STOP;
	
	/** The sample frame that we want to switch states */ 
	private long nextStateTime = -1;
	
	/** A callback executed once the switch to the next state has been conducted */
	private Runnable playStateCallback = null;
	
	/** A synchronization object for the player state variables related to PlayStateBouncelets */
	private Object playStateLock = new Object();
	
	/** The PlayState to be notified to the graph */
	private PlayState notifyState = null;
	
	/** The time of the PlayState that has to be notified to the graph */
	private long notifyTime = -1;
	
	/** Indicates whether all bouncelets have stopped playing */ 
	private boolean stopped = true;

	/** Reusable buffer for the skewed rate computed in requestData */
	private Fraction newRate = new Fraction();

	
	/**
	 * Creates a scheduler 
	 * 
	 * @param graph the schedulable graph
	 * @param name human readable name for this scheduler (debugging purpose)
	 */
	public Scheduler(BounceletGraph graph, String name) {
		super(name);
		this.graph = graph;
		this.name = name;
	}
	
	/**
	 * Returns the graph scheduled by this engine
	 * @return the scheduled graph
	 */
	public BounceletGraph getGraph() {
		return graph;
	}
	
	/**
	 * Returns the time that is ready for cycling, as absolute time since the beginning of the play state.
	 * This is conceptually the time for which all output ports are ready, i.e. the upstream components in the data flow graph have already been cycled for this time. 
	 * 
	 * @return time in the current sample frequency
	 */
	public long getTime() {
		return time.floor();
	}

	/**
	 * Adds the bouncelet b to this scheduler.
	 * @param b the bouncelet
	 */
	void addBouncelet(Bouncelet b) {
		bouncelets.add(b);
		assert b.scheduler == null;
		b.scheduler = this;

		// bootstrapping recommended rates
		b.setInpRate(b.cycleSpeed());
		
		// force asking the b for its realtime capabilities by resetting its latency delays
		b.resetLatency();

		// only targets get their own cycle action
		if (b.isTarget()) {
			targets.add(b);

			// if the graph has already started processing this bouncelet needs to get
			// a new start time
			if (processes != null) {
				// A target added while running starts at the earliest pending action so it is not
				// scheduled in the past.
				Fraction when = time;
				if (!processes.isEmpty())
					when = processes.peek().getTime();
					
				processes.add(new CycleAction(b, when));
			}
		}
		
		if (b.isSink()) {
			sinks.add(b);
		}
		
		if (b instanceof PlayStateBouncelet) {
			playStateBouncelets.add((PlayStateBouncelet) b);
			// adjust the play state of the new bouncelet 
			((PlayStateBouncelet) b).setPlayState(curPlayState, time.floor());
		}
		
		if (b instanceof EndingSourceBouncelet) {
			endingBouncelets.add((EndingSourceBouncelet) b);
		}
	}

	/**
	 * Removes the bouncelet b from this scheduler.
	 * @param b the bouncelet
	 */
	void removeBouncelet(Bouncelet b) {
		// start with cleanup bouncelets
		if (b instanceof EndingSourceBouncelet) {
			endingBouncelets.remove(b);
		}
		if (b instanceof PlayStateBouncelet) {
			playStateBouncelets.remove(b);
		}

		if (b.isSink()) {
			sinks.remove(b);
		}
		
		if (b.isTarget()) {
			// if there's still pending processing, cleanup the priority queue
			if (processes != null) {
				// All pending actions of a removed target are dropped so the queue never cycles a
				// bouncelet that no longer belongs to this scheduler.
				Iterator<CycleAction> iter = processes.iterator();
				while (iter.hasNext()) {
					CycleAction action = iter.next();
					// remove this processes
					if (action.getTarget().equals(b))
						iter.remove();
				}
			}
			targets.remove(b);
		}

		bouncelets.remove(b);
		// remove the bouncelet from this scheduler
		b.scheduler = null;
		
		// certainly this bouncelet might have been the one controlling
		// the latency and therefore an update has to be forced now
		planClearTimingCaches();
	}

	/**
	 * Notifies this scheduler that the input port has been updated.
	 * 
	 * @param port the updated port
	 */
	void inputUpdated(InputPort<?> port) {
		// check if this port controls the realtime speed of the node
		if (port.isSpeedModifier() || 
			graph.getFirstSpeedModifierDownwards(port.getBouncelet()) != null) {
			// simply reschedule the whole thing
			planReschedule();
		}
	}

	/**
	 * Enqueues the transaction trx which will then get executed according to the sample frame number. 
	 * 
	 * @param trx the transaction to enqueue
	 */
	void enqueueTransaction(Transaction trx) {
		synchronized (transactions) {
			transactions.add(trx);
		}
	}

	/**
	 * Enqueues the immediate command cmd which will be executed with the next free scheduler tick.
	 * The command will be called in the scheduler thread and will furthermore be locked by the scheduler.
	 * This allows the caller to make sure that certain code is executed either before or after a scheduler cycle has been performed.
	 * 
	 * @param cmd the command to enqueue
	 */
	void enqueueImmediateCommand(Runnable cmd) {
		synchronized (commands) {
			commands.add(cmd);
		}
	}
	
	/**
	 * Enables or disables the overrun checker resp.
	 * 
	 * @param value <code>true</code> to enable the overrun checker, <code>false</code> to disable it
	 */
   synchronized void setOverrunDetectionEnabled(boolean value) {
      if (value) {
         if (overrunDetector == null) {
            overrunDetector = new Thread("Overrun detector") {
              @Override
              public void run() {
                 // sleep first hoping that the graph will run by then again
                 try {
                    Thread.sleep(3000);
                 } catch (InterruptedException ex) {
                    return;
                 }
                 // The heartbeat is refreshed every second; detectOverrun reports a hang when it
                 // is more than 4 s old.
                 while (overrunDetector != null) {
                    try {
                       Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                       return;
                    }
                    overrunThreadTime = System.currentTimeMillis();
                 }
              }
           };
           // The first check is allowed 3 s of startup plus the 4 s tolerance in detectOverrun.
           overrunThreadTime = System.currentTimeMillis() + 3000;
           overrunDetector.start();
         }
      } else {
         if (overrunDetector != null) {
            Thread t = overrunDetector;
            // The field is cleared before interrupting so the loop ends even if the interrupt
            // arrives between sleeps.
            overrunDetector = null;
            t.interrupt();
            try {
               t.join(2000);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }
      }
   }
	
   private boolean isStopping() {
      return curPlayState.equals(PlayState.STOP)
            || PlayState.STOP.equals(nextPlayState);
   }
   
   /**
    * Checks whether an overrun is experienced (i.e. the scheduler threads seems to hang) 
    * and eventually turns everything off.
    */
   private void detectOverrun() {
      // Overrun checks are skipped while stopping, so one overrun only requests STOP once.
      if (overrunDetector == null || isStopping())
         return;

      if (overrunThreadTime+4000 < System.currentTimeMillis()) {
         graph.logMessage(GraphErrorType.ServerOverrun, Severity.Error, graph,
               OVERRUN_MESSAGE);
         // Proccessing takes too long. Something's likely to be in an eternal loop or deadlock
         // -> stop playback
         setPlayState(PlayState.STOP, 0, null);
      }
   }
   
   void setPlayState(PlayState playState, long when, Runnable callback) {
      assert when >= 0;
      
      synchronized (playStateLock) {
         nextPlayState = playState;
         nextStateTime = when;
         
         playStateCallback = callback;
      }
    }
   
   /**
    * Sets the thread to standard priority if it has been in background mode
    */
   private void switchToStandardPriority() {
      if(stdPriority != Integer.MIN_VALUE){
         Thread.currentThread().setPriority(stdPriority);
         stdPriority = Integer.MIN_VALUE;
      }
   }
   
   /**
    * Sets the thread to lower priority
    */
   private void switchToBackgroundPriority() {
      // The original priority is saved only once, and Integer.MIN_VALUE means that no background
      // switch is active.
      if(stdPriority == Integer.MIN_VALUE){
         stdPriority = Thread.currentThread().getPriority();
         int bckPriority = Thread.MIN_PRIORITY+1;
         Thread.currentThread().setPriority(bckPriority);
      }
   }

	/**
	 * Tells the server to finish and disables the overrun detector thread (if active) 
	 */
	synchronized void finish() {
		Log.debug("Scheduler \"{0}\" stopping...", name);

		setOverrunDetectionEnabled(false);
		isInterrupted = true;
	}

	@Override
	public void run() {
		Log.debug("Scheduler \"{0}\" starting...", name);
		
		switchToStandardPriority();
		while(!isInterrupted) {
			cycle();
		}
		switchToStandardPriority();
	}
	
	/**
	 * Performs exactly one cycle of the graph, waits until the next ports are ready and jumps into the next cycle
	 * This method is NOT thread-safe and should only called repeatedly from one thread (e.g. the scheduler thread). 
	 */
	protected void cycle(){
		pollTransactions();
		pollCommands();

		if (isClearTimingCacheRequired) {
			clearTimingCaches();
		}

		handlePlayState();

		if(isRescheduleRequired) {
			reschedule();
		}

		setupProcesses();

		if (handleEmptyCase()) {
			return;
		}

		CycleType cycleType = createReadyActionsList();
		
		waitForReadyActionsTime(cycleType);
			
		performReadyActions(cycleType);		

		if (cycleType != CycleType.NON_REALTIME) {
			detectOverrun();	
		} else {
			// allow other threads to take the lock
			Thread.yield(); 
		}
	}

	/**
	 * Resets all timing and rebuilds the cycle actions of all targets at the current time.
	 */
	public void reset() {
		clearTimingCaches();
		reschedule();
		processes = new PriorityQueue<CycleAction>();
		
		for (Bouncelet b : targets) {
			CycleAction action = new CycleAction(b, time);
			processes.add(action);
		}

		ready = new ArrayList<CycleAction>(processes.size());
	}
	
	/**
	 * Performs one cycle without any waiting or play state handling.
	 */
	public void cycleManual() throws CycleException {
		pollCommands();

		ready.clear();
		
		// The queue must already be set up by reset; an empty queue makes this fail.
		CycleAction todo = processes.peek();
		// be sure not to be lazy here
		if (todo.getTime().compareTo(time) < 0) {
			assert false : "An action has been missed and is now in the past";
		}
		time.set(todo.getTime());
		
		while(todo != null && todo.getTime().equals(time)) {
		   
			todo = processes.remove();
			ready.add(todo);
			todo = processes.peek();
		}
		
		// grab postponed modifications and update bouncelet business
		for (int i = 0; i < ready.size(); i++) {
			CycleAction action = ready.get(i);
			assert action.getTime().equals(time) : "Sync error";
			
			Bouncelet b = action.getTarget();
			try {
				// update buffers from here on
				cycleRecursive(b);
			
				// build a new timing action only if a proper rate has been returned
				Fraction cycleRate = b.getInpRate();
				
				if(cycleRate != null) {
					action.setNextTime(cycleRate);
					processes.add(action);
				} else {
					if (b.isTarget() || graph.isCycling(b)) {
						// targets and cycling bouncelets without a rate get the default block size
						Fraction dfltRate = new Fraction(AudioConfig.blockSize());
						b.setInpRate(dfltRate);
						action.setNextTime(dfltRate);
						processes.add(action);
					} else {
						Log.debug("Removing from scheduler: {0}", b);
					}
				}
				
			} catch (CycleException ex) {
				throw ex;
			} catch (Throwable t) {
				t.printStackTrace();
				// just continue and cycle the next bouncelet...
			}
		}

	}

	private void pollTransactions() {
		synchronized (transactions) {
			// Only transactions due at or before the current sample time are applied; later ones
			// stay queued in time order.
			while (!transactions.isEmpty() && transactions.peek().getTime() <= time.floor()) {
				Transaction trx = transactions.poll();
				graph.executeTransaction(trx);
			}
		}
	}

	private void pollCommands() {
		synchronized (commands) {
			Runnable cmd = commands.poll();
			while (cmd != null) {
				// Commands run while holding the commands lock, so enqueueing from inside a
				// command blocks no one but is also run in this same pass. Waiters on the command
				// object are woken after it has run.
				cmd.run();
				// and be sure to wake up the thread that has been waiting here
				synchronized (cmd) {
					cmd.notifyAll();
				}
				
				cmd = commands.poll();
			}
		}
	}

	/**
	 * Converts sample counts to nanoseconds at the configured rate, e.g. 48000 samples at 48000 Hz
	 * give 1000000000 ns. The multiplication comes before the division to keep precision.
	 */
	private long samples2nano(long value) {
		return value*1000000000L / AudioConfig.getSampleRate();
	}
	
	/**
	 * Inverse of samples2nano, truncating toward zero.
	 */
	private long nano2samples(long value) {
		return value*AudioConfig.getSampleRate() / 1000000000L;
	}
	
	private void setupProcesses() {
		if (clock == null) {
			clock = new Clock(samples2nano(time.floor()));
		}

		if (processes == null) {
			processes = new PriorityQueue<CycleAction>();
			for (Bouncelet b : targets) {
				CycleAction action = new CycleAction(b, time);
				processes.add(action);
			}
		}
	}

	private void handlePlayState() {
		synchronized (playStateLock) {

			// deliver PlayState change notifications previously scheduled
			notifyPendingPlayStateChangeRequests();
			
			// check if bouncelets have finished or observe
			handleEndOfStreams();

			// update bouncelets with the next scheduled state change
			handlePlayStateChanges();
		}
	}

	private void notifyPendingPlayStateChangeRequests() {
		// Notification is deferred until the sample time reaches the time of the state change, so
		// the graph learns of it at the moment it takes effect.
		if (notifyTime >= 0 && getTime() >= notifyTime) {
			graph.stateChangedTo(notifyState, notifyTime);
			notifyTime = -1;
		}
	}

	/**
	 * Handle the case of EndingSourceBouncelets do not have any more data to deliver.
	 * In that case, the scheduler is supposed to switch to the stop state.
	 */
	private void handleEndOfStreams() {
		boolean isUnfinished = false;
		// TODO: When playing backwards ending sources should stop at their beginning
		if (curPlayState == PlayState.PLAY) {
			long stopTime = -1;
			// check for bouncelets that are supposed to stop the playback
			for (EndingSourceBouncelet b : endingBouncelets) {
				long when = b.getEndTime();
				if (when < 0) {
					isUnfinished = true;
				} else if (stopTime < 0 || when > stopTime) {
					// bouncelet has been finished -> next time when all bouncelet would have finished
					stopTime = when;
				}
			}
			
			if (!isUnfinished && stopTime >= 0) {
				// all bouncelets have finished -> schedule STOP command at the time when the last one has finished
				if (!isStopping())
					Log.debug("Stopping at {0}. Current time: {1}", stopTime, getTime());
				setPlayState(PlayState.STOP, stopTime, null);
			}
		}
	}

	private void handlePlayStateChanges() {
		if (nextPlayState != curPlayState) {
			// If any bouncelet is not ready, PLAY becomes PAUSE and nextPlayState stays PLAY, so
			// this branch is retried on every cycle until all are ready; the callback runs only
			// once PLAY is reached.
			if (nextPlayState == PlayState.PLAY) {
				boolean isReadyToPlay = true;
				for (PlayStateBouncelet b : playStateBouncelets) {
					if (!b.isReadyToPlay())
						isReadyToPlay = false;
				}
				
				if (isReadyToPlay) {
					// all PlayStateBouncelets are ready to play 
					setCurPlayState(PlayState.PLAY, nextStateTime);
				} else {
					// at least one bouncelet is not ready , so let the others wait 
					// which appears to be a kind of pausing
					setCurPlayState(PlayState.PAUSE, nextStateTime);
				}
				
				// notify PlayStateBouncelets about the new state
				for (PlayStateBouncelet b : playStateBouncelets) {
					b.setPlayState(curPlayState, nextStateTime);
				}

				if (curPlayState == PlayState.PLAY) {
					if (playStateCallback != null) {
						playStateCallback.run();
						playStateCallback = null;
					}

					nextStateTime = -1;
				}
				
			} else if (nextPlayState == PlayState.STOP) {
				// all PlayStateBouncelets are stopped 
				stopped = true;
				// STOP completes only when no unstopped bouncelet is still sinking; until then
				// this branch repeats every cycle and buffers stay untouched.
				for (PlayStateBouncelet b : playStateBouncelets) {
					if (!b.isStopped()) {
						// notify the bouncelet about the state change
						b.setPlayState(nextPlayState, nextStateTime);
						
						if (graph.isSinking((Bouncelet) b)) {
							// bouncelet has not been stopped yet, so check again in next iteration
							stopped = false;
						}
					}
				}
				
				if (stopped) {
					setCurPlayState(PlayState.STOP, nextStateTime);
					for (Bouncelet b : bouncelets) {
						// make sure to clear all bouncelet buffers etc.
						b.resetTime();
					}

					if (playStateCallback != null) {
						playStateCallback.run();
						playStateCallback = null;
					}

					nextStateTime = -1;
				}
				
			} else {
				for (PlayStateBouncelet b : playStateBouncelets) {
					b.setPlayState(nextPlayState, nextStateTime);
				}
				
				setCurPlayState(nextPlayState, nextStateTime);
				
				if (playStateCallback != null) {
					playStateCallback.run();
					playStateCallback = null;
				}

				nextStateTime = -1;
			}
		}
	}
	
	private void setCurPlayState(PlayState state, long when) {
		if (state != curPlayState) {
			// Reset  in case a reset has been performed while playing. 
			// Now everything is prepared for resuming playback
			if (curPlayState == PlayState.STOP && state != PlayState.STOP) {
				reschedule();
			}
			
			curPlayState = state;
			
			notifyState = state;
			notifyTime = when;
			if (curPlayState != PlayState.STOP)
				stopped = false;
		}
	}

	private boolean handleEmptyCase() {
		// With no pending actions, or when all bouncelets are stopped, the scheduler only idles in
		// 20 ms steps and moves the sample time along with the clock.
		if(!processes.isEmpty() && !stopped) {
			return false;
		}

		// check again every 20ms and keep the clock in sync 
		// until something happens that is worth the real time
		final long timeoutNs = clock.getTime() + DEFAULT_CYCLE_SPEED;
		clock.join(timeoutNs, true);

		// TODO: do not absolutely set here shouldn't this time maybe be greater than past?
		time.set(nano2samples(clock.getTime()),1);
		
		return true;
	}
	
	private CycleType createReadyActionsList() {
		CycleType result = CycleType.NON_REALTIME;
		if (ready == null) {
			ready = new ArrayList<CycleAction>(processes.size());
		} else {
			assert ready.isEmpty() : "cycle() is not thread-safe";
		}
		
		// An external clock wins over an internal one, and any realtime target makes the cycle
		// realtime; only when no target qualifies does the cycle run without waiting.
		for (CycleAction action : processes) {
			if (action.getTarget().isClocking()) {
				result = CycleType.EXTERNAL_CLOCK;
			} else if (result == CycleType.NON_REALTIME 
					&& action.getTarget().isRealtime()) {
				result = CycleType.INTERNAL_CLOCK;
			}
		}
		

		CycleAction todo = processes.peek();
		// be sure not to be lazy here
		if (todo.getTime().compareTo(time) < 0) {
			assert false : "An action has been missed and is now in the past";
		}

		time.set(todo.getTime());
		
		while(todo != null && todo.getTime().equals(time)) {
			
			todo = processes.remove();
			ready.add(todo);
			todo = processes.peek();
		}
		
		return result;
	}

	private void waitForReadyActionsTime(CycleType cycleType) {
		if (cycleType == CycleType.NON_REALTIME) {
			if (curPlayState != PlayState.PLAY
					&& nextPlayState != PlayState.PLAY) {
				// No timing so no extra care about sync is necessary
				try {
					// wait a bit before the next cycle
					Thread.sleep(20);
				} catch (InterruptedException ex) {
					throw new InternalError("Sleep interrupted");
				}
				clock.reset(samples2nano(time.floor()));
				
				return;
			}

			// While playing without any realtime target, the clock follows the sample time instead
			// of the other way round, so there is no waiting.
			clock.reset(samples2nano(time.floor()));
			
		} else {
			final boolean useInternalClock = cycleType == CycleType.INTERNAL_CLOCK;
			// Waits until the wall clock reaches the start of this block; false means the deadline
			// has already passed, which is treated as a device overrun and stops playback.
			final boolean onTime = clock.join(samples2nano(time.floor()), useInternalClock);

			if (!onTime) {
				if (!isStopping()) {
					graph.logMessage(GraphErrorType.DeviceOverrun, Severity.Error, graph,
							OVERRUN_MESSAGE);
					setPlayState(PlayState.STOP, 0, null);
				}
			}
		}
	}
	
	private void performReadyActions(CycleType cycleType) {
		// grab postponed modifications and update bouncelet business
		for (int i = 0; i < ready.size(); i++) {
			CycleAction action = ready.get(i);
			assert action.getTime().equals(time) : "Sync error";
			
			Bouncelet b = action.getTarget();
			try {
				// update buffers from here on
				cycleRecursive(b);
			
				// build a new timing action only if a proper rate has been returned
				Fraction cycleRate = b.getInpRate();
				
				if(cycleRate != null) {
					action.setNextTime(cycleRate);
					processes.add(action);
				} else {
					// A target or cycling bouncelet without its own rate first tries a rate
					// inferred from the graph; the default block size is used only in a non
					// realtime cycle, and a sink that still has no rate drops out of the schedule.
					if (b.isTarget() || graph.isCycling(b)) {
						// nobody imposed a cycling rate on this target,
						// so try to infer one from the rated bouncelets in the graph,
						// apply it to this one and schedule it for the next iteration. 
						Fraction inferedRate = inferRate(b);
						if (inferedRate != null) {
							b.setInpRate(inferedRate);
							action.setNextTime(inferedRate);
							processes.add(action);
						} else if (cycleType == CycleType.NON_REALTIME) {
							// no rate could be inferred -> fall back to the default block size
							Fraction dfltRate = new Fraction(AudioConfig.blockSize());
							b.setInpRate(dfltRate);
							action.setNextTime(dfltRate);
							processes.add(action);
							
							graph.logMessage(GraphErrorType.Information, Severity.Info, graph,
									"Switching to non realtime mode");
							// Without realtime constraints the thread gives up priority so it does
							// not starve other threads; switchToStandardPriority restores it on
							// the next run.
							switchToBackgroundPriority();
							
						} else if(b.isSink()) {
							// could not find any rate for this sink so the graph won't ever
							// reach this target
							graph.logMessage(GraphErrorType.Information, Severity.Warning, b,
									"Sink {0} is unreachable and will not run", b);
						}
					} else {
						Log.debug("Removing from scheduler: {0}", b);
					}
				}
				
			} catch (CycleException ex) {
				ex.getCause().printStackTrace();
				setPlayState(PlayState.STOP, getTime(), null);
			} catch (Throwable t) {
				t.printStackTrace();
				graph.logMessage(GraphErrorType.ServerError, Severity.Catastroph, b, 
						"An exception occured while cycling the graph from {0}:\n{1}",
						b,
						t);
				setPlayState(PlayState.STOP, getTime(), null);
			}
		}
		
		// The ready list must be empty at the start of the next cycle, which
		// createReadyActionsList asserts.
		ready.clear();
	}

	private void cycleRecursive(Bouncelet b) {		
		// Each bouncelet is cycled at most once per time step, which also ends recursion when
		// several inputs share a source.
		if (b.getTime() >= time.floor()) {
			return;
		}
		
		// The time is set before fullCycle so that a request reaching this bouncelet again during
		// the same cycle returns at once.
		b.setTime(time.floor());

		// apply the realtime rate if the bouncelet provides one, then trigger the cycle
		Fraction rtRate = b.cycleSpeed();
		if (rtRate != null)
			b.setInpRate(rtRate);

		try {
			b.fullCycle(this);
			b.latencyUpdated();
		} catch (CycleException ex) {
			throw ex;
		} catch (Throwable t) {
			graph.logMessage(GraphErrorType.ServerError, Severity.Catastroph, b, 
					"An exception occured while cycling {0}:\n{1}",
					b,
					t);
			// Wrapping in CycleException lets callers stop playback while the message above is
			// logged only once at the failing bouncelet.
			throw new CycleException(b, t);
		}
	}
	
	/**
	 * Tries to find a rate for bouncelet b by going through the graph up and down, starting
	 * at the rated targets and sinks and applying the timeskews on the way.
	 * 
	 * @param b the bouncelet for which a rate is needed
	 * @return the inferred rate (might be <code>null</code> if no rate could be found)
	 */
	private Fraction inferRate(Bouncelet b) {
		Map<Bouncelet,Fraction> rates = new HashMap<Bouncelet, Fraction>();
		Queue<Bouncelet> todo = new LinkedList<Bouncelet>();
		
		// start with targets and sinks
		// TODO: order targets and sinks so that the rate needed for the target's sink always wins
		Collection<Bouncelet> rated = new LinkedHashSet<Bouncelet>(targets);
		rated.addAll(sinks);
		
		// Only targets and sinks that already know a rate seed the search; the first seed to reach
		// a bouncelet fixes its rate, so the iteration order of targets and then sinks decides
		// conflicts.
		for (Bouncelet target : rated) {
			if (!rates.containsKey(target)) {
				Fraction rate = target.getInpRate();
				if (rate != null) {
					rates.put(target,rate);
					todo.offer(target);
				}
			}
		}
		
		while(!todo.isEmpty()) {
			Bouncelet next = todo.poll();
			final Fraction rate = rates.get(next);
			assert rate != null;
			
			// get down
			Map<InputPort<?>, OutputPort<?>> connections = graph.getOutputConnections(next);
			// The down rate is this bouncelet's rate times its own skew, matching the forward rule
			// in requestData; the up rate divides by the upstream bouncelet's skew. Example: rate
			// 512 with skew 2 gives 1024 downstream, and rate 512 above a source with skew 2 gives
			// 256.
			for (InputPort<?> inputPort : connections.keySet()) {
				Bouncelet down = inputPort.getBouncelet();
				if (!rates.containsKey(down)) {
					// the down rate depends on the timeskew of the first bouncelet
					final Fraction downRate = Fraction.prod(rate, next.timeSkew());
					rates.put(down, downRate);
					todo.offer(down);
				}
			}
			
			// get up
			for (InputPort<?> inputPort : next.getInputPorts()) {
				OutputPort<?> outputPort = inputPort.getSource();
				if (outputPort != null) {
					Bouncelet up = outputPort.getBouncelet();
					if (!rates.containsKey(up)) {
						Fraction upRate = Fraction.quo(rate,up.timeSkew());
						rates.put(up, upRate);
						todo.offer(up);
					}
				}
			}
		}
		
		// Null when b is not connected to any seeded bouncelet through the graph.
		if (rates.containsKey(b)) {
			return rates.get(b);
		}
		
		return null;
	}

	/**
	 * This is a callback for the InputPorts to update themselves during a
	 * specific cycle of the scheduler.
	 * 
	 * @param inputPort the input port that needs new data
	 */
	public void requestData(InputPort<?> inputPort) {
		Bouncelet bouncelet = inputPort.getBouncelet();
		
		OutputPort<?> srcPort = inputPort.getSource();
		if (srcPort == null)
			return;
		
		Bouncelet source = srcPort.getBouncelet();
		
		if (!srcPort.isManual()) {
			cycleRecursive(source);
		}
		
		// A port that is still not ready after its source was cycled means the data flow cannot be
		// satisfied for this time, so playback stops; while already stopping the message is
		// suppressed to avoid repeats.
		if (!srcPort.isReady()) {
			if (!isStopping()) {
				graph.logMessage(GraphErrorType.ServerError, Severity.Error, srcPort, 
						"Port is not ready: {0}. Target: {1}",
						srcPort,
						inputPort);
				setPlayState(PlayState.STOP, 0, null);
				
			}
			return;
		}
		
		inputPort.readFromSource();
		
		// The expected input rate of this bouncelet is the source rate times the source skew, e.g.
		// rate 512 with skew 1/2 gives 256; the shared buffer is overwritten on every call.
		if (source.isInpRateKnown()) {
			// calculate skewed rate
			final Fraction skew = source.timeSkew();
			newRate.set(source.getInpRate());
			newRate.mulFast(skew);
			assert newRate.isStrictlyPositive();
		
			// The first rate seen is adopted; any later source that implies a different rate stops
			// playback rather than silently changing it.
			if (!bouncelet.isInpRateKnown()) {
				// bootstrap rate
				bouncelet.setInpRate(newRate);
				
			} else if (!bouncelet.getInpRate().equals(newRate)) { 
				// complain about clock skew at this point 
				if (!isStopping()) {
					graph.logMessage(GraphErrorType.ClockSkew, Severity.Error, bouncelet, 
							"Clock skew at {0}. Previous rate: {1}, rate inferred by {2}: {3}",
							bouncelet,
							bouncelet.getInpRate(),
							source,
							newRate);
					setPlayState(PlayState.STOP, 0, null);
				}
			}
		}

		// correct latency
		if (bouncelet.isLatencyDirty()) {
			boolean isMinDefined = true;
			final int latency = source.getLatency();
			int min = latency;
			int minSrcLatency = source.getMinInLatency();
			if (minSrcLatency != -1) {
				min += minSrcLatency;
			} else {
				isMinDefined = false;
			}
			
			if (isMinDefined) {
				if (bouncelet.getMinInLatency() == -1 || min < bouncelet.getMinInLatency()) {
					bouncelet.setMinInLatency(min);
				}
			}
			
			boolean isMaxDefined = true;
			int max = latency;
			int maxSrcLatency = source.getMaxInLatency();
			if (maxSrcLatency != -1) {
				max += maxSrcLatency;
			} else {
				isMaxDefined = false;
			}
			
			if (isMaxDefined) {
				if (bouncelet.getMaxInLatency() == -1 || max > bouncelet.getMaxInLatency()) {
					bouncelet.setMaxInLatency(max);
                }
			}
		}

	}

	void planClearTimingCaches() {
		isClearTimingCacheRequired = true;
	}

	void planReschedule() {
		// A reschedule while stopped is not needed, since leaving STOP always reschedules.
		if (curPlayState != PlayState.STOP) {
			isRescheduleRequired = true;
		}
	}
			
	/**
	 * Resets the cached latencies of all bouncelets.
	 */
	private void clearTimingCaches() {
		isClearTimingCacheRequired = false;
		
		for (Bouncelet b : bouncelets) {
			b.resetLatency();
		}
	}
	
	/**
	 * This method resets all bouncelets in order to cause a rebuild of the execution plan.
	 * This is required if the graph's previously reliable behavior changes in the sense of 
	 * latency or speed modifiers.
	 */
	private void reschedule() {
		isRescheduleRequired = false;
		
		// we don't know whether there are differently working bouncelets than the ones that have been modified
		graph.logMessage(GraphErrorType.ClockSkew, Severity.Debug, graph, "Speed change detected. Rebuilding scheduler");
		
		// discard current scheduling later on
		processes = null;
		clock = null;
		
		for (Bouncelet b : bouncelets) {
			// reset all buffers
			b.reset();
			b.resetTime();
			b.resetLatency();
		}
	}

	private enum CycleType {
		EXTERNAL_CLOCK,
		INTERNAL_CLOCK,
		NON_REALTIME
	}

}

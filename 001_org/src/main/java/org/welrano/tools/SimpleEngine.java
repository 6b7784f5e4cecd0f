/*
 * Wraps one Decklight server. init creates it, the add, connect and setInput calls build the
 * graph, commitAndPlay or commitPlayAndWaitForStop start it, and stop and dispose end it. Every
 * call except stop and dispose needs init first. Those two do nothing when no server exists, so
 * they can run after dispose or from an error listener.
 */
package org.welrano.tools;

import java.util.concurrent.CountDownLatch;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.Decklight;
import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.GraphListener;
import org.welrano.decklight.play.PlayState;
import org.welrano.decklight.play.PlayStateChangeListener;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;
import org.welrano.utils.Severity;

/**
 * Thin wrapper around a Decklight server for building and running a bouncelet graph.
 */
public class SimpleEngine {
	
	private Decklight server;

	public void init() {
		server = new Decklight();
	}
	
	public void dispose() {
		if (server == null) {
			return;
		}
		server.dispose();
		server = null;
	}
	
	public void addBouncelets(BounceletBase... bouncelets) {
		for (BounceletBase bouncelet : bouncelets) {
			server.addBouncelet(bouncelet);
		}
	}
	
	public <T> void connect(final OutputPort<? extends T> src, final InputPort<T> dst) {
		server.addConnection(src, dst);
	}

	public <T> void disconnect(final OutputPort<? extends T> src, final InputPort<T> dst) {
		server.removeConnection(src, dst);
	}
	
	public <E> void setInput(final InputPort<E> port, final E value) {
		// Commits right away instead of leaving the value for a later commit or play call.
		server.setInput(port, value);
		server.commit();
	}
	
	public void commit() {
		server.commit();
	}	
	
	public void commitAndPlay() {
		// One time value is read and reused, so the first commit, the PLAY state and the second
		// commit all share one timestamp.
		long time = server.getTime();
		server.commit(time);
		server.setPlayState(PlayState.PLAY, time, null);
		server.commit(time);
	}
	
	public void commitPlayAndWaitForStop() {
		final CountDownLatch barrier = new CountDownLatch(1);
		// The listeners are registered before play starts, so an early STOP is still seen; each
		// call adds another pair of listeners to the server.
		server.addPlayStateChangeListener(new PlayStateChangeListener() {			
			@Override
			public void playStateChanged(PlayState newState, long when) {
				if (newState == PlayState.STOP) {
					barrier.countDown();
				}
			}
		});		
		server.addGraphListener(new GraphListener() {
			@Override
			public void portValueChanged(int bounceletId, int portNum, boolean output, Object value) {
			}
			@Override
			public void logMessage(GraphErrorType errorType, Severity severity, String message, Object source) {
				// Error and Catastroph messages call stop, which sets the STOP state that the
				// latch below waits for.
				if (severity.equals(Severity.Error) ||
					severity.equals(Severity.Catastroph)) {
					SimpleEngine.this.stop();
				}
			}
		});
		
		commitAndPlay();
		try {
			// Blocks the calling thread until the listener sees STOP.
			barrier.await();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
			// The caller stops waiting, so the graph is stopped and the interrupt kept.
			stop();
			Thread.currentThread().interrupt();
		}
	}
	
	public void stop() {
		if (server == null) {
			return;
		}
		long time = server.getTime();
		server.setPlayState(PlayState.STOP, time, null);
		server.commit(time);
	}
	
	
}

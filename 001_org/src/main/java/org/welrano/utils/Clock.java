package org.welrano.utils;

/**
 * Local clock, running independently from the others but regularly
 * synchronizing with them.
 * 
 */
public class Clock {

	/**
	 * Values are nanoseconds: sync every 0.5 s, correct by 0.1 to 1 ms per sync, give up beyond 3
	 * s of drift.
	 */
	private static final long SYNC_INTERVAL = 500000000;
	private static final long MAX_SYNC_AMOUNT = 1000000;
	private static final long MIN_SYNC_AMOUNT = 100000;
	private static final long MAX_OVERRUN = 3000000000L;

	private long startTime = 0;
	private long curTime;
	private long nextSyncTime;

	/**
	 * Construct the clock.
	 */
	public Clock() {
		reset(0);
	}

	/**
	 * Construct the clock.
	 */
	public Clock(long time) {
		reset(time);
	}

	/**
	 * (Re)set the timer offset.
	 * 
	 * @param time
	 *            the clock value at time-of-call in nanoseconds
	 */
	public void reset(long time) {
		curTime = time;
		nextSyncTime = time + SYNC_INTERVAL;
		// startTime is chosen so that nanoTime() - startTime equals time right now.
		startTime = System.nanoTime() - curTime;
	}

	/**
	 * Block till said time in nanoseconds is reached for the clock.
	 * 
	 * @param time
	 *            specified time in nanoseconds
	 * @param doWait
	 *            whether to wait for the given time
	 * @return true if successful, else false (don't hold on, event is due)
	 */
	public boolean join(long time, boolean doWait) {
		// update for caller
		if (time > curTime) {
			curTime = time;
		}
		// wait for given time?
		if (!doWait) {
			// Without waiting, the clock is nudged toward the caller's time at most once per
			// SYNC_INTERVAL.
			if (time >= nextSyncTime) {
				nextSyncTime += SYNC_INTERVAL;
				return sync(time);
			} else {
				return true;
			}
		} else {
			// wait and keep regular schedule
			long when = curTime + startTime;
			// If the target lies more than 3 s in the past, returns false at once without waiting.
			if ((System.nanoTime() - when) > MAX_OVERRUN) {
				return false;
			}
			while (System.nanoTime() < when) {
				long delay = when - System.nanoTime();
				// Sleeps whole milliseconds while more than 1.1 ms remain, then yields, so the
				// last millisecond is spun for precision.
				if (delay > 1100000) {
					try {
						Thread.sleep(delay / 1000000);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				} else {
					Thread.yield();
				}
			}
			return true;
		}
	}

	private boolean sync(long givenTime) {
		boolean result = true;
		long thisTime = System.nanoTime() - startTime;
		long skew = (thisTime - givenTime);
		if (Math.abs(skew) > MAX_OVERRUN) {
			System.out.println("Clock: " + thisTime + ", sched: " + givenTime);
			result = false;
		}
		// Correction is stepped, not proportional: skew over 1 ms moves 1 ms, skew between 0.1 and
		// 1 ms moves 0.1 ms, under 0.1 ms nothing; e.g. 0.4 ms moves 0.1 ms.
		if (skew > MAX_SYNC_AMOUNT) {
			skew = MAX_SYNC_AMOUNT;
		} else if (skew < -MAX_SYNC_AMOUNT) {
			skew = -MAX_SYNC_AMOUNT;
		} else if (skew > MIN_SYNC_AMOUNT) {
			skew = MIN_SYNC_AMOUNT;
		} else if (skew < -MIN_SYNC_AMOUNT) {
			skew = -MIN_SYNC_AMOUNT;
		} else {
			skew = 0;
		}
		startTime += skew;
		return result;
	}

	/**
	 * Return the last specified time in nanoseconds
	 * 
	 * @return last specified time in nanoseconds
	 */
	public long getTime() {
		return curTime;
	}

}

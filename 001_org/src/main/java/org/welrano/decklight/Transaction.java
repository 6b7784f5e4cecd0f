package org.welrano.decklight;

import java.util.ArrayList;
import java.util.List;

/**
 * A Transaction is a thread save object that holds information about
 * when commands should take effect.
 */
public class Transaction implements Comparable<Transaction> {
    /**
     * Shared counter for ids; it is only read and incremented while holding the Transaction class
     * lock.
     */
    private static int autoId = 0;
    private final int id;
    private double when = 0;
    private boolean isCommited = false;
    private final List<Runnable> actions = new ArrayList<Runnable>();

    /**
     * Creates a new Transaction.
     */
    public Transaction() {
        synchronized (Transaction.class) {
            // The class lock makes ids unique across threads, since autoId++ is not atomic on its
            // own.
            id = autoId++;
        }
    }

    /**
     * Sets the time in seconds(?) when this transaction is to be commited.
     * @param when The time when the transaction should be commited.
     */
    public void setTime(double when) {
        this.when = when;
    }

    /**
     * Gets the time in seconds(?) when this transaction is to be commited.
     * @return The time when the transaction should be commited.
     */
    public double getTime() {
        return when;
    }

    /**
     * Gets a unique Id that identifies this transaction.
     * @return The id of this transaction.
     */
    public int getId() {
        return id;
    }

    /**
     * Adds a Runnable to this transaction. The Runnable will be run when
     * this transaction is commited.
     * @param action Runnable to add to this Transaction.
     */
    public synchronized void addAction(final Runnable action) {
        actions.add(action);
    }

    /**
     * Runs every action in insertion order while holding this object's lock, so addAction waits
     * until commit ends. A second call throws, and if an action throws, the transaction stays
     * uncommitted.
     */
    synchronized void commit() {
        if (isCommited)
            throw new IllegalStateException("Transaction is already commited");
        for (Runnable action : actions)
            action.run();
        isCommited = true;
    }

    /**
     * Makes a rough estimate check if the transaction was commited.
     * Safe to call from different threads.
     * @return true if this Transaction has been commited,
     *         false if it has not.
     */
    public synchronized boolean isCommited() {
        return isCommited;
    }

    public int compareTo(Transaction o) {
        // Orders by time only, compared as floats, so close times can compare equal and two
        // transactions at the same time are not told apart by id.
        return Float.compare((float) when, (float) o.when);
    }
}

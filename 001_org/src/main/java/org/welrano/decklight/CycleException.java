/*
 * Unchecked exception that wraps a failure cause together with the bouncelet involved, which
 * callers read back through getTarget.
 */
package org.welrano.decklight;

public class CycleException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final Bouncelet target;

	public CycleException(Bouncelet target, Throwable cause) {
		super(cause);
		this.target = target;
	}

	public Bouncelet getTarget() {
		return target;
	}

}

package org.welrano.utils;

/**
 * Log severity enumeration.
 * 
 */
public enum Severity {

	/**
	 * Declaration order is the severity order used for filtering; reordering changes which
	 * messages are logged.
	 */
	Debug, Info, Warning, Error, Catastroph

}

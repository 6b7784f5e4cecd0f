/*
 * Output port description; it adds nothing beyond PortInfo.
 */
package org.welrano.decklight.bridge;

public interface OutputPortInfo extends PortInfo {

}

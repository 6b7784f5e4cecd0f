/*
 * Makes clone public and adds copying this object's state into another.
 */
package org.welrano.decklight.ports;

public interface PublicCloneable<E> extends Cloneable {

    E clone();

    void copyTo(E target);
}

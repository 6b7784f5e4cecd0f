/*
 * Kinds a DataType can have; ENUM, ARRAY and STRUCT enable extra DataType details.
 */
package org.welrano.decklight.bridge;

public enum BaseType {
    INTEGER, FLOAT, DOUBLE, BOOLEAN, STRING, ENUM, URL, ARRAY, STRUCT;
}

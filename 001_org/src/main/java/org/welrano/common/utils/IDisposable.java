package org.welrano.common.utils;

/**
 * Something that holds resources to release.
 */
public interface IDisposable {
    /**
     * Releases what the object holds; what a repeated call does is left to each implementation.
     */
    void dispose();
}

package org.welrano.common.utils;

/**
 * The platforms the code tells apart. The lower-case constant name is the package of the
 * platform's integrator, org.welrano.common.os.&lt;name&gt;.
 */
public enum PlatformType {
    /**
     * Renaming a constant changes the integrator package derived from its lower-case name.
     */
    WINDOWS, MACOSX, OTHER
}

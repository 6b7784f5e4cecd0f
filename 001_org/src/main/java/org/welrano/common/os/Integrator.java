/*
 * Platform hook that wires in the application's callbacks and marks a frame as modified.
 */
package org.welrano.common.os;

import javax.swing.JFrame;

public interface Integrator
{
    public void integrate(ApplicationDetails appDetails);

    public void setModifiedStatus(JFrame frame, boolean modified);
}

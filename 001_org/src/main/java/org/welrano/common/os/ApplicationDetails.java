/*
 * Callbacks an application gives to platform integration: reopen and open-file handlers that
 * return a boolean, and an Action plus a JMenuItem each for about, preferences and quit.
 */
package org.welrano.common.os;

import java.io.File;

import javax.swing.Action;
import javax.swing.JMenuItem;

public interface ApplicationDetails
{
    public boolean handleReopen();

    public boolean handleOpenFile(File file);

    public Action getAboutAction();

    public JMenuItem getAboutMenuItem();

    public Action getPreferenceAction();

    public JMenuItem getPreferenceMenuItem();

    public Action getQuitAction();

    public JMenuItem getQuitMenuItem();
}

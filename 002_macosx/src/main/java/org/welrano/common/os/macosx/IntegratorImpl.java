/*
 * Moves an application's About, Quit and Preferences commands from its Swing menus to the macOS
 * application menu and routes macOS application events back to the actions and callbacks in the
 * supplied ApplicationDetails. integrate must run before any event arrives, since it stores the
 * details that the handlers read, strips the matching Swing items, enables the system About and
 * Preferences entries and registers this object as listener. setModifiedStatus separately marks a
 * window's document as edited.
 */
package org.welrano.common.os.macosx;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationEvent;
import com.apple.eawt.ApplicationListener;

import java.awt.Component;
import java.awt.Container;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import org.welrano.common.os.ApplicationDetails;
import org.welrano.common.os.Integrator;

public class IntegratorImpl implements Integrator, ApplicationListener {

    private ApplicationDetails appDetails;

    public void integrate(ApplicationDetails appDetails) {

        this.appDetails = appDetails;
        removeMenuItem(appDetails.getAboutMenuItem());
        removeMenuItem(appDetails.getQuitMenuItem());
        removeMenuItem(appDetails.getPreferenceMenuItem());
        Application osx = Application.getApplication();

        // removeapp listener and readd, so we dont get duplicates, etc.
        osx.removeApplicationListener( this );
        osx.addAboutMenuItem();
        osx.addPreferencesMenuItem();
        osx.addApplicationListener(this);
    }

    /**
     * Null items are ignored; otherwise the item is removed by position along with a separator
     * directly before it, so a menu of Save, separator, Quit becomes just Save.
     */
    private void removeMenuItem(JMenuItem menuItem) {
        if (menuItem == null) return;
        Container parent = menuItem.getParent();
        int index = 0;
        Component[] children = parent.getComponents();
        for (int i = 0; i < children.length; i++) {
            if (children[i] == menuItem)
            index = i;
        }
        parent.remove(index);
        // children was captured before the removal, so index - 1 still names the component that
        // preceded the item.
        if (index > 0 && children[index - 1] instanceof JSeparator)
            parent.remove(index - 1);
    }

    public void setModifiedStatus(final JFrame window, final boolean modified) {
        // The client property is set on the Swing event thread.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                window.getRootPane().putClientProperty(
                    "Window.documentModified", modified);
            }
        });
    }

    public void handleAbout(ApplicationEvent event) {
        if (appDetails.getAboutAction() != null) {
            // The action gets a null ActionEvent; without an action the event stays unhandled.
            appDetails.getAboutAction().actionPerformed(null);
            event.setHandled(true);
        }
    }

    public void handleOpenApplication(ApplicationEvent event) {
    }

    public void handleOpenFile(ApplicationEvent event) {
        File file = new File(event.getFilename());
        // The event counts as handled only when the details report success for this file.
        if (appDetails.handleOpenFile(file)) {
            event.setHandled(true);
        }
    }

    public void handlePreferences(ApplicationEvent event) {
        if (appDetails.getPreferenceAction() != null) {
            appDetails.getPreferenceAction().actionPerformed(null);
            event.setHandled(true);
        }
    }

    public void handlePrintFile(ApplicationEvent event) {
    }

    public void handleQuit(ApplicationEvent event) {
        if (appDetails.getQuitAction() != null) {
            appDetails.getQuitAction().actionPerformed(null);
            // Unlike the other handlers, the quit event is marked not handled even after the quit
            // action runs.
            event.setHandled(false);
        }
    }

    public void handleReOpenApplication(ApplicationEvent event) {
        if (appDetails.handleReopen()) {
            event.setHandled(true);
        }
    }
}

/*
 * Checks that the integrator chosen for Mac OS X moves the About, Preferences and Quit items out
 * of the Swing menus and wires the application events to the given actions. os.name is changed
 * only while Integration.getIntegrator runs. Menu contents are checked after integrate, then each
 * application event is dispatched and calls records the actions and file opens in the order they
 * ran.
 */
package org.welrano.common.os.macosx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.Test;
import org.welrano.common.os.ApplicationDetails;
import org.welrano.common.os.Integration;
import org.welrano.common.os.Integrator;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationEvent;

public class IntegratorImplTest {

    /**
     * Names of the actions run and files opened, in order; the last assertion compares the whole
     * list.
     */
    private final List<String> calls = new ArrayList<String>();

    /**
     * Builds an action that only appends its name to calls.
     */
    private Action action(final String name) {
        return new AbstractAction(name) {
            @Override
            public void actionPerformed(ActionEvent e) {
                calls.add(name);
            }
        };
    }

    @Test
    public void macIntegratorMovesMenuItemsToTheApplicationMenu() {
        String osName = System.getProperty("os.name");
        // Integration picks IntegratorImpl from this value, as the assertion below shows; the
        // finally puts the real value back even if getIntegrator throws.
        System.setProperty("os.name", "Mac OS X");
        Integrator integrator;
        try {
            integrator = Integration.getIntegrator();
        } finally {
            System.setProperty("os.name", osName);
        }
        assertTrue(integrator instanceof IntegratorImpl);

        JMenu fileMenu = new JMenu("File");
        final JMenuItem open = fileMenu.add(new JMenuItem("Open"));
        fileMenu.addSeparator();
        final JMenuItem preferences = fileMenu.add(new JMenuItem("Preferences"));
        fileMenu.addSeparator();
        final JMenuItem quit = fileMenu.add(new JMenuItem("Quit"));
        JMenu helpMenu = new JMenu("Help");
        final JMenuItem about = helpMenu.add(new JMenuItem("About"));
        final Action aboutAction = action("about");
        final Action preferenceAction = action("preferences");
        final Action quitAction = action("quit");

        integrator.integrate(new ApplicationDetails() {
            // Returning false here is what makes the REOPEN_APPLICATION dispatch return false
            // below.
            public boolean handleReopen() {
                return false;
            }

            // Records the file's name and returns true, which the OPEN_FILE dispatch passes on.
            public boolean handleOpenFile(File file) {
                calls.add("open " + file.getName());
                return true;
            }

            public Action getAboutAction() {
                return aboutAction;
            }

            public JMenuItem getAboutMenuItem() {
                return about;
            }

            public Action getPreferenceAction() {
                return preferenceAction;
            }

            public JMenuItem getPreferenceMenuItem() {
                return preferences;
            }

            public Action getQuitAction() {
                return quitAction;
            }

            public JMenuItem getQuitMenuItem() {
                return quit;
            }
        });

        // The items and the separators above them are gone from the Swing menus.
        assertArrayEquals(new Object[] { open }, fileMenu.getMenuComponents());
        // About was the help menu's only item.
        assertEquals(0, helpMenu.getMenuComponentCount());

        Application application = Application.getApplication();
        assertTrue(application.isAboutMenuItemPresent());
        assertTrue(application.isPreferencesMenuItemPresent());
        assertTrue(application.dispatch(Application.EventType.ABOUT, new ApplicationEvent(application)));
        assertTrue(application.dispatch(Application.EventType.PREFERENCES, new ApplicationEvent(application)));
        // Quit is left unhandled, so the quit action, not the system, ends the application.
        assertFalse(application.dispatch(Application.EventType.QUIT, new ApplicationEvent(application)));
        assertTrue(application.dispatch(Application.EventType.OPEN_FILE,
                new ApplicationEvent(application, "/tmp/song.wav")));
        // Reopen adds nothing to calls, since handleReopen only returns false.
        assertFalse(application.dispatch(Application.EventType.REOPEN_APPLICATION, new ApplicationEvent(application)));
        // quit is listed although its dispatch returned false, so its action still ran.
        assertEquals(Arrays.asList("about", "preferences", "quit", "open song.wav"), calls);
    }
}

/*
 * Stand-in for Apple's com.apple.eawt.Application (Mac OS X Java extensions), which is not
 * available off macOS; only what 002_macosx's IntegratorImpl uses. In place of the system, the
 * host side can send an event to the listeners with dispatch().
 */
package com.apple.eawt;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The running application, as the application menu and the Finder see it.
 */
public class Application {

    /**
     * The events the system sends, one per ApplicationListener handler.
     */
    public enum EventType {
        ABOUT, OPEN_APPLICATION, OPEN_FILE, PREFERENCES, PRINT_FILE, QUIT, REOPEN_APPLICATION
    }

    private static Application application;

    private final List<ApplicationListener> listeners = new CopyOnWriteArrayList<ApplicationListener>();
    /**
     * Starts false here, unlike Apple's class, where About is in the application menu until it is
     * removed.
     */
    private boolean aboutMenuItemPresent;
    private boolean preferencesMenuItemPresent;

    public static synchronized Application getApplication() {
        if (application == null) {
            application = new Application();
        }
        return application;
    }

    public void addApplicationListener(ApplicationListener listener) {
        listeners.add(listener);
    }

    public void removeApplicationListener(ApplicationListener listener) {
        listeners.remove(listener);
    }

    /**
     * Shows About in the application menu.
     */
    public void addAboutMenuItem() {
        aboutMenuItemPresent = true;
    }

    public boolean isAboutMenuItemPresent() {
        return aboutMenuItemPresent;
    }

    /**
     * Shows and enables Preferences in the application menu.
     */
    public void addPreferencesMenuItem() {
        preferencesMenuItemPresent = true;
    }

    public boolean isPreferencesMenuItemPresent() {
        return preferencesMenuItemPresent;
    }

    /**
     * Host side: hands the event to every listener, as the system does when the user picks the
     * menu item or the Finder sends a file.
     * 
     * @return whether the event was marked handled.
     */
    public boolean dispatch(EventType type, ApplicationEvent event) {
        for (ApplicationListener listener : listeners) {
            switch (type) {
            case ABOUT:
                listener.handleAbout(event);
                break;
            case OPEN_APPLICATION:
                listener.handleOpenApplication(event);
                break;
            case OPEN_FILE:
                listener.handleOpenFile(event);
                break;
            case PREFERENCES:
                listener.handlePreferences(event);
                break;
            case PRINT_FILE:
                listener.handlePrintFile(event);
                break;
            case QUIT:
                listener.handleQuit(event);
                break;
            case REOPEN_APPLICATION:
                listener.handleReOpenApplication(event);
                break;
            }
        }
        return event.isHandled();
    }
}

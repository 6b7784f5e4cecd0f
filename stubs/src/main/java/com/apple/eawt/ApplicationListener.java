/*
 * Stand-in for Apple's com.apple.eawt.ApplicationListener (Mac OS X Java extensions), which is not
 * available off macOS; only what 002_macosx's IntegratorImpl uses.
 */
package com.apple.eawt;

import java.util.EventListener;

/**
 * Receives the events of the application menu and of the Finder.
 */
public interface ApplicationListener extends EventListener {

    void handleAbout(ApplicationEvent event);

    void handleOpenApplication(ApplicationEvent event);

    void handleOpenFile(ApplicationEvent event);

    void handlePreferences(ApplicationEvent event);

    void handlePrintFile(ApplicationEvent event);

    void handleQuit(ApplicationEvent event);

    void handleReOpenApplication(ApplicationEvent event);
}

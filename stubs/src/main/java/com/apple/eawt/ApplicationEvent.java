/*
 * Stand-in for Apple's com.apple.eawt.ApplicationEvent (Mac OS X Java extensions), which is not
 * available off macOS; only what 002_macosx's IntegratorImpl uses, plus what the host side needs
 * to create one and read the answer.
 */
package com.apple.eawt;

import java.util.EventObject;

/**
 * An application menu or Finder event; a listener marks it handled.
 */
public class ApplicationEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String filename;
    private boolean handled;

    public ApplicationEvent(Object source) {
        this(source, null);
    }

    /**
     * @param filename the file to open or print, for those events.
     */
    public ApplicationEvent(Object source, String filename) {
        super(source);
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }

    public boolean isHandled() {
        return handled;
    }

    /**
     * Marking a QUIT event handled ends nothing here; for Apple's class it lets the system quit.
     */
    public void setHandled(boolean handled) {
        this.handled = handled;
    }
}

/*
 * Stand-in for a web browser hosting lanrorix.TestJavaApplet: there is no applet viewer in current
 * JDKs. It hands the applet its parameters, shows it in a Frame, and prints what the applet asks
 * the browser to do (show a document, show a status text).
 */
package applethost;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lanrorix.TestJavaApplet;

/**
 * Usage: AppletHost [javaVersion=VERSION] [showURL=URL] [showTarget=TARGET]
 */
public class AppletHost implements AppletStub, AppletContext {

    private final Map<String, String> parameters = new HashMap<String, String>();
    private final Applet applet;

    public AppletHost(Applet applet, String... args) {
        this.applet = applet;
        for (String arg : args) {
            int eq = arg.indexOf('=');
            parameters.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        applet.setStub(this);
    }

    public static void main(String[] args) {
        final AppletHost host = new AppletHost(new TestJavaApplet(), args);
        Frame frame = new Frame(host.applet.getAppletInfo());
        frame.add(host.applet);
        frame.setSize(600, 200);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                host.applet.stop();
                host.applet.destroy();
                System.exit(0);
            }
        });
        host.applet.init();
        frame.setVisible(true);
        host.applet.start();
        frame.validate();
    }

    // AppletStub

    public boolean isActive() {
        // Always true, whereas a browser marks an applet active only between start and stop.
        return true;
    }

    public URL getDocumentBase() {
        return getCodeBase();
    }

    public URL getCodeBase() {
        try {
            return new java.io.File(".").toURI().toURL();
        } catch (MalformedURLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public String getParameter(String name) {
        // Names match case-sensitively here, unlike Applet.getParameter, whose name argument is
        // case-insensitive.
        return parameters.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
    }

    // AppletContext

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target) {
        // Only prints the request, where a browser would load the document into the named frame or
        // window.
        System.out.println("showDocument " + url + " " + target);
    }

    public void showStatus(String status) {
        System.out.println("status " + status);
    }

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    /**
     * Gives null, where a browser loads the image.
     */
    public Image getImage(URL url) {
        return null;
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.<String>emptyList().iterator();
    }
}

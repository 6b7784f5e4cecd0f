/*
 * Applet that compares java.version with its javaVersion parameter and, if the JVM is older, shows
 * a three-line message in its own area instead of going on. If the JVM is new enough, or the
 * parameter is missing or blank, it asks the browser context to open the showURL parameter, in
 * showTarget when that is given. The version parsing and comparison match the command-line
 * checker: components are compared left to right and the first unequal one decides.
 */
package lanrorix;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Label;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

public class TestJavaApplet extends Applet
{
    public TestJavaApplet()
    {}

    @Override
    public void start()
    {
        super.start();

        String paramVersion = super.getParameter("javaVersion");
        // A blank or absent javaVersion skips the check entirely and goes straight to the
        // redirect.
        if(paramVersion != null && !paramVersion.trim().equals(""))
        {
            // Parse version parameters
            int[] reqVersion = getVersion(paramVersion, 0);
            // Padding to reqVersion.length keeps the index in range. For example, required 1.5
            // against current 1.4.2 yields [1,5] and [1,4,2], and the check fails at index 1.
            int[] curVersion = getVersion(System.getProperty("java.version"), reqVersion.length);

            // Compare required and current version
            for(int i =0; i <reqVersion.length && curVersion[i] <= reqVersion[i]; i++)
            {
                if(curVersion[i] < reqVersion[i])
                {
                    // Version required is newer than current version
                    displayErrorMessage(paramVersion, System.getProperty("java.version"));
                    // A failed check returns before the redirect, so the error labels stay
                    // visible.
                    return;
                }
            }
        }

        String urlStr = super.getParameter("showURL");
        // Without showURL the applet does nothing more once the check passes.
        if(urlStr == null) return;
        try
        {
            URL url = new URL(urlStr);
            String target = super.getParameter("showTarget");
            // A null showTarget uses the single-argument showDocument, which opens the URL in the
            // applet's own window.
            if(target != null)
                this.getAppletContext().showDocument(url, target);
            else
                this.getAppletContext().showDocument(url);
        }
        catch (MalformedURLException ex)
        {
            ex.printStackTrace();
            // A malformed URL is reported on stderr and in the browser status line; the applet
            // area is left unchanged.
            this.showStatus(new StringBuilder("Cannot redirect to \"").append(urlStr).append("\": ").append(ex.toString()).toString());
        }
    }

    @Override
    public String getAppletInfo()
    {
        return "Java Version Tester";
    }

    private int[] getVersion(String versionStr, int minPos)
    {
        StringTokenizer tk = new StringTokenizer(versionStr, ".");
        int count = tk.countTokens();
        String[] parts = new String[count];

        for(int i = 0; i < count; i++)
            parts[i] = tk.nextToken();

        // Unparseable tokens leave 0 in their slot. An empty string gives an array of minPos
        // zeros.
        int[] result = new int[Math.max(parts.length, minPos)];

        for(int i = 0; i < parts.length; i++)
        {
            try { result[i] = Integer.parseInt(parts[i]); }
            catch(NumberFormatException ignored) { }
        }

        return result;
    }

    private void displayErrorMessage(String minVersion, String curVersion)
    {
        // Display Error message
        super.setLayout(new BorderLayout());
        Container panel = new Container();
        super.add(panel, BorderLayout.NORTH);
        panel.setLayout(new GridLayout(3,1));

        Label lbl1 = new Label(new StringBuilder("This applet requires Java version ").append(minVersion).append(" or greater.").toString());
        panel.add(lbl1);
        Label lbl2 = new Label(new StringBuilder("Currently only Java version ").append(curVersion).append(" is installed.").toString());
        panel.add(lbl2);
        Label lbl3 = new Label("Please go to http://www.java.com to download and install the latest Java version.");
        panel.add(lbl3);
    }
}

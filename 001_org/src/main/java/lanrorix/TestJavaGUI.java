/*
 * Launcher-side version check: compares java.version with the dotted version given as the first
 * argument and, if the JVM is older, opens a small centered AWT window explaining the requirement.
 * Closing that window ends the process with status 1. When the check passes, main simply returns
 * and no window is created.
 */
package lanrorix;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;

public class TestJavaGUI
{
    public static void main(String[] args)
    {
        if(args.length <= 0) return;

        // Parse version parameters
        int[] reqVersion = getVersion(args[0], 0);
        // Padding to the required length keeps curVersion[i] in range; missing components count as
        // 0.
        int[] curVersion = getVersion(System.getProperty("java.version"), reqVersion.length);

        // Compare required and current version
        for(int i =0; i <reqVersion.length && curVersion[i] <= reqVersion[i]; i++)
        {
            if(curVersion[i] < reqVersion[i])
            {
                // Version required is newer than current version
                // Display Error message
                displayErrorMessage(args[0], System.getProperty("java.version"));
                // Returning leaves the AWT event thread running, so the process stays alive until
                // the window is closed.
                return;
            }
        }
    }

    private static int[] getVersion(String versionStr, int minPos)
    {
        StringTokenizer tk = new StringTokenizer(versionStr, ".");
        int count = tk.countTokens();
        String[] parts = new String[count];

        for(int i = 0; i < count; i++)
            parts[i] = tk.nextToken();

        int[] result = new int[Math.max(parts.length, minPos)];

        for(int i = 0; i < parts.length; i++)
        {
            try
            {
                // A component that doesn't parse stays 0, so 1.6.0_20 reads as 1,6,0.
                result[i] = Integer.parseInt(parts[i]);
            }
            catch(NumberFormatException ignored) { }
        }

        return result;
    }

    private static void displayErrorMessage(String minVersion, String curVersion)
    {
        // Display Error message
        Frame frame = new Frame("Error");
        frame.setLayout(new GridLayout(3,1));

        Label lbl1 = new Label(new StringBuilder("This application requires Java version ").append(minVersion).append(" or greater.").toString());
        frame.add(lbl1);
        Label lbl2 = new Label(new StringBuilder("Currently only Java version ").append(curVersion).append(" is installed.").toString());
        frame.add(lbl2);
        Label lbl3 = new Label("Please go to http://www.java.com to download and install the latest Java version.");
        frame.add(lbl3);
        // Closing the window is the only exit path on failure and always uses status 1.
        frame.addWindowListener(new WindowAdapter() { @Override public void windowClosing(WindowEvent e) { System.exit(1); } });
        // pack sizes the frame before getSize is read, so the centering below uses the real size.
        frame.pack();

        Dimension sDim = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension fDim = frame.getSize();
        // For example, a 1920x1080 screen and a 500x90 frame give position (710, 495).
        frame.setLocation((sDim.width - fDim.width) / 2, (sDim.height - fDim.height) / 2);
        frame.setVisible(true);
    }

}

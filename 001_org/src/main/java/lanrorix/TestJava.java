/*
 * Command-line check that the running JVM's java.version is at least the dotted version passed as
 * the first argument. If the JVM is older, it prints Failed to stderr and exits with status 1;
 * otherwise it returns normally, and with no argument it checks nothing.
 */
package lanrorix;

import java.util.StringTokenizer;

public class TestJava
{
    public static void main(String[] args)
    {
        if(args.length <= 0) return;

        // Parse version parameters
        int[] reqVersion = getVersion(args[0], 0);
        // curVersion is padded with zeros to reqVersion's length so curVersion[i] stays in range.
        // For example, required 1.6.1 against current 1.6 compares 1,6,1 with 1,6,0 and fails.
        int[] curVersion = getVersion(System.getProperty("java.version"), reqVersion.length);

        // Compare required and current version
        for(int i =0; i <reqVersion.length && curVersion[i] <= reqVersion[i]; i++)
        {
            if(curVersion[i] < reqVersion[i])
            {
                // Version required is newer than current version
                System.err.println("Failed");
                System.exit(1);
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

        // Tokens that don't parse as an int, such as 0_20, stay 0.
        int[] result = new int[Math.max(parts.length, minPos)];

        for(int i = 0; i < parts.length; i++)
        {
            try
            {
                result[i] = Integer.parseInt(parts[i]);
            }
            catch(NumberFormatException ignored) { }
        }

        return result;
    }
}

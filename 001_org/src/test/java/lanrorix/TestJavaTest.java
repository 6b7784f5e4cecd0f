/*
 * Tests TestJava by running it in a fresh JVM from the current java.home and class path, then
 * checking the exit code. It expects 1 for a required version of 99.1 and 0 for 1.6.
 */
package lanrorix;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class TestJavaTest
{
    private static int run(String version) throws Exception
    {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), TestJava.class.getName(), version)
            .inheritIO().start();
        return process.waitFor();
    }

    @Test
    public void exitsWithOneOnlyWhenTheRunningJavaIsOlder() throws Exception
    {
        assertEquals(1, run("99.1"));
        assertEquals(0, run("1.6"));
    }
}

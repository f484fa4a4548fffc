/*
 * Runs two tools without a server: Oscp -v must print exactly the version number, and Makedb with
 * an unknown option must exit with status 1, which is observed from a child JVM so the test JVM
 * keeps running.
 */
package com.bralevo.odbms.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.bralevo.core.version.Version;

/** The tools' command lines, without a server. */
public class ToolCommandLineTest {

    @Test
    public void oscpPrintsTheVersion() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            Oscp.main(new String[] {"-v"});
        } finally {
            System.setOut(out);
        }
        // trim drops the line ending printed after the number.
        assertEquals(Version.get().getNumber(), buffer.toString().trim());
    }

    /** The tools exit the JVM on a bad option, so this one runs in a child JVM. */
    @Test
    public void unknownOptionIsRefusedWithExitStatusOne() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The child uses the same java binary and class path, and stderr is merged into stdout so
        // the error text is read from one stream.
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                Makedb.class.getName(), "-x", "mydb").redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The output is read to the end before waitFor, so the child cannot block on a full pipe.
        for (int b; (b = in.read()) != -1;) {
            buffer.write(b);
        }
        assertEquals(1, p.waitFor());
        assertTrue(buffer.toString(), buffer.toString().contains("Invalid Parameter -x"));
    }
}

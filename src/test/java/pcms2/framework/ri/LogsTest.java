/*
 * Checks ClientLog, which writes to client.log in the working directory, and Log4jLog, which is
 * backed by log4j. A per-run nonce tags each written line, so lines from earlier runs cannot
 * satisfy the matches. The Log4jLog tests cover the default enabled levels, appending a copy of
 * the output to a file, and levels set by configure that child loggers inherit.
 */
package pcms2.framework.ri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import junit.framework.TestCase;
import pcms2.TestFiles;
import pcms2.client.shell.ClientLog;
import pcms2.framework.log.Log;

/**
 * The client's log and the log4j-backed log.
 */
public class LogsTest extends TestCase {
    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    public void testClientLogTagsLinesAndDropsDebug() throws Exception {
        // The nonce keeps this run's lines apart from earlier runs' lines in client.log.
        String nonce = Long.toString(System.nanoTime());
        Log log = new ClientLog("test.unit");
        log.info("info " + nonce);
        log.debug("debug " + nonce);
        log.identify("child").warning("warning " + nonce);
        String written = read("client.log");
        // The logger name is padded to 21 characters: "unit" plus 17 spaces, and "child" plus 16
        // spaces. Debug lines are not written.
        assertTrue(written.matches("(?s).*INF [-0-9,:.]+ unit {17}info " + nonce + "\n.*"));
        assertTrue(written.matches("(?s).*WRN [-0-9,:.]+ child {16}warning " + nonce + "\n.*"));
        assertEquals(-1, written.indexOf("debug " + nonce));
    }

    public void testLog4jLevelsAndCopyToFile() throws Exception {
        Log4jLog log = new Log4jLog("logs-test");
        // By default INFO and GLOBAL are enabled and CONFIG is not.
        assertTrue(log.isEnabled(Log.INFO));
        assertTrue(log.isEnabled(Log.GLOBAL));
        assertFalse(log.isEnabled(Log.CONFIG));

        File file = File.createTempFile("copy", ".log");
        file.deleteOnExit();
        Files.write(file.toPath(), "earlier\n".getBytes(StandardCharsets.UTF_8));
        // The copy appends, so "earlier" stays. The hidden config line does not appear in it.
        log.copyToFile(file.getPath(), "%p %m%n");
        log.warning("warned");
        log.global("global");
        log.config("hidden");
        // The level names come from Log4jLog's bundle.
        assertEquals("earlier\nWARNING warned\nGLOBAL global\n", read(file.getPath()));
    }

    public void testConfigureAndChildLevels() throws Exception {
        // configured is set to ERROR and configured.child.grand to DEBUG. The child in between has
        // no level of its own.
        Log4jLog.configure(TestFiles.write("log4j.logger.configured=ERROR\nlog4j.logger.configured.child.grand=DEBUG\n"), null);
        Log4jLog log = new Log4jLog("configured");
        assertTrue(log.isEnabled(Log.ERROR));
        assertFalse(log.isEnabled(Log.WARNING));
        // The child's logger has no level of its own and starts at its parent's.
        assertFalse(log.identify("child").isEnabled(Log.WARNING));
        assertTrue(log.identify("child").isEnabled(Log.FATAL));
        assertTrue(log.identify("child").identify("grand").isEnabled(Log.DEBUG));
    }
}

/*
 * Starts a ClientShell whose last component is Probe, which the shell creates by reflection from
 * its nested class name. Probe records the order of its lifecycle calls and, in activate,
 * publishes itself through the static field started. The tests then check the service fields Probe
 * looked up, releasing them again, and starting and stopping a thread. The shell constructor has
 * run configure and activate by the time it returns, so started can be read straight after it. A
 * second test runs a bad GUI attribute in a child process and expects the failure to be logged.
 */
package pcms2.framework;

import java.io.IOException;

import junit.framework.TestCase;
import pcms2.SwingDriver;
import pcms2.TestFiles;
import pcms2.client.shell.ClientShell;
import pcms2.client.shell.DOMToConfiguration;
import pcms2.framework.config.ConfigurationException;
import pcms2.services.XMLConfigurationService;
import pcms2.services.client.ClientStatisticsService;

/**
 * Components under ClientShell: start order, the service registry, lookups by reflection and
 * threads.
 */
public class ComponentsTest extends TestCase {
    /**
     * The shell creates the Probe instance, so the test gets hold of it only through this static
     * field.
     */
    static Probe started;

    /**
     * Looks up its null Service fields in activate; the preset one is left alone.
     */
    public static class Probe extends BaseComponent {
        final StringBuilder events = new StringBuilder();
        /**
         * The field is private and still gets filled, as the test checks.
         */
        private XMLConfigurationService xml;
        ClientStatisticsService statistics;
        /**
         * This field already has a value in its initializer, and the lookup leaves it as it is.
         */
        XMLConfigurationService preset = new DOMToConfiguration();

        protected void configure() throws ConfigurationException {
            events.append("configure ");
        }

        protected void activate() throws IOException {
            events.append("activate");
            // The lookup fills the null fields whose types match registered services.
            lookupServices(getLookupList());
            started = this;
        }
    }

    public void testServiceFieldsAreLookedUpAndReleased() throws Exception {
        ClientShell shell = new ClientShell(TestFiles.write("<client>"
                + "<component name='xml' class='pcms2.client.shell.DOMToConfiguration'/>"
                + "<component name='statistics' class='pcms2.client.counter.ClientStatistics'/>"
                + "<component name='probe' class='pcms2.framework.ComponentsTest$Probe'/></client>"));
        Probe probe = started;
        assertEquals("configure activate", probe.events.toString());
        assertSame(shell.lookupService(null, XMLConfigurationService.class), probe.xml);
        assertSame(shell.lookupService(null, ClientStatisticsService.class), probe.statistics);
        XMLConfigurationService preset = probe.preset;
        assertNotSame(probe.xml, preset);

        // Releasing sets the looked-up fields back to null and leaves the preset field unchanged.
        probe.unlookupServices();
        assertNull(probe.xml);
        assertNull(probe.statistics);
        assertSame(preset, probe.preset);

        boolean[] ran = new boolean[1];
        IThread thread = probe.startThread(() -> ran[0] = true, "probe");
        // Once stopThread returns, the runnable has run and the thread is no longer alive.
        probe.stopThread(thread);
        assertTrue(ran[0]);
        assertFalse(thread.isAlive());
    }

    /**
     * A non-numeric frame-width makes ClientGUI fail. The output must contain an ERR line that
     * names the attribute, followed by an FTL line.
     */
    public void testFailedActivateIsLoggedAndEndsTheClient() throws Exception {
        String output = SwingDriver.runChild(TestFiles.write(
                "<client><component name='gui' class='pcms2.client.gui.ClientGUI' frame-width='wide'/></client>"));
        assertTrue(output, output.indexOf("ERR") != -1 && output.indexOf("frame-width") != -1 && output.indexOf("FTL") != -1);
    }
}

/*
 * Starts its own server and a client from test-client.xml, then presses each control on the single
 * "Test" tab. It checks the effect of each press through the server's submission list or the
 * client's call counters. Submit stores one submission, and Standings and Messages each make one
 * call. The checkbox starts repeated login-data retrievals that stop once it is cleared.
 */
package pcms2.client.connect;

import java.awt.Container;

import javax.swing.JCheckBox;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import contest.ContestServer;
import junit.framework.TestCase;
import pcms2.SwingDriver;
import pcms2.TestFiles;
import pcms2.client.shell.ClientShell;
import pcms2.services.client.ClientStatisticsService;
import pcms2.services.client.SubmitService;
import pcms2.services.gui.GUIService;

/**
 * The load-test tab of test-client.xml against the server side.
 */
public class TestClientTest extends TestCase {
    public void testButtonsAndContinuousCalls() throws Exception {
        int port = TestFiles.freePort();
        ClientShell server = TestFiles.startServer(port);
        ClientShell client = TestFiles.startClient("test-client.xml", port, null);
        ClientStatisticsService statistics = (ClientStatisticsService) client.lookupService(null, ClientStatisticsService.class);
        JTabbedPane tabs = (JTabbedPane) SwingDriver.all(((GUIService) client.lookupService(null, GUIService.class))
                .getFrame(null).getContentPane(), JTabbedPane.class).get(0);
        // The tab is added asynchronously, so its count is polled before the title is read.
        SwingDriver.waitFor(() -> tabs.getTabCount() == 1);
        assertEquals("Test", tabs.getTitleAt(0));
        Container tab = (Container) tabs.getComponentAt(0);

        // One press must store exactly one submission: sum.dpr for problem A in
        // delphi.borland.6.0.
        SwingDriver.click(SwingDriver.button(tab, "Submit"));
        ContestServer contest = (ContestServer) server.lookupService(null, SubmitService.class);
        SwingDriver.waitFor(() -> contest.submissions.size() == 1);
        SubmitService.Request request = (SubmitService.Request) contest.submissions.get(0);
        assertEquals("A", request.getProblemAlias());
        assertEquals("delphi.borland.6.0", request.getLanguageId());
        assertEquals("sum.dpr", request.getSources()[0].getName());

        SwingDriver.click(SwingDriver.button(tab, "Standings"));
        SwingDriver.click(SwingDriver.button(tab, "Messages"));
        // Both counts must be exactly 1, so each button press made a single call.
        SwingDriver.waitFor(() -> statistics.getCallCount("contest.standings") == 1 && statistics.getCallCount("contest.messages") == 1);

        JCheckBox continuous = (JCheckBox) SwingDriver.button(tab, "Continious LoginData");
        // The checkbox is changed on the event thread, as Swing requires.
        SwingUtilities.invokeAndWait(() -> continuous.setSelected(true));
        // Five or more retrievals show the calls repeat while the box is checked.
        SwingDriver.waitFor(() -> statistics.getCallCount("contest.retrieve") >= 5);
        SwingUtilities.invokeAndWait(() -> continuous.setSelected(false));
        // After unchecking, the test flushes the event queue and reads the count. The count must
        // not change over the next 500 ms, which shows the loop stopped.
        SwingDriver.flush();
        int calls = statistics.getCallCount("contest.retrieve");
        Thread.sleep(500);
        assertEquals(calls, statistics.getCallCount("contest.retrieve"));
    }
}

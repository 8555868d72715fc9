/*
 * Drives one running client, logged in as 01, and a server started in the same JVM, through the
 * client's Swing frame, its tabs and its call statistics. The first setUp starts both and keeps
 * them in static fields, so every test method works on the same client, server and counters. Tests
 * wait for conditions rather than sleep, because tabs, popups and fetches arrive asynchronously
 * after login.
 */
package pcms2.client;

import java.awt.Color;
import java.awt.Container;
import java.awt.Window;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import junit.framework.TestCase;
import pcms2.SwingDriver;
import pcms2.TestFiles;
import pcms2.client.shell.ClientShell;
import pcms2.services.client.ClientStatisticsService;
import pcms2.services.client.LoginPassword;
import pcms2.services.client.Message;
import pcms2.services.client.MessengerService;
import pcms2.services.gui.GUIService;

/**
 * The client of client.xml, logged in as 01 by its login attributes, against the server side:
 * the main window, the connection, the messages tab and the about tab.
 */
public class ClientTest extends TestCase {
    private static int port;
    private static ClientShell server;
    private static ClientShell client;
    private static JTabbedPane tabs;
    private static ClientStatisticsService statistics;

    protected void setUp() throws Exception {
        // JUnit 3 makes a new instance for each test method, but the static fields survive, so the
        // server and client start only once, for whichever test runs first.
        if (client == null) {
            port = TestFiles.freePort();
            server = TestFiles.startServer(port);
            // The last two arguments replace the login component's bare class attribute with one
            // that also carries login 01 and password 12345. The client therefore logs in with no
            // dialog.
            client = TestFiles.startClient("client.xml", port, null, "class=\"pcms2.client.login.ClientLogin\"",
                    "class=\"pcms2.client.login.ClientLogin\" login=\"01\" password=\"12345\"");
            // The first tabbed pane in the content pane is the tab strip. Its tabs can still be
            // added after this point, so the tests wait on the tab count.
            tabs = (JTabbedPane) SwingDriver.all(frame().getContentPane(), JTabbedPane.class).get(0);
            statistics = (ClientStatisticsService) client.lookupService(null, ClientStatisticsService.class);
        }
    }

    private static JFrame frame() {
        // The frame is looked up through the GUIService on every call instead of being cached.
        return ((GUIService) client.lookupService(null, GUIService.class)).getFrame(null);
    }

    private static Container tab(int index) {
        return (Container) tabs.getComponentAt(index);
    }

    public void testMainWindowAndConnection() throws Exception {
        JFrame frame = frame();
        assertEquals("Contest Client", frame.getTitle());
        assertEquals(800, frame.getWidth());
        assertEquals(720, frame.getHeight());
        // Both tabs appear only after login completes, so the count is polled before the titles
        // are read.
        SwingDriver.waitFor(() -> tabs.getTabCount() == 2);
        assertEquals("Messages", tabs.getTitleAt(0));
        assertEquals("About", tabs.getTitleAt(1));
        // Login is counted exactly once, even though the messages fetch then repeats.
        assertEquals(1, statistics.getCallCount("contest.login"));
        SwingDriver.waitFor(() -> statistics.getCallCount("contest.messages") > 0);
        assertTrue(statistics.getSent("contest.messages") > 0 && statistics.getReceived("contest.messages") > 0);
        assertTrue(statistics.isConnected());
    }

    /**
     * Accepting the Information popup and the Message window makes the client confirm both
     * messages. The server's own list is then polled until both read as confirmed.
     */
    public void testMessagesPopUpOnceAndAreConfirmed() throws Exception {
        Window popup = SwingDriver.window(frame(), "Information");
        assertEquals("Welcome to the sample contest.", ((JOptionPane) SwingDriver.all(popup, JOptionPane.class).get(0)).getMessage());
        SwingDriver.click(SwingDriver.button(popup, "OK"));

        Window notification = SwingDriver.window(frame(), "Message");
        List fields = SwingDriver.all(notification, JTextField.class);
        assertEquals("A. Sum of Two Numbers", ((JTextField) fields.get(0)).getText());
        assertEquals("2", ((JTextField) fields.get(1)).getText());
        JTextField outcome = (JTextField) fields.get(2);
        assertEquals("OK", outcome.getText());
        // The outcome "OK" is drawn in green, 0x008000.
        assertEquals(new Color(0x008000), outcome.getForeground());
        SwingDriver.click(SwingDriver.button(notification, "OK"));

        MessengerService messenger = (MessengerService) server.lookupService(null, MessengerService.class);
        // The server keeps the welcome at index 0 and the notification at index 1. The table shows
        // them in reverse order, so row 0 is the notification, rendered as "Problem A, attempt 2:
        // OK".
        List messages = messenger.getMessages(new LoginPassword("01", "12345")).messages;
        SwingDriver.waitFor(() -> ((Message) messages.get(0)).isConfirmed() && ((Message) messages.get(1)).isConfirmed());

        JTable table = (JTable) SwingDriver.all(tab(0), JTable.class).get(0);
        SwingDriver.waitFor(() -> table.getRowCount() == 2);
        // Flushing lets updates still queued on the event thread reach the table before its cells
        // are read.
        SwingDriver.flush();
        assertEquals("Problem A, attempt 2: OK", table.getValueAt(0, 1));
        assertEquals("Welcome to the sample contest.", table.getValueAt(1, 1));
        // The time column shows the notification's time as HH:mm:ss in the default time zone.
        String time = new SimpleDateFormat("HH:mm:ss").format(new Date(((Message) messages.get(1)).getTime()));
        assertEquals(time, table.getValueAt(0, 0));
        // The time column must be at least as wide as the renderer's preferred width for that
        // text, so the time is not cut off.
        int timeWidth = table.getCellRenderer(0, 0).getTableCellRendererComponent(table, time, false, false, 0, 0)
                .getPreferredSize().width;
        assertTrue(table.getColumnModel().getColumn(0).getWidth() >= timeWidth);
        // A later refresh finds them confirmed and pops up nothing more.
        int fetches = statistics.getCallCount("contest.messages");
        SwingDriver.waitFor(() -> statistics.getCallCount("contest.messages") > fetches);
        assertEquals(2, statistics.getCallCount("contest.confirm"));
    }

    public void testAboutShowsLiveStatistics() throws Exception {
        SwingDriver.waitFor(() -> statistics.getCallCount("contest.messages") > 0);
        List fields = SwingDriver.all(tab(1), JTextField.class);
        JTable table = (JTable) SwingDriver.all(tab(1), JTable.class).get(0);
        // The method list can grow while the client polls, so it is re-read and sorted on each
        // attempt. The loop waits until the About table lists exactly those names in sorted order.
        SwingDriver.waitFor(() -> {
            String[] methods = statistics.getMethods();
            Arrays.sort(methods);
            SwingDriver.flush();
            if (table.getRowCount() != methods.length)
                return false;
            for (int i = 0; i < methods.length; i++)
                if (!methods[i].equals(table.getValueAt(i, 0)))
                    return false;
            return true;
        });
        // Read on the event thread: a refresh there sets a field's text by removing and inserting.
        String[] texts = new String[2];
        SwingUtilities.invokeAndWait(() -> {
            texts[0] = ((JTextField) fields.get(0)).getText();
            texts[1] = ((JTextField) fields.get(1)).getText();
        });
        assertEquals("http://localhost:" + port + "/ (connected)", texts[0]);
        // The contest.login row must show one call, matching the counter checked in the other
        // test.
        for (int i = 0; i < table.getRowCount(); i++)
            if (table.getValueAt(i, 0).equals("contest.login"))
                assertEquals(new Integer(1), table.getValueAt(i, 1));
        // The second field must parse as a positive long.
        assertTrue(Long.parseLong(texts[1]) > 0);
    }
}

/*
 * Exercises the client's login in three ways against one server that the first setUp starts for
 * the JVM. The three ways are the login dialog with a retry after a wrong password, login
 * attributes in the configuration, and a new login after the server refuses a site's messages.
 * Each test starts its own client from client.xml. Per the class comment, the third argument of
 * startClient names the component up to which the client is started. The logged-in name is read
 * back through ClientInformationService.
 */
package pcms2.client.login;

import java.awt.Window;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import junit.framework.TestCase;
import pcms2.SwingDriver;
import pcms2.TestFiles;
import pcms2.client.shell.ClientShell;
import pcms2.services.client.ClientInformationService;
import pcms2.services.gui.GUIService;

/**
 * The login job, with client.xml's components up to the messenger, against the server side.
 */
public class ClientLoginTest extends TestCase {
    private static int port;

    protected void setUp() throws Exception {
        // A zero port means the server has not been started yet. Later tests reuse the same
        // server.
        if (port == 0) {
            port = TestFiles.freePort();
            TestFiles.startServer(port);
        }
    }

    private static String loggedIn(ClientShell shell) {
        return ((ClientInformationService) shell.lookupService(null, ClientInformationService.class)).getLoginPassword().login;
    }

    /**
     * startClient does not return while the login dialog is up, so it runs on its own thread while
     * this thread drives the dialog. The one-slot array carries the shell out of the lambda.
     */
    public void testDialogAsksAgainAfterAWrongPassword() throws Exception {
        ClientShell[] shell = new ClientShell[1];
        Thread starter = new Thread(() -> {
            try {
                shell[0] = TestFiles.startClient("client.xml", port, "messenger");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        starter.start();
        // The dialog has no owner frame yet, so it is searched for with a null owner.
        Window dialog = SwingDriver.window(null, "Login");
        JTextField login = (JTextField) SwingDriver.all(dialog, JTextField.class).get(0);
        JPasswordField password = (JPasswordField) SwingDriver.all(dialog, JPasswordField.class).get(0);
        SwingUtilities.invokeAndWait(() -> {
            login.setText("01");
            password.setText("wrong");
        });
        SwingDriver.click(SwingDriver.button(dialog, "Login"));

        // The Error box is owned by the dialog. Answering Yes closes it and leaves the dialog open
        // for another try.
        Window error = SwingDriver.window(dialog, "Error");
        assertEquals("Authorization failed. Try again?", ((JOptionPane) SwingDriver.all(error, JOptionPane.class).get(0)).getMessage());
        SwingDriver.click(SwingDriver.button(error, "Yes"));
        SwingDriver.waitFor(() -> !error.isShowing());
        assertTrue(dialog.isShowing());
        SwingUtilities.invokeAndWait(() -> password.setText("12345"));
        SwingDriver.click(SwingDriver.button(dialog, "Login"));

        // The join waits up to 20 s for startClient to return after the correct login; after that,
        // shell[0] is set.
        starter.join(20000);
        assertFalse(dialog.isShowing());
        assertEquals("01", loggedIn(shell[0]));
    }

    public void testLoginAttributesNeedNoDialog() throws Exception {
        ClientShell shell = TestFiles.startClient("client.xml", port, "messenger", "class=\"pcms2.client.login.ClientLogin\"",
                "class=\"pcms2.client.login.ClientLogin\" login=\"02\" password=\"23456\"");
        assertEquals("02", loggedIn(shell));
    }

    /**
     * 04 logs in through the attributes, but the messenger's request is refused for its site. The
     * client then shows the Login dialog over its frame. Logging in as 01 brings the welcome popup
     * and changes the shell's login.
     */
    public void testRejectedMessagesAskToLogInAgain() throws Exception {
        // 04's site gets no messages, so the messenger asks for another login.
        ClientShell shell = TestFiles.startClient("client.xml", port, "about", "class=\"pcms2.client.login.ClientLogin\"",
                "class=\"pcms2.client.login.ClientLogin\" login=\"04\" password=\"45678\"");
        Window frame = ((GUIService) shell.lookupService(null, GUIService.class)).getFrame(null);
        Window dialog = SwingDriver.window(frame, "Login");
        SwingUtilities.invokeAndWait(() -> {
            ((JTextField) SwingDriver.all(dialog, JTextField.class).get(0)).setText("01");
            ((JPasswordField) SwingDriver.all(dialog, JPasswordField.class).get(0)).setText("12345");
        });
        SwingDriver.click(SwingDriver.button(dialog, "Login"));
        Window popup = SwingDriver.window(frame, "Information");
        assertEquals("Welcome to the sample contest.", ((JOptionPane) SwingDriver.all(popup, JOptionPane.class).get(0)).getMessage());
        assertEquals("01", loggedIn(shell));
    }
}

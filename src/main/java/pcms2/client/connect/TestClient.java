/*
 * Gives a test panel that fires single or repeated calls at the connection client using fixed
 * credentials. activate fetches the GUI and the ConnectionClient, adds the panel and starts a
 * background Runner. The buttons make one call each; the checkboxes set which calls the Runner
 * repeats about every 10 ms, with submits limited to one per second. Submits send a randomly
 * chosen file from a local directory.
 */
package pcms2.client.connect;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import pcms2.client.submit.Submit;
import pcms2.framework.BaseComponent;
import pcms2.services.client.AuthorizationFailedException;
import pcms2.services.client.LoginDataService;
import pcms2.services.client.LoginPassword;
import pcms2.services.client.SubmitService;
import pcms2.services.gui.GUIService;
import pcms2.services.vfs.VirtualFileSource;

public class TestClient extends BaseComponent
{

    private GUIService gui;

    /**
     * Found through its LoginDataService registration and cast, so that service must be provided
     * by a ConnectionClient.
     */
    ConnectionClient connectionClient;

    /**
     * One fixed login and password used for every test call.
     */
    LoginPassword loginPassword;

    TestPanel testPanel;

    /**
     * Created by TestPanel and read by the Runner on the Swing thread; they hold nothing until the
     * panel is built in activate.
     */
    JCheckBox crazyLoginBox;
    JCheckBox crazyMessagesBox;
    JCheckBox crazyStandingsBox;
    JCheckBox crazySubmitBox;

    Random random = new Random();

    /**
     * @see pcms2.framework.BaseComponent#activate()
     */
    protected void activate() throws RemoteException
    {
        gui = (GUIService)lookupService(null, GUIService.class);
        loginPassword = new LoginPassword("01", "12345");
        // The ConnectionClient type is needed, not just the interface, so the cache deadline and
        // every service method can be reached directly.
        connectionClient = (ConnectionClient)lookupService(LoginDataService.class);
        testPanel = new TestPanel();
        gui.addComponent("Test", testPanel);
        // The panel is created before the Runner starts, so the checkbox fields are set when the
        // loop first reads them.
        context.startThread(new Runner(), "Runner", null);
    }

    private class TestPanel extends JPanel
    {
        public TestPanel()
        {
            setLayout(new FlowLayout(FlowLayout.CENTER));

            // Two rows of four: the buttons on the first row, the matching repeat checkboxes on
            // the second.
            JPanel panel = new JPanel(new GridLayout(2, 4));

            JButton button = new JButton(new AbstractAction("Login data") {
                public void actionPerformed(ActionEvent e)
                {
                    // Setting the deadline to 0 defeats the login-data cache, so each click makes
                    // a remote call.
                    connectionClient.loginDataLiveUntil = 0;
                    try
                    {
                        // Failures are dropped here; ConnectionClient logs its RPC errors itself
                        // before throwing.
                        connectionClient.getLoginData(loginPassword);
                    }
                    catch (AuthorizationFailedException e1)
                    {}
                    catch (RemoteException e1)
                    {}
                }
            });
            panel.add(button);

            button = new JButton(new AbstractAction("Messages") {
                public void actionPerformed(ActionEvent e)
                {
                    try
                    {
                        connectionClient.getMessages(loginPassword);
                    }
                    catch (AuthorizationFailedException e1)
                    {}
                    catch (RemoteException e1)
                    {}
                }
            });
            panel.add(button);

            button = new JButton(new AbstractAction("Standings") {
                public void actionPerformed(ActionEvent e)
                {
                    try
                    {
                        connectionClient.getStandings(loginPassword);
                    }
                    catch (AuthorizationFailedException e1)
                    {}
                    catch (RemoteException e1)
                    {}
                }
            });
            panel.add(button);

            button = new JButton(new AbstractAction("Submit") {
                public void actionPerformed(ActionEvent e)
                {
                    try
                    {
                        connectionClient.submit(loginPassword, createRandomRequest());
                    }
                    catch (AuthorizationFailedException e1)
                    {}
                    catch (RemoteException e1)
                    {}
                    catch (IOException e1)
                    {}
                }
            });
            panel.add(button);

            crazyLoginBox = new JCheckBox("Continious LoginData");
            panel.add(crazyLoginBox);

            crazyMessagesBox = new JCheckBox("Continious Messages");
            panel.add(crazyMessagesBox);

            crazyStandingsBox = new JCheckBox("Continious Standings");
            panel.add(crazyStandingsBox);

            crazySubmitBox = new JCheckBox("Continious Submit");
            panel.add(crazySubmitBox);

            add(panel);
        }
    }

    private SubmitService.Request createRandomRequest()
    {
        // Needs a "sources" directory relative to the working directory: listFiles gives null if
        // it is missing, and nextInt throws on zero files.
        File dir = new File("sources");
        // Subdirectories are skipped so that only regular entries can be submitted.
        File[] files = dir.listFiles(new FileFilter() {
            /**
             * @see java.io.FileFilter#accept(java.io.File)
             */
            public boolean accept(File pathname)
            {
                return !pathname.isDirectory();
            }
        });
        int index = random.nextInt(files.length);
        // Language id and problem alias are fixed; only the source file varies between requests.
        return new Submit.SubmitRequest("delphi.borland.6.0", "A",
                                        new VirtualFileSource[] { new Submit.SubmitFileSource(files[index]) });
    }

    /**
     * Load loop: each round runs the checked calls on the Swing thread and then sleeps for 10 ms.
     */
    private class Runner implements Runnable
    {
        /**
         * Counts completed repeated login-data, message and standings calls and is logged after
         * each; submits are not counted.
         */
        private int count = 0;
        /**
         * Earliest time in milliseconds at which the next repeated submit may run; 0 lets the
         * first one run at once.
         */
        private long nextSubmit = 0;

        /**
         * @see java.lang.Runnable#run()
         */
        public void run()
        {
            while (true)
            {
                try
                {
                    // invokeAndWait runs the round on the event thread, where the checkboxes are
                    // read, and blocks this loop until the round, network calls included, is done.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        /**
                         * @see java.lang.Runnable#run()
                         */
                        public void run()
                        {
                            if (crazyLoginBox.isSelected())
                            {
                                try
                                {
                                    // Clearing the deadline makes every repeated login-data call
                                    // go to the server instead of the cache.
                                    connectionClient.loginDataLiveUntil = 0;
                                    connectionClient.getLoginData(loginPassword);
                                }
                                catch (RemoteException e)
                                {}
                                catch (AuthorizationFailedException e)
                                {}
                                log.info(Integer.toString(count++));
                            }

                            if (crazyMessagesBox.isSelected())
                            {
                                try
                                {
                                    connectionClient.getMessages(loginPassword);
                                }
                                catch (RemoteException e)
                                {}
                                catch (AuthorizationFailedException e)
                                {}
                                log.info(Integer.toString(count++));
                            }

                            if (crazyStandingsBox.isSelected())
                            {
                                try
                                {
                                    connectionClient.getStandings(loginPassword);
                                }
                                catch (RemoteException e)
                                {}
                                catch (AuthorizationFailedException e)
                                {}
                                log.info(Integer.toString(count++));
                            }

                            if (crazySubmitBox.isSelected() && System.currentTimeMillis() > nextSubmit)
                            {
                                // The next deadline is set before sending, so a failing submit is
                                // still spaced one second from the next.
                                nextSubmit = System.currentTimeMillis() + 1000;
                                try
                                {
                                    connectionClient.submit(loginPassword, createRandomRequest());
                                }
                                catch (AuthorizationFailedException e1)
                                {}
                                catch (RemoteException e1)
                                {}
                                catch (IOException e1)
                                {}
                            }
                        }
                    });
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                    // An interrupt during the wait or sleep ends the thread.
                    return;
                }
                catch (InvocationTargetException e)
                {
                    // An exception thrown inside the round is logged with its cause and the loop
                    // goes on.
                    log.error("Load test call failed", e.getCause());
                }
            }
        }

    }
}

/*
 * Calls ConnectionClient, the client's LoginService, directly against a server started in the same
 * JVM. The tests cover login, the cached login data, frozen standings, messages with anchors and
 * confirmation, refusal of a site the server does not serve, submission, and call statistics. The
 * server and client start once and are shared by every test method. setUp clears the login-data
 * expiry before each test, so each test's first getLoginData call reaches the server.
 */
package pcms2.client.connect;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcClient;

import contest.ContestServer;
import junit.framework.TestCase;
import pcms2.TestFiles;
import pcms2.client.shell.ClientShell;
import pcms2.client.submit.Submit;
import pcms2.local.server.AnchoredMessage;
import pcms2.local.server.Communicator;
import pcms2.services.client.AuthorizationFailedException;
import pcms2.services.client.ClientStandingsGeneratorService;
import pcms2.services.client.ClientStatisticsService;
import pcms2.services.client.LoginData;
import pcms2.services.client.LoginPassword;
import pcms2.services.client.LoginService;
import pcms2.services.client.Message;
import pcms2.services.client.MessageCollection;
import pcms2.services.client.ProblemInformation;
import pcms2.services.client.SubmitService;
import pcms2.services.scoring.SessionStandings;
import pcms2.services.vfs.VirtualFileSource;

/**
 * The connection (ConnectionClient over XML-RPC) and the client connection server, started from
 * client.xml and stubs/server.xml; the standings freeze at 20 minutes.
 */
public class ConnectionTest extends TestCase {
    /**
     * FIRST belongs to a site the server serves. REMOTE can log in but belongs to a site the
     * server refuses to serve data to.
     */
    private static final LoginPassword FIRST = new LoginPassword("01", "12345");
    private static final LoginPassword REMOTE = new LoginPassword("04", "45678");

    private static int port;
    private static ClientShell server;
    private static ClientShell client;
    private static ConnectionClient connection;
    private static ClientStatisticsService statistics;

    protected void setUp() throws Exception {
        if (server == null) {
            port = TestFiles.freePort();
            // The server configuration's freeze time of 4h is replaced with 20m, so 01's
            // acceptance at 25 minutes falls after the freeze.
            server = TestFiles.startServer(port, "freeze-time=\"4h\"", "freeze-time=\"20m\"");
            client = TestFiles.startClient("client.xml", port, "gui");
            connection = (ConnectionClient) client.lookupService(null, LoginService.class);
            statistics = (ClientStatisticsService) client.lookupService(null, ClientStatisticsService.class);
        }
        // Zeroing the expiry before every test stops a cached LoginData from one test from hiding
        // a retrieve call in another.
        connection.loginDataLiveUntil = 0;
    }

    /**
     * A wrong password or an unknown login makes login return false rather than throw.
     */
    public void testLoginChecksPasswordAndVersion() throws Exception {
        assertTrue(connection.login(FIRST));
        assertFalse(connection.login(new LoginPassword("01", "wrong")));
        assertFalse(connection.login(new LoginPassword("99", "12345")));

        // The raw XML-RPC call sends the serialized LoginPassword and an integer. With 123 the
        // server answers -1; with 124 it answers 1.
        XmlRpcClient rpc = new XmlRpcClient("http://localhost:" + port + "/", statistics);
        Vector params = new Vector();
        params.add(Communicator.toByteArray(FIRST));
        params.add(new Integer(123));
        assertEquals(new Integer(-1), rpc.execute("contest.login", params));
        params.set(1, new Integer(124));
        assertEquals(new Integer(1), rpc.execute("contest.login", params));
    }

    public void testLoginData() throws Exception {
        LoginData data = connection.getLoginData(FIRST);
        assertEquals("hall", data.getSite());
        assertEquals("01", data.getLogin());
        assertEquals("First Team", data.getPartyName());
        assertEquals("sample-01", data.getSessionId());
        assertEquals("sample", data.getDefaultContestId());
        assertEquals("Sample Contest", data.getContestName());
        ProblemInformation[] problems = data.getProblems();
        assertEquals(2, problems.length);
        assertEquals("A", problems[0].alias);
        assertEquals("sample-a", problems[0].id);
        assertEquals("Sum of Two Numbers", problems[0].name);
        assertEquals("delphi.borland.6.0", problems[0].languages[0].id);
        assertEquals(2, problems[1].languages.length);
        // The clock reports status 2, at least one hour elapsed, and a length of 5 hours, which is
        // 18,000,000 ms.
        assertEquals(2, data.getClock().getStatus());
        assertTrue(data.getClock().getTime() >= 60 * 60 * 1000);
        assertEquals(5 * 60 * 60 * 1000, data.getClock().getLength());
        // Kept for the server's refresh period, for the same login and password only.
        int calls = statistics.getCallCount("contest.retrieve");
        // The same object comes back and contest.retrieve is not called again. A different
        // password still fails even while a cache entry exists.
        assertSame(data, connection.getLoginData(FIRST));
        assertEquals(calls, statistics.getCallCount("contest.retrieve"));
        try {
            connection.getLoginData(new LoginPassword("01", "wrong"));
            fail();
        } catch (AuthorizationFailedException e) {
        }
    }

    public void testFrozenStandingsInOrder() throws Exception {
        ClientStandingsGeneratorService.StandingsEx standings = connection.getStandings(FIRST);
        // A frozen note is present, and the refresh period is 30,000 ms.
        assertNotNull(standings.frozenNote);
        assertEquals(30 * 1000, standings.refreshPeriod);
        SessionStandings[] rows = standings.standings.getStandings();
        assertEquals(4, rows.length);
        // 01's acceptance at 25 minutes is after the freeze, so 01 counts no solved problem.
        String[] aliases = {"02", "01", "03", "04"};
        int[] solved = {1, 0, 0, 0};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(aliases[i], rows[i].getSessionAlias());
            assertEquals(solved[i], rows[i].getCalculationResult().getCategoryScore("solved"));
        }
        assertEquals(15, rows[0].getCalculationResult().getCategoryScore("penalty"));
        assertEquals("Second Team", rows[0].getPartyName());
        assertEquals(1, rows[1].getCalculationResultProblem("A").getCategoryScore("attempts"));
    }

    public void testMessagesAnchorsAndConfirmation() throws Exception {
        MessageCollection first = connection.getMessages(FIRST);
        // Messages refresh every 10,000 ms. The notification string "$NOTIFY:A:2:OK:0" is what the
        // client's Messages tab renders as "Problem A, attempt 2: OK".
        assertEquals(10 * 1000, first.refreshPeriod);
        assertEquals(2, first.messages.size());
        Message notify = (Message) first.messages.get(1);
        assertEquals("$NOTIFY:A:2:OK:0", notify.getMessage());
        assertFalse(notify.isConfirmed());
        // Confirming the message object reaches the server: the next fetch shows index 1 confirmed
        // and index 0 still unconfirmed.
        notify.confirm();

        MessageCollection second = connection.getMessages(FIRST);
        assertTrue(((Message) second.messages.get(1)).isConfirmed());
        assertFalse(((Message) second.messages.get(0)).isConfirmed());
        // A new fetch replaces the session's anchors, so the old ones are unknown.
        try {
            connection.confirmMessage(((AnchoredMessage) first.messages.get(0)).getAnchor());
            fail();
        } catch (RemoteException e) {
        }
        try {
            // An anchor that was never issued, here "1", is refused in the same way as a stale
            // one.
            connection.confirmMessage("1");
            fail();
        } catch (RemoteException e) {
        }
    }

    /**
     * Login succeeds for 04, but its login data, standings and messages are each refused with
     * AuthorizationFailedException.
     */
    public void testUnservedSiteIsRejected() throws Exception {
        assertTrue(connection.login(REMOTE));
        try {
            connection.getLoginData(REMOTE);
            fail();
        } catch (AuthorizationFailedException e) {
        }
        try {
            connection.getStandings(REMOTE);
            fail();
        } catch (AuthorizationFailedException e) {
        }
        try {
            connection.getMessages(REMOTE);
            fail();
        } catch (AuthorizationFailedException e) {
        }
    }

    public void testSubmitStoresTheSources() throws Exception {
        File file = File.createTempFile("solution", ".dpr");
        file.deleteOnExit();
        // The temporary .dpr file holds "begin end.", so the stored source can be compared byte
        // for byte.
        Files.write(file.toPath(), "begin end.".getBytes("UTF-8"));
        SubmitService.Request request = new Submit.SubmitRequest("delphi.borland.6.0", "A",
                new VirtualFileSource[] {new Submit.SubmitFileSource(file)});

        // The returned number is the 1-based position in the server's submission list. For
        // example, the first submission returns 1 and is stored at index 0.
        int number = connection.submit(FIRST, request);
        ContestServer contest = (ContestServer) server.lookupService(null, SubmitService.class);
        assertEquals(contest.submissions.size(), number);
        SubmitService.Request stored = (SubmitService.Request) contest.submissions.get(number - 1);
        assertEquals("A", stored.getProblemAlias());
        assertEquals("delphi.borland.6.0", stored.getLanguageId());
        assertEquals(file.getName(), stored.getSources()[0].getName());
        try (InputStream in = stored.getSources()[0].getInputStream()) {
            assertEquals("begin end.", new String(in.readAllBytes(), "UTF-8"));
        }
        // A submit with a wrong password throws and leaves the submission list unchanged.
        try {
            connection.submit(new LoginPassword("01", "wrong"), request);
            fail();
        } catch (AuthorizationFailedException e) {
        }
        assertEquals(number, contest.submissions.size());
    }

    public void testCallsAreCounted() throws Exception {
        int calls = statistics.getCallCount("contest.standings");
        long sent = statistics.getSent("contest.standings");
        long received = statistics.getReceived("contest.standings");
        connection.getStandings(FIRST);
        assertEquals(calls + 1, statistics.getCallCount("contest.standings"));
        // Both the bytes sent and the bytes received must grow for one standings call.
        assertTrue(statistics.getSent("contest.standings") > sent);
        assertTrue(statistics.getReceived("contest.standings") > received);
        assertTrue(statistics.isConnected());
        // A listener may be added while the listeners are told of a report.
        boolean[] added = {false};
        statistics.addListener(() -> {
            if (!added[0]) {
                added[0] = true;
                statistics.addListener(() -> {});
            }
        });
        connection.getStandings(FIRST);
        assertTrue(added[0]);

        // The client gets a fresh free port where no server listens, so every call fails.
        ClientShell unconnected = TestFiles.startClient("client.xml", TestFiles.freePort(), "gui");
        try {
            ((LoginService) unconnected.lookupService(null, LoginService.class)).login(FIRST);
            fail();
        } catch (RemoteException e) {
        }
        ClientStatisticsService unconnectedStatistics =
                (ClientStatisticsService) unconnected.lookupService(null, ClientStatisticsService.class);
        // The failed login still counts as one call, and the client reports itself as not
        // connected.
        assertFalse(unconnectedStatistics.isConnected());
        assertEquals(1, unconnectedStatistics.getCallCount("contest.login"));
        // A failed retrieval is not cached: each call asks the server again.
        for (int i = 0; i < 2; i++) {
            try {
                ((ConnectionClient) unconnected.lookupService(null, LoginService.class)).getLoginData(FIRST);
                fail();
            } catch (RemoteException e) {
            }
        }
        // Each of the two failed retrievals counted as its own call.
        assertEquals(2, unconnectedStatistics.getCallCount("contest.retrieve"));
    }
}

/*
 * Serves as the client's connection to a remote contest server over XML-RPC, acting as the login,
 * login-data, submit, standings and messenger service. activate must run first: it reads the
 * server URL and method names from configuration, builds the shared XmlRpcClient and registers
 * this object under all five service interfaces. Each call serializes its arguments to byte arrays
 * through Communicator, runs the configured remote method and deserializes the byte-array reply.
 * Login data is cached per login and password until a deadline, and its clock is wrapped so it
 * keeps moving between fetches. Messages are wrapped so that confirming one calls back into this
 * client.
 */
package pcms2.client.connect;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.XmlRpcException;

import pcms2.client.about.PCMS2ClientAbout;
import pcms2.framework.BaseComponent;
import pcms2.framework.SignalledException;
import pcms2.framework.config.ConfigurationException;
import pcms2.local.server.AnchoredMessage;
import pcms2.local.server.ClientConnectionServer;
import pcms2.local.server.Communicator;
import pcms2.services.client.AuthorizationFailedException;
import pcms2.services.client.ClientStandingsGeneratorService;
import pcms2.services.client.ClientStatisticsService;
import pcms2.services.client.LoginData;
import pcms2.services.client.LoginDataService;
import pcms2.services.client.LoginPassword;
import pcms2.services.client.LoginService;
import pcms2.services.client.Message;
import pcms2.services.client.MessageCollection;
import pcms2.services.client.MessengerService;
import pcms2.services.client.ProblemInformation;
import pcms2.services.client.SubmitService;
import pcms2.services.site.Clock;
import pcms2.services.vfs.VirtualFileSource;

/**
 * Remote failures come back as XmlRpcException; every call except confirmMessage maps them to
 * AuthorizationFailedException when the message text names that class, and to RemoteException
 * otherwise.
 */
public class ConnectionClient extends BaseComponent
    implements LoginService, LoginDataService, SubmitService, ClientStandingsGeneratorService, MessengerService
{
    // -- Service configuration - beg --
    private static final String SERVER_URL_ATTRIBUTE = "server-url";

    private static final String SERVER_NAME_ATTRIBUTE = "server-name";

    /**
     * Filled by activate; serverName is the prefix for every remote method name.
     */
    private String serverUrl;
    private String serverName;

    private static final String LOGIN_METHOD_NAME_ATTRIBUTE = "login-method-name";

    private static final String RETRIEVE_METHOD_NAME_ATTRIBUTE = "retrieve-method-name";

    private static final String SUBMIT_METHOD_NAME_ATTRIBUTE = "submit-method-name";

    private static final String STANDINGS_METHOD_NAME_ATTRIBUTE = "standings-method-name";

    private static final String MESSAGES_METHOD_NAME_ATTRIBUTE = "messages-method-name";

    private static final String CONFIRM_METHOD_NAME_ATTRIBUTE = "confirm-method-name";

    /**
     * Full remote method names of the form serverName + "." + configured short name; with server
     * name "srv" and login name "login" the call goes to "srv.login".
     */
    private String loginMethodName;
    private String retrieveMethodName;
    private String submitMethodName;
    private String standingsMethodName;
    private String messagesMethodName;
    private String confirmMethodName;

    /**
     * Integer reply codes of the remote login method; any other value also makes login return
     * false.
     */
    private static final int LOGIN_INVALID_VERSION = -1;
    private static final int LOGIN_OK = 1;
    private static final int LOGIN_AUTHORIZATION_FAILED = 0;

    /**
     * Looked up in activate, handed to the XmlRpcClient, and told the server URL and an initial
     * not-connected state.
     */
    private ClientStatisticsService clientStatistics;

    private static final String CACHE_LOGIN_DATA_FOR_ATTRIBUTE = "cache-login-data-for";

    /**
     * Milliseconds the fetched login data stays cached; a nonzero refreshPeriod sent by the server
     * replaces it for that fetch.
     */
    private long cacheLoginDataFor;

    // -- Service configuration - end --

    // -- Service implementation - beg --
    protected void activate() throws ConfigurationException
    {
        // -- read configuration - beg --
        serverUrl = config.getString(SERVER_URL_ATTRIBUTE);
        serverName = config.getString(SERVER_NAME_ATTRIBUTE);
        loginMethodName = serverName + "." + config.getString(LOGIN_METHOD_NAME_ATTRIBUTE);
        retrieveMethodName = serverName + "." + config.getString(RETRIEVE_METHOD_NAME_ATTRIBUTE);
        submitMethodName = serverName + "." + config.getString(SUBMIT_METHOD_NAME_ATTRIBUTE);
        standingsMethodName = serverName + "." + config.getString(STANDINGS_METHOD_NAME_ATTRIBUTE);
        messagesMethodName = serverName + "." + config.getString(MESSAGES_METHOD_NAME_ATTRIBUTE);
        confirmMethodName = serverName + "." + config.getString(CONFIRM_METHOD_NAME_ATTRIBUTE);

        // With no value configured the default is 0, so only a server refreshPeriod can keep login
        // data cached.
        cacheLoginDataFor = config.getDuration(CACHE_LOGIN_DATA_FOR_ATTRIBUTE, 0L);

        // -- read configuration - end --

        // -- create XML RPC client - beg --
        clientStatistics = (ClientStatisticsService)lookupService(null, ClientStatisticsService.class);
        // A malformed URL is logged and rethrown as ConfigurationException, so activation fails
        // before any service is registered.
        try
        {
            xmlRpcClient = new XmlRpcClient(serverUrl, clientStatistics);
        }
        catch (MalformedURLException e)
        {
            log.error(message("malformed.server.url", serverUrl));
            throw new ConfigurationException(e);
        }
        clientStatistics.reportServer(serverUrl);
        clientStatistics.reportConnected(false);

        // -- create XML RPC client - end --

        // -- Register service --
        registerService(null, LoginService.class, this);
        // All five services are backed by this one instance and share its cache and RPC client.
        registerService(null, LoginDataService.class, this);
        registerService(null, SubmitService.class, this);
        registerService(null, ClientStandingsGeneratorService.class, this);
        registerService(null, MessengerService.class, this);
    }

    /**
     * @see pcms2.services.client.LoginService#login(pcms2.services.client.LoginPassword)
     */
    public boolean login(LoginPassword loginPassword) throws RemoteException
    {
        // The login call takes two parameters, in this order: the serialized credentials, then the
        // client version as an integer.
        Vector<Object> params = new Vector<Object>();
        params.add(toByteArray(loginPassword));
        // The VERSION text must contain a dot with digits only on each side, or substring or
        // parseInt throws here.
        int majorVersion = Integer.parseInt(PCMS2ClientAbout.VERSION.substring(0, PCMS2ClientAbout.VERSION.indexOf('.')));
        int minorVersion = Integer.parseInt(PCMS2ClientAbout.VERSION.substring(PCMS2ClientAbout.VERSION.indexOf('.') + 1));
        // The version is packed as major * 100 + minor, so "2.5" is sent as 205.
        params.add(new Integer(majorVersion * 100 + minorVersion));
        Integer returnCode = null;
        try
        {
            returnCode = (Integer)xmlRpcClient.execute(loginMethodName, params);
        }
        catch (XmlRpcException e)
        {
            log.error(message("xml.rpc.exception.in.login"), e);
            throw new RemoteException(e.getMessage());
        }
        catch (IOException e)
        {
            log.error(message("io.rpc.exception.in.login"), e);
            throw new RemoteException(e.getMessage());
        }
        // A version reject shows a modal error dialog and asks the context to restart; if
        // restartNow returns, the method still ends by returning false because -1 is not LOGIN_OK.
        if (returnCode.intValue() == LOGIN_INVALID_VERSION)
        {
            JOptionPane.showMessageDialog(null,
                                          message("client.wrong.version"),
                                          message("error.dialog.caption"),
                                          JOptionPane.ERROR_MESSAGE);
            context.restartNow();
        }
        return returnCode.intValue() == LOGIN_OK;
    }

    // -- Shared data - beg --
    long loginDataLiveUntil;
    /**
     * With loginDataLiveUntil, these three fields form a single-entry cache of login data for one
     * login and password; loginDataLiveUntil is package-visible so other code can set it to 0 and
     * force a refetch.
     */
    private LoginData loginData;
    private LoginPassword loginDataFor;

    // -- Shared data - end --

    /**
     * @see pcms2.services.client.LoginDataService#getLoginData(pcms2.services.client.LoginPassword)
     */
    public LoginData getLoginData(LoginPassword loginPassword) throws RemoteException, AuthorizationFailedException
    {
        // The time test comes first on purpose: loginDataFor is null until the first fetch, but
        // loginDataLiveUntil is then 0, so the check fails before loginDataFor is read.
        if (System.currentTimeMillis() < loginDataLiveUntil
            && loginPassword.login.equals(loginDataFor.login)
            && loginPassword.password.equals(loginDataFor.password))
        {
            // A cache hit with no stored data is reported as a RemoteException rather than
            // returning null.
            if (loginData != null)
                return loginData;
            throw new RemoteException(message("login.data.is.null"));
        }

        Vector<Object> params = new Vector<Object>();
        params.add(toByteArray(loginPassword));
        try
        {
            log.info(message("retrieving.login.data"));
            ClientConnectionServer.LoginDataEx loginDataEx = (ClientConnectionServer.LoginDataEx)fromByteArray((byte[])xmlRpcClient.execute(retrieveMethodName, params));
            // The reply is wrapped so its clock advances locally; the wrapper, not the raw reply,
            // is what gets cached and returned.
            loginData = new LoginDataWrapper(loginDataEx);
            loginDataFor = loginPassword;
            // Example: cacheLoginDataFor 60000 and refreshPeriod 15000 keep the data for 15
            // seconds; if both are 0 the deadline equals the fetch time and the strict less-than
            // test never hits.
            loginDataLiveUntil = System.currentTimeMillis() + cacheLoginDataFor;
            if (loginDataEx.refreshPeriod != 0)
                loginDataLiveUntil = System.currentTimeMillis() + loginDataEx.refreshPeriod;
            return loginData;
        }
        catch (XmlRpcException e)
        {
            log.error(message("xml.rpc.exception.in.retrieve"), e);
            // Authorization failure is detected only by the class name appearing in the remote
            // error text.
            if (e.getMessage() != null
                && e.getMessage().indexOf(AuthorizationFailedException.class.getName()) != -1)
                throw new AuthorizationFailedException();
            throw new RemoteException(e.getMessage());
        }
        catch (IOException e)
        {
            log.error(message("io.exception.in.retrieve"), e);
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Credentials are the only parameter; the reply bytes must deserialize to StandingsEx or
     * fromByteArray's RemoteException or a ClassCastException results.
     */
    public StandingsEx getStandings(LoginPassword loginPassword) throws AuthorizationFailedException, RemoteException
    {
        Vector<Object> params = new Vector<Object>();
        params.add(toByteArray(loginPassword));
        try
        {
            log.info(message("retrieving.standings"));
            return (StandingsEx)fromByteArray((byte[])xmlRpcClient.execute(standingsMethodName, params));
        }
        catch (XmlRpcException e)
        {
            log.error(message("xml.rpc.exception.in.standings"), e);
            if (e.getMessage() != null
                && e.getMessage().indexOf(AuthorizationFailedException.class.getName()) != -1)
                throw new AuthorizationFailedException();
            throw new RemoteException(e.getMessage());
        }
        catch (IOException e)
        {
            log.error(message("io.exception.in.standings"), e);
            throw new RemoteException(e.getMessage());
        }

    }

    /**
     * @see pcms2.services.client.SubmitService#submit(pcms2.services.client.LoginPassword,
     *      pcms2.services.client.SubmitService.Request)
     */
    public int submit(LoginPassword loginPassword, Request request)
        throws AuthorizationFailedException, IOException
    {
        // Only XmlRpcException is mapped here; an IOException from execute or from copying the
        // sources reaches the caller unchanged, as the signature allows.
        Vector<Object> params = new Vector<Object>();
        params.add(toByteArray(loginPassword));
        // The request is copied into memory first so that its file contents, not stream handles,
        // are serialized and sent.
        params.add(toByteArray(new MemorySubmitRequest(request)));
        try
        {
            // The server's integer reply is returned as it is.
            return ((Integer)xmlRpcClient.execute(submitMethodName, params)).intValue();
        }
        catch (XmlRpcException e)
        {
            log.error(message("xml.rpc.exception.in.submit"), e);
            if (e.getMessage() != null
                && e.getMessage().indexOf(AuthorizationFailedException.class.getName()) != -1)
                throw new AuthorizationFailedException();
            throw new RemoteException(e.getMessage());
        }
    }

    // -- Memory submit request - beg --
    private static final class MemorySubmitRequest implements Serializable, Request
    {
        /**
         * Snapshot of the caller's request taken at construction; later changes to the source
         * request do not affect what is sent.
         */
        private String languageId;
        private String problemAlias;
        private VirtualFileSource[] sources;

        public MemorySubmitRequest(Request sourceRequest) throws IOException
        {
            languageId = sourceRequest.getLanguageId();
            problemAlias = sourceRequest.getProblemAlias();
            VirtualFileSource[] srcSources = sourceRequest.getSources();
            // Each source is read fully now, so an unreadable file fails the submit before any
            // remote call.
            sources = new VirtualFileSource[srcSources.length];
            for (int i = 0; i < srcSources.length; i++)
                this.sources[i] = new MemoryVirtualFileSource(srcSources[i]);
        }

        /**
         * @see pcms2.services.client.SubmitService.Request#getLanguageId()
         */
        public String getLanguageId()
        {
            return languageId;
        }

        /**
         * @see pcms2.services.client.SubmitService.Request#getProblemAlias()
         */
        public String getProblemAlias()
        {
            return problemAlias;
        }

        /**
         * @see pcms2.services.client.SubmitService.Request#getSources()
         */
        public VirtualFileSource[] getSources()
        {
            return sources;
        }

    }

    // -- Memory virtual file source - beg --
    private static final class MemoryVirtualFileSource implements VirtualFileSource, Serializable
    {
        /**
         * Name and full byte contents of one source file, held in memory so the object can be
         * serialized.
         */
        private final String name;
        private final byte[] contents;

        private static final int BUFFER_SIZE = 64 * 1024;

        public MemoryVirtualFileSource(VirtualFileSource source) throws IOException
        {
            // The stream is read in 64 KiB buffers, each chunk is copied to an array of exactly
            // the bytes read, and the chunks are then joined; 150000 bytes read as 65536, 65536
            // and 18928 give three chunks and a 150000-byte result.
            List<byte[]> data = new ArrayList<byte[]>();
            InputStream is = source.getInputStream();
            int total = 0;
            int read;
            byte[] buffer = new byte[BUFFER_SIZE];
            try
            {
                while ((read = is.read(buffer)) != -1)
                {
                    // The buffer is reused on the next read, so each chunk must be copied out
                    // before reading again.
                    byte[] copy = new byte[read];
                    System.arraycopy(buffer, 0, copy, 0, read);
                    data.add(copy);
                    total += read;
                }
            }
            finally
            {
                // The source stream is closed even when a read throws.
                is.close();
            }
            // An empty source gives a zero-length contents array.
            contents = new byte[total];
            int written = 0;
            for (Iterator<byte[]> it = data.iterator(); it.hasNext();)
            {
                byte[] bytes = it.next();
                System.arraycopy(bytes, 0, contents, written, bytes.length);
                written += bytes.length;
            }
            // The name is read only after the contents have been copied.
            name = source.getName();
        }

        /**
         * @see pcms2.services.vfs.VirtualFileSource#getName()
         */
        public String getName()
        {
            return name;
        }

        /**
         * @see pcms2.services.vfs.VirtualFileSource#getInputStream()
         */
        public InputStream getInputStream() throws IOException
        {
            // Every call returns a new stream over the same array, so the contents can be read any
            // number of times.
            return new ByteArrayInputStream(contents);
        }

        /**
         * @see pcms2.services.vfs.VirtualFileSource#delete()
         */
        public boolean delete()
        {
            // The in-memory copy has nothing to delete, so it reports false.
            return false;
        }
    }
    // -- Memory virtual file source - end --

    /**
     * @see pcms2.services.client.MessengerService#getMessages(pcms2.services.client.LoginPassword)
     */
    public MessageCollection getMessages(LoginPassword loginPassword)
        throws AuthorizationFailedException, RemoteException
    {
        // Every element of the reply's message list must be an AnchoredMessage, or the cast below
        // throws ClassCastException.
        Vector<Object> params = new Vector<Object>();
        params.add(toByteArray(loginPassword));
        try
        {
            log.info(message("retrieving.messages"));
            MessageCollection msgs = (MessageCollection)fromByteArray((byte[])xmlRpcClient.execute(messagesMethodName,
                                                                                                   params));
            // The new collection keeps the server's fingerPrint and refreshPeriod but gets fresh
            // wrapper messages.
            MessageCollection wrappedMessages = new MessageCollection(msgs.fingerPrint,
                                                                      new LinkedList(),
                                                                      msgs.refreshPeriod);
            AnchoredMessage msg;
            for (Iterator it = msgs.messages.iterator(); it.hasNext();)
            {
                msg = (AnchoredMessage)it.next();
                // Each wrapper keeps its message's anchor, so confirming it later reaches this
                // client's confirmMessage.
                wrappedMessages.messages.add(new MessageWrapper(msg, msg.getAnchor()));
            }
            return wrappedMessages;
        }
        catch (XmlRpcException e)
        {
            log.error(message("xml.rpc.exception.in.messages"), e);
            if (e.getMessage() != null
                && e.getMessage().indexOf(AuthorizationFailedException.class.getName()) != -1)
                throw new AuthorizationFailedException();
            throw new RemoteException(e.getMessage());
        }
        catch (IOException e)
        {
            log.error(message("io.exception.in.messages"), e);
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Sends only the anchor string, unserialized and without credentials, and ignores the remote
     * reply.
     */
    public void confirmMessage(String anchor) throws RemoteException
    {
        Vector<String> params = new Vector<String>();
        params.add(anchor);
        try
        {
            log.info(message("confirming.message"));
            xmlRpcClient.execute(confirmMethodName, params);
        }
        catch (XmlRpcException e)
        {
            log.error(message("xml.rpc.exception.in.submit"), e);
            throw new RemoteException(e.getMessage());
        }
        catch (IOException e)
        {
            log.error(message("xml.rpc.exception.in.submit"), e);
            throw new RemoteException(e.getMessage());
        }
    }

    // -- Service implementation - end --

    // -- Nested classes - beg --
    private class MessageWrapper extends AnchoredMessage
    {
        /**
         * @see pcms2.local.server.AnchoredMessage#AnchoredMessage(pcms2.services.client.Message, java.lang.String)
         */
        public MessageWrapper(Message msg, String anchor)
        {
            // Built only by getMessages; as an inner class it calls confirmMessage on the
            // ConnectionClient that created it.
            super(msg, anchor);
        }

        /**
         * @see pcms2.local.server.AnchoredMessage#confirm()
         */
        public void confirm() throws SignalledException, RemoteException
        {
            // The flag is set only after the remote confirm returns, so a failed confirm leaves it
            // false and a later call retries; repeat calls after success send nothing.
            if (!confirmed)
            {
                confirmMessage(super.anchor);
                confirmed = true;
            }
        }
    }

    /**
     * Copies a Clock once and then extrapolates its time from the local system clock, so no server
     * call is needed to read it.
     */
    private static class RunningClock implements Clock
    {

        /**
         * Local wall time at the last update; the gap to now is what gets added to time.
         */
        private long systemTime;

        private long time;

        private long length;

        private int status;

        /**
         * Captures the source clock's time, length and status together with the current local
         * time.
         */
        public RunningClock(Clock clock)
        {
            time = clock.getTime();
            systemTime = System.currentTimeMillis();
            length = clock.getLength();
            status = clock.getStatus();
        }

        /**
         * @see pcms2.services.site.Clock#getStatus()
         */
        public int getStatus()
        {
            // Status and time are both brought up to date before they are read; length is fixed
            // and needs no update.
            touch();
            return status;
        }

        /**
         * @see pcms2.services.site.Clock#getTime()
         */
        public long getTime()
        {
            touch();
            return time;
        }

        /**
         * @see pcms2.services.site.Clock#getLength()
         */
        public long getLength()
        {
            return length;
        }

        // Advances the local time while running and adjusts the status at the end of the contest
        public void touch()
        {
            long now = System.currentTimeMillis();
            // Time advances only while status is 2; with any other status only systemTime moves
            // forward.
            if (status == 2)
                time = (now - systemTime) + time;
            systemTime = now;
            // Example: time 1000, length 5000 and status 2, then 3000 ms pass: time becomes 4000;
            // after another 2000 ms it reaches 6000, so status becomes 4 and time is capped at
            // 5000.
            if (time >= length)
            {
                status = 4;
                time = length;
            }
            // Status 4 with time below length, as a clock copied in that state may start, is
            // turned into 3.
            if (time < length && status == 4)
                status = 3;
        }
    }

    /**
     * Passes every LoginData call through to the fetched data, except getClock, which returns one
     * RunningClock made when the wrapper was built.
     */
    private class LoginDataWrapper implements LoginData
    {
        private final LoginData src;

        private final RunningClock clock;

        public LoginDataWrapper(LoginData src)
        {
            this.src = src;
            // The clock is copied once, so every getClock call returns the same advancing
            // instance.
            clock = new RunningClock(src.getClock());
        }

        /**
         * @see pcms2.services.client.LoginData#getSite()
         */
        public String getSite()
        {
            return src.getSite();
        }

        /**
         * @see pcms2.services.client.LoginData#getLogin()
         */
        public String getLogin()
        {
            return src.getLogin();
        }

        /**
         * @see pcms2.services.client.LoginData#getPartyName()
         */
        public String getPartyName()
        {
            return src.getPartyName();
        }

        /**
         * @see pcms2.services.client.LoginData#getDefaultContestId()
         */
        public String getDefaultContestId()
        {
            return src.getDefaultContestId();
        }

        /**
         * @see pcms2.services.client.LoginData#getContestName()
         */
        public String getContestName()
        {
            return src.getContestName();
        }

        /**
         * @see pcms2.services.client.LoginData#getClock()
         */
        public Clock getClock()
        {
            return clock;
        }

        public String getSessionId()
        {
            return src.getSessionId();
        }

        public ProblemInformation[] getProblems()
        {
            return src.getProblems();
        }
    }

    // -- Nested classes - end --

    XmlRpcClient xmlRpcClient;

    /**
     * Serializes an argument through Communicator; on IOException it logs through log.fail and
     * returns null.
     */
    public byte[] toByteArray(Object o)
    {
        try
        {
            return Communicator.toByteArray(o);
        }
        catch (IOException e)
        {
            log.fail("Convertion to byte array failed!", e);
            return null;
        }
    }

    /**
     * Any Throwable during deserialization, including unknown classes in the reply, is logged and
     * turned into RemoteException, so callers only see the remote-failure path.
     */
    private Object fromByteArray(byte[] byteArray) throws RemoteException
    {
        try
        {
            return Communicator.fromByteArray(byteArray);
        }
        catch (Throwable t)
        {
            log.warning(message("exception.converting.byte.array.to.object"), t);
            throw new RemoteException(t.getMessage());
        }
    }
}

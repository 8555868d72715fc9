/*
 * Serves the contest client protocol through an XML-RPC web server registered under a configured
 * handler name; requests and replies travel as zipped serialized byte arrays through Communicator.
 * activate binds the submit, login, login-data, standings and messenger services, reads per-site
 * permissions, and starts the server; passivate shuts it down. retrieve, standings and messages
 * each resolve the caller's LoginData from the login/password and refuse sites not configured for
 * that kind of data. Standings are cached per contest and site until an expiry time, and messages
 * are handed out under random anchors that are kept per session until confirm removes them.
 */
package pcms2.local.server;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.apache.xmlrpc.WebServer;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.local.site.LoginDataImpl;
import pcms2.services.client.AuthorizationFailedException;
import pcms2.services.client.ClientStandingsGeneratorService;
import pcms2.services.client.LoginData;
import pcms2.services.client.LoginDataService;
import pcms2.services.client.LoginPassword;
import pcms2.services.client.LoginService;
import pcms2.services.client.Message;
import pcms2.services.client.MessageCollection;
import pcms2.services.client.MessengerService;
import pcms2.services.client.SubmitService;
import pcms2.services.etc.NoSuchEtcObjectException;
import pcms2.services.run.Run;
import pcms2.services.scoring.Standings;
import pcms2.services.scoring.StandingsFilter;
import pcms2.services.scoring.StandingsGeneratorService;

public class ClientConnectionServer
        extends BaseComponent {

    /////////////////////////////////////////////////////////////////////
    //  Services
    //  =============================
    //  - submitter
    //
    private SubmitService submitter;
    /**
     * Service references are looked up in activate and used by the protocol methods below.
     */
    private LoginService loginner;
    private LoginDataService loginDataProvider;
    private StandingsGeneratorService standingsGenerator;
    private MessengerService messageServer;
    //
    //
    /////////////////////////////////////////////////////////////////////


    /////////////////////////////////////////////////////////////////////
    //  Configuration
    //  =============
    //
    /////////////////////////////////////////////////////////////////////
    private static final String PORT_NUMBER_ATTRIBUTE = "port-number";
    private int portNumber;

    private static final String THREAD_COUNT_LIMIT_ATTRIBUTE = "thread-count-limit";
    private int threadCountLimit;

    /////////////////////////////////////////////////////////////////////
    //  Main Data
    //  =========
    //
    private WebServer webServer;
    private static final String SERVER_NAME_ATTRIBUTE = "server-name";
    private String serverName;
    /**
     * Source of message anchors; it is created as a SecureRandom in activate.
     */
    private Random randomizer;


    private static final String PROVIDE_STANDINGS_ELEMENT = "provide-standings";
    private static final String FREEZE_TIME_ATTRIBUTE = "freeze-time";
    private static final String RECOMMENDED_REFRESH_PERIOD_ATTRIBUTE = "recommended-refresh-period";
    private static final String SITE_NAME_ATTRIBUTE = "site-name";
    private static final String CACHE_FOR_ATTRIBUTE = "cache-for";
    /**
     * Maps StandingsKey to CachedStandings; every read and write happens while holding this map's
     * own lock.
     */
    private Map standingsCache; // key -> Cached Standings
    /**
     * Keyed by site name; a site that has no entry is refused standings.
     */
    private Map standingsInfoBySite; // site -> StandingsInfo


    /**
     * One shared instance that accepts every run, used when a site has no freeze time.
     */
    private static final StandingsFilter EMPTY_FILTER = new EmptyStandingsFilter();

    private static final String PROVIDE_MESSAGES_ELEMENT = "provide-messages";
    /**
     * Client version encoded as major * 100 + minor, e.g. "2.3" becomes 203; login requires an
     * exact match.
     */
    private int requireVersion;
    /**
     * Anchors issued by the latest messages call for each session, held as a LinkedList that is
     * cleared and refilled on every call.
     */
    private Map pendingMessagesBySession; // sessionId -> list of anchors
    /**
     * Anchors shared by all sessions; each maps to the original Message that confirm will confirm.
     */
    private Map pendingMessages; // anchorId -> Message
    private Map provideMessagesBySite; // site -> MessagesInfo

    private static final String PROVIDE_LOGIN_DATA_ELEMENT = "provide-login-data";

    private Map provideLoginDataBySite; // site -> LoginDataInfo

    private static final String REQUIRE_CLIENT_VERSION_ATTRIBUTE = "require-client-version";

    /////////////////////////////////////////////////////////////////////
    //  Activate
    //  ========
    //
    /////////////////////////////////////////////////////////////////////
    protected void activate()
            throws pcms2.framework.config.ConfigurationException {
        // Bind to services
        // ================
        //
        submitter = (SubmitService)
                lookupService(null, SubmitService.class);
        loginner = (LoginService)
                lookupService(null, LoginService.class);
        loginDataProvider = (LoginDataService)
                lookupService(null, LoginDataService.class);
        standingsGenerator = (StandingsGeneratorService)
                lookupService(null, StandingsGeneratorService.class);
        messageServer = (MessengerService)
                lookupService(null, MessengerService.class);

        // Obtain configuration parameters
        // ===============================
        //
        portNumber = config.getInt(PORT_NUMBER_ATTRIBUTE);
        threadCountLimit = config.getInt(THREAD_COUNT_LIMIT_ATTRIBUTE);
        serverName = config.getString(SERVER_NAME_ATTRIBUTE);
        String requireVersionS = config.getString(REQUIRE_CLIENT_VERSION_ATTRIBUTE);
        // The version text must contain a '.', because indexOf returns -1 otherwise and
        // substring(0, -1) throws; both parts must parse as integers.
        int majorVersion = Integer.parseInt(requireVersionS.substring(0, requireVersionS.indexOf('.')));
        int minorVersion = Integer.parseInt(requireVersionS.substring(requireVersionS.indexOf('.') + 1));
        requireVersion = majorVersion * 100 + minorVersion;


        provideMessagesBySite = new HashMap();
        // Each provide-messages child enables messages for its site; the refresh period defaults
        // to 0, and a repeated site name overwrites the earlier entry.
        Configuration[] provideMessagesS = config.getChildrenByType(PROVIDE_MESSAGES_ELEMENT);
        for (int i = 0; i < provideMessagesS.length; i++) {
            Configuration provideMessages = provideMessagesS[i];
            String siteName = provideMessages.getString(SITE_NAME_ATTRIBUTE);
            long recommendedRefreshPeriod = provideMessages.getDuration(RECOMMENDED_REFRESH_PERIOD_ATTRIBUTE, 0L);

            provideMessagesBySite.put(siteName,
                    new MessagesInfo(recommendedRefreshPeriod));
        }

        provideLoginDataBySite = new HashMap();
        // Same scheme as messages, but it enables login-data retrieval per site.
        Configuration[] provideLoginDataS = config.getChildrenByType(PROVIDE_LOGIN_DATA_ELEMENT);
        for (int i = 0; i < provideLoginDataS.length; i++) {
            Configuration provideLoginData = provideLoginDataS[i];
            String siteName = provideLoginData.getString(SITE_NAME_ATTRIBUTE);
            long recommendedRefreshPeriod = provideLoginData.getDuration(RECOMMENDED_REFRESH_PERIOD_ATTRIBUTE, 0L);

            provideLoginDataBySite.put(siteName,
                    new LoginDataInfo(recommendedRefreshPeriod));
        }


        // anchors authorize message confirmation, so they must not be guessable
        randomizer = new SecureRandom();

        standingsCache = new HashMap();
        standingsInfoBySite = new HashMap();
        Configuration[] provideStandingsCfgs = config.getChildrenByType(PROVIDE_STANDINGS_ELEMENT);
        for (int i = 0; i < provideStandingsCfgs.length; i++) {
            Configuration c = provideStandingsCfgs[i];
            String siteName = c.getString(SITE_NAME_ATTRIBUTE);
            long cacheFor = c.getDuration(CACHE_FOR_ATTRIBUTE, 0L);
            long recommendedRefreshPeriod = c.getDuration(RECOMMENDED_REFRESH_PERIOD_ATTRIBUTE, 0L);
            // Long.MAX_VALUE means no freeze, so the frozen note in standings is never attached
            // for this site.
            long freezeTime = Long.MAX_VALUE;
            StandingsFilter filter;
            // With a freeze time, the filter keeps runs whose time is at or before it, so a run
            // exactly at the freeze time still counts.
            if (c.hasAttribute(FREEZE_TIME_ATTRIBUTE)) {
                freezeTime = c.getDuration(FREEZE_TIME_ATTRIBUTE);
                filter = new TimeStandingsFilter(freezeTime);
            } else {
                filter = EMPTY_FILTER;
            }
            standingsInfoBySite.put(siteName,
                    new StandingsInfo(cacheFor, freezeTime, recommendedRefreshPeriod, filter));
        }

        // The pending maps start empty on each activation, so anchors issued before it are unknown
        // to confirm.
        pendingMessagesBySession = new HashMap();
        pendingMessages = new HashMap();


        // Create a WebServer object
        try {
            // The listener uses the configured port and thread limit; an IOException is logged and
            // rethrown as ConfigurationException, which fails activation.
            webServer = new WebServer(portNumber, threadCountLimit);
        } catch (java.io.IOException e) {
            log.error(message("cannot.create.web.server"), e);
            throw new ConfigurationException(e);
        }

        // Register self as handler
        webServer.addHandler(serverName, this);

    }

    protected void passivate() {
        // webServer stays null when activate fails before creating it.
        if (webServer != null) {
            webServer.shutdown();
        }

    }

    /////////////////////////////////////////////////////////////////////
    //  Implementation of protocol
    //  ==========================
    //
    /////////////////////////////////////////////////////////////////////

    public int submit(byte[] loginPassword, byte[] request)
            throws AuthorizationFailedException, java.io.IOException {
        // Both arrays are decoded through fromByteArray, where a decode failure becomes
        // RemoteException, and the submit service's int result is returned as is.
        log.debug("submit");
        return submitter.submit((LoginPassword) fromByteArray(loginPassword),
                (SubmitService.Request) fromByteArray(request));
    }

    private static final int LOGIN_INVALID_VERSION = -1;
    private static final int LOGIN_OK = 1;
    private static final int LOGIN_AUTHORIZATION_FAILED = 0;

    public int login(byte[] loginPassword, int version)
            throws RemoteException {
        log.debug("login");

        // The version is checked before the credentials, so a wrong version yields -1 even when
        // the password is also wrong.
        if (version != requireVersion) {
            return LOGIN_INVALID_VERSION;
        }
        return loginner.login((LoginPassword) fromByteArray(loginPassword))
                ? LOGIN_OK : LOGIN_AUTHORIZATION_FAILED;
    }

    public byte[] retrieve(byte[] loginPassword)
            throws RemoteException, AuthorizationFailedException {
        log.debug("retrieve");
        LoginPassword lp = (LoginPassword) fromByteArray(loginPassword);
        // Credentials are resolved first; a site missing from provideLoginDataBySite is refused
        // even though the login itself succeeded.
        LoginData loginData = loginDataProvider.getLoginData(lp);
        LoginDataInfo ldinfo = (LoginDataInfo)
                provideLoginDataBySite.get(loginData.getSite());
        if (ldinfo == null) {
            log.warning(message("logindata.not.allowed.to.provide", loginData.getSite()));
            throw new AuthorizationFailedException(lp);
        }
        // The login data is wrapped with the site's refresh period so the client receives both in
        // one serialized object.
        LoginDataEx ldex = new LoginDataEx(loginData, ldinfo.recommendedRefreshPeriod);
        return toByteArray(ldex);
    }

    public byte[] standings(byte[] loginPassword)
            throws RemoteException, AuthorizationFailedException {
        log.debug("standings");
        LoginPassword lp = (LoginPassword) fromByteArray(loginPassword);
        LoginData loginData = loginDataProvider.getLoginData(lp);
        StandingsInfo si = (StandingsInfo)
                standingsInfoBySite.get(loginData.getSite());
        if (si == null) {
            log.warning(message("standings.not.allowed.to.provide", loginData.getSite()));
            throw new AuthorizationFailedException(lp);
        }
        String contestId = loginData.getDefaultContestId();
        // The key uses the default contest and the site, so every user of one site and contest
        // shares one cache entry; both values must be non-null, since StandingsKey.equals and
        // hashCode call methods on them.
        StandingsKey key = new StandingsKey(contestId, loginData.getSite());

        CachedStandings result;
        // Lookup and regeneration both run under the cache lock, so concurrent callers wait for a
        // single regeneration, and requests for other keys wait too.
        synchronized (standingsCache) {
            result = (CachedStandings) standingsCache.get(key);
            // Times are in milliseconds; e.g. with cacheFor 30000 generated at 1000, liveUntil is
            // 31000, a request at 31000 reuses the entry, and one at 31001 regenerates it. With
            // cacheFor 0, reuse happens only within the same millisecond.
            if (result == null ||
                    result.liveUntil < System.currentTimeMillis()) {
                log.debug(message("requesting.standings", contestId));
                Standings s;
                try {
                    // The site's filter is applied here, so frozen sites never see runs after the
                    // freeze time.
                    s = standingsGenerator.getStandings(contestId, si.filter);
                } catch (NoSuchEtcObjectException e) {
                    log.warning(message("etc.broken.links", contestId, loginData.getLogin(), loginData.getSite()), e);
                    // The missing-object error is logged with contest, login and site, but the
                    // client receives a RemoteException without detail.
                    throw new RemoteException();
                }


                // The frozen note is set only when the standings clock is past freezeTime;
                // otherwise it is null.
                ClientStandingsGeneratorService.StandingsEx stex =
                        new ClientStandingsGeneratorService.StandingsEx(
                                new SerializableStandings(s),
                                s.getClock().getTime() > si.freezeTime ? message("standings.frozen") : null,
                                si.recommendedRefreshPeriod);
                        // Bytes are cached already serialized, so cache hits skip serialization
                        // and every caller receives the same array instance.
                        result = new CachedStandings(System.currentTimeMillis() + si.cacheFor,
                                        toByteArray(stex));
                standingsCache.put(key, result);
            }
        }
        log.debug("providing standings for " + contestId + ", size: " + result.value.length);
        return result.value;
    }


    public byte[] messages(byte[] loginPassword)
            throws RemoteException, AuthorizationFailedException {
        log.debug("messages");
        LoginPassword lp = (LoginPassword) fromByteArray(loginPassword);
        LoginData loginData = loginDataProvider.getLoginData(lp);
        String siteName = loginData.getSite();
        MessagesInfo minfo = (MessagesInfo)
                provideMessagesBySite.get(siteName);
        if (minfo == null) {
            log.warning(message("messages.not.allowed.to.provide", loginData.getSite()));
            throw new AuthorizationFailedException(lp);
        }

        // Anchors are tracked per session id, not per login.
        String sessionId = loginData.getSessionId();

        // get list of pending messages (which from old fingerprint)
        // and discard all of them, along with their anchor reference

        Collection pendingMessagesAnchors = null;
        // The previous call's anchors for this session are dropped from pendingMessages and the
        // list is cleared for reuse, so only messages from the latest call can be confirmed; a
        // first call creates an empty list instead.
        synchronized (pendingMessagesBySession) {
            pendingMessagesAnchors = (Collection) pendingMessagesBySession.get(sessionId);

            if (pendingMessagesAnchors != null) {
                synchronized (pendingMessagesAnchors) {
                    Iterator it = pendingMessagesAnchors.iterator();
                    while (it.hasNext()) {
                        String anchor = (String) it.next();
                        synchronized (pendingMessages) {
                            pendingMessages.remove(anchor);
                        }
                    }
                    pendingMessagesAnchors.clear();
                }
            } else {
                pendingMessagesAnchors = new java.util.LinkedList();
                pendingMessagesBySession.put(sessionId, pendingMessagesAnchors);
            }
        }

        // Messages are fetched only after the old anchors are gone; the fingerprint is passed
        // through unchanged together with the site's refresh period.
        MessageCollection msgs = messageServer.getMessages(lp);
        MessageCollection anchoredMessages = new MessageCollection(msgs.fingerPrint,
                new java.util.LinkedList(),
                minfo == null ?
                0 : minfo.recommendedRefreshPeriod);

        // Locks are taken as the session list, then pendingMessages, the same order as above;
        // confirm takes only pendingMessages.
        synchronized (pendingMessagesAnchors) {
            synchronized (pendingMessages) {
                Iterator it = msgs.messages.iterator();
                while (it.hasNext()) {
                    Message msg = (Message) it.next();
                    String anchor;
                    // An anchor is the decimal text of a random long, drawn again if it matches
                    // any pending anchor from any session.
                    do {
                        anchor = Long.toString(randomizer.nextLong());
                    } while (pendingMessages.containsKey(anchor));

                    // The original Message is stored for confirm, while the client receives an
                    // AnchoredMessage copy whose own confirm does nothing.
                    pendingMessagesAnchors.add(anchor);
                    pendingMessages.put(anchor, msg);
                    anchoredMessages.messages.add(new AnchoredMessage(msg, anchor));
                }
            }
        }


        return toByteArray(anchoredMessages);
    }


    public int confirm(String anchor) throws RemoteException {
        log.debug("confirm");
        synchronized (pendingMessages) {
            // An unknown anchor, an already confirmed one, or one superseded by a later messages
            // call yields a RemoteException.
            Message msg = (Message) pendingMessages.get(anchor);
            if (msg == null) {
                throw new RemoteException(message("unknown.message"));
            }

            // If msg.confirm throws, the removal below is skipped and the anchor stays pending;
            // after success it still stays in the session's list until the next messages call
            // clears it.
            msg.confirm();
            pendingMessages.remove(anchor);
        }
        // Always 0 on success; failures are reported only by exceptions.
        return 0;
    }

    /**
     * IOException and ClassNotFoundException are logged and turned into a RemoteException carrying
     * the cause's message.
     */
    private Object fromByteArray(byte[] byteArray)
            throws RemoteException {
        try {
            return Communicator.fromByteArray(byteArray);
        } catch (java.io.IOException e) {
            log.warning(message("io.exception.converting.byte.array.to.object"), e);
            throw new RemoteException(e.getMessage());
        } catch (java.lang.ClassNotFoundException e) {
            log.warning(message("class.not.found.exception.converting.byte.array.to.object"), e);
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * On IOException it logs through log.fail and returns null instead of throwing.
     */
    public byte[] toByteArray(Object o) {
        try {
            return Communicator.toByteArray(o);
        } catch (java.io.IOException e) {
            log.fail("Convertion to byte array failed!", e);
            return null;
        }
    }


    /////////////////////////////////////////////////////////////////////
    //  Private stuff
    //  =============
    //
    /////////////////////////////////////////////////////////////////////

    private class CachedStandings {
        /**
         * Absolute expiry time in milliseconds: generation time plus the site's cacheFor.
         */
        public long liveUntil;
        public byte[] value;

        public CachedStandings(long liveUntil, byte[] value) {
            this.liveUntil = liveUntil;
            this.value = value;
        }
    }

    private static final class TimeStandingsFilter implements StandingsFilter {
        final long time;

        TimeStandingsFilter(long time) {
            this.time = time;
        }

        /**
         * The comparison is inclusive, so a run stamped exactly at the freeze time is accepted.
         */
        public boolean accept(Run run) {
            return run.getTime() <= this.time;
        }
    }

    private static final class EmptyStandingsFilter implements StandingsFilter {
        public boolean accept(Run run) {
            return true;
        }
    }

    /**
     * Per-site standings settings read once in activate: cache lifetime, freeze time, the refresh
     * period sent to clients, and the run filter.
     */
    private static final class StandingsInfo {
        public long cacheFor;
        public long freezeTime;
        public long recommendedRefreshPeriod;
        public StandingsFilter filter;

        public StandingsInfo(long cacheFor,
                             long freezeTime,
                             long recommendedRefreshPeriod,
                             StandingsFilter filter) {
            this.cacheFor = cacheFor;
            this.freezeTime = freezeTime;
            this.recommendedRefreshPeriod = recommendedRefreshPeriod;
            this.filter = filter;
        }
    }

    private static final class MessagesInfo {
        public long recommendedRefreshPeriod;

        public MessagesInfo(long recommendedRefreshPeriod) {
            this.recommendedRefreshPeriod = recommendedRefreshPeriod;
        }
    }

    private static final class LoginDataInfo {
        public long recommendedRefreshPeriod;

        public LoginDataInfo(long recommendedRefreshPeriod) {
            this.recommendedRefreshPeriod = recommendedRefreshPeriod;
        }
    }

    /**
     * Cache key pairing contest and site; equals compares both fields, and hashCode sums their
     * string hashes, so equal keys always hash alike.
     */
    private static final class StandingsKey {
        public String contestId;
        public String siteName;

        public StandingsKey(String contestId, String siteName) {
            this.contestId = contestId;
            this.siteName = siteName;
        }

        public boolean equals(Object o) {
            if (!(o instanceof StandingsKey)) {
                return false;
            }
            StandingsKey standingsKey = (StandingsKey) o;
            if (!contestId.equals(standingsKey.contestId)) {
                return false;
            }
            if (!siteName.equals(standingsKey.siteName)) {
                return false;
            }
            return true;
        }

        public int hashCode() {
            return contestId.hashCode() + siteName.hashCode();
        }
    }

    /**
     * Copies the eight LoginData values into a LoginDataImpl and adds the refresh period, so
     * retrieve can serialize both together.
     */
    public static final class LoginDataEx
            extends LoginDataImpl
            implements LoginData, Serializable {

        public long refreshPeriod;
        public LoginDataEx(LoginData ld,
                           long refreshPeriod) {
            super(ld.getSite(),
                    ld.getLogin(),
                    ld.getSessionId(),
                    ld.getPartyName(),
                    ld.getClock(),
                    ld.getProblems(),
                    ld.getDefaultContestId(),
                    ld.getContestName());
            this.refreshPeriod = refreshPeriod;
        }
    }

}

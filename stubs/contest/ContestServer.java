/*
 * Stand-in for the contest server, which is a host program not rebuilt here. It reads a plain
 * contest description from its own configuration (languages, problems, parties with their runs
 * and messages, the clock and the scoring model's class) and registers the services the client
 * endpoint and the standings generator look up: login checking, login data, submissions,
 * messages, contest data, runs and the clock.
 */
package contest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.local.clock.ExportedClock;
import pcms2.local.site.LoginDataImpl;
import pcms2.services.Outcome;
import pcms2.services.client.AuthorizationFailedException;
import pcms2.services.client.LanguageInformation;
import pcms2.services.client.LoginData;
import pcms2.services.client.LoginDataService;
import pcms2.services.client.LoginPassword;
import pcms2.services.client.LoginService;
import pcms2.services.client.Message;
import pcms2.services.client.MessageCollection;
import pcms2.services.client.MessengerService;
import pcms2.services.client.ProblemInformation;
import pcms2.services.client.SubmitService;
import pcms2.services.etc.Challenge;
import pcms2.services.etc.Contest;
import pcms2.services.etc.EtcService;
import pcms2.services.etc.NoSuchEtcObjectException;
import pcms2.services.etc.Party;
import pcms2.services.etc.ProblemRef;
import pcms2.services.etc.Session;
import pcms2.services.etc.SessionRef;
import pcms2.services.run.Run;
import pcms2.services.run.RunEnumService;
import pcms2.services.run.Verdict;
import pcms2.services.scoring.ScoringModel;
import pcms2.services.site.Clock;
import pcms2.services.site.ClockService;

public class ContestServer
        extends BaseComponent
        implements LoginService, LoginDataService, SubmitService, MessengerService, EtcService, RunEnumService, ClockService
{
    private String contestId;

    private String contestName;

    private ScoringModel scoringModel;

    private int clockStatus;

    private long clockTime;

    private long clockLength;

    private long activatedAt;

    private Map teams;

    private Map problems;

    private ProblemInformation[] problemInformation;

    private final ContestData contestData = new ContestData();

    /**
     * The stored submissions, each a SubmitService.Request; a submission's number is its place
     * here, from 1.
     */
    public final List submissions = new ArrayList();


    protected void activate()
            throws ConfigurationException
    {
        activatedAt = System.currentTimeMillis();
        contestId = config.getString("contest-id");
        contestName = config.getString("contest-name");
        clockStatus = config.getInt("clock-status");
        clockTime = config.getDuration("clock-time");
        clockLength = config.getDuration("clock-length");
        try {
            scoringModel = (ScoringModel) Class.forName(config.getString("scoring-model")).newInstance();
        }
        catch (Exception e) {
            throw new ConfigurationException(e);
        }

        Map languages = new HashMap();
        Configuration[] languageConfigs = config.getChildrenByType("language");
        for (int i = 0; i < languageConfigs.length; i++) {
            Configuration c = languageConfigs[i];
            languages.put(c.getString("id"), new LanguageInformation(c.getString("id"), c.getString("name"), c.getString("sources-mask")));
        }

        problems = new LinkedHashMap();
        Configuration[] problemConfigs = config.getChildrenByType("problem");
        problemInformation = new ProblemInformation[problemConfigs.length];
        for (int i = 0; i < problemConfigs.length; i++) {
            Configuration c = problemConfigs[i];
            StringTokenizer ids = new StringTokenizer(c.getString("languages"));
            LanguageInformation[] problemLanguages = new LanguageInformation[ids.countTokens()];
            for (int j = 0; j < problemLanguages.length; j++)
                problemLanguages[j] = (LanguageInformation) languages.get(ids.nextToken());
            problemInformation[i] = new ProblemInformation(c.getString("alias"), c.getString("id"), c.getString("name"), c.getInt("submit-method", 0), problemLanguages, null);
            problems.put(c.getString("alias"), new Problem(c.getString("id"), c.getString("alias"), c.getString("name")));
        }

        teams = new LinkedHashMap();
        Configuration[] partyConfigs = config.getChildrenByType("party");
        for (int i = 0; i < partyConfigs.length; i++) {
            Team team = new Team(partyConfigs[i]);
            teams.put(team.login, team);
        }

        registerService(null, LoginService.class, this);
        registerService(null, LoginDataService.class, this);
        registerService(null, SubmitService.class, this);
        registerService(null, MessengerService.class, this);
        registerService(null, EtcService.class, this);
        registerService(null, RunEnumService.class, this);
        registerService(null, ClockService.class, this);
    }


    public boolean login(LoginPassword loginPassword)
    {
        Team team = (Team) teams.get(loginPassword.login);
        return team != null && team.password.equals(loginPassword.password);
    }

    private Team authorize(LoginPassword loginPassword)
            throws AuthorizationFailedException
    {
        if (!login(loginPassword))
            throw new AuthorizationFailedException(loginPassword);
        return (Team) teams.get(loginPassword.login);
    }

    public LoginData getLoginData(LoginPassword loginPassword)
            throws AuthorizationFailedException
    {
        Team team = authorize(loginPassword);
        return new LoginDataImpl(team.site, team.login, team.sessionId, team.name, getClock(contestId), problemInformation, contestId, contestName);
    }

    public int submit(LoginPassword loginPassword, Request request)
            throws AuthorizationFailedException
    {
        authorize(loginPassword);
        int number;
        synchronized (submissions) {
            submissions.add(request);
            number = submissions.size();
        }
        log.info("Submission " + number + " from " + loginPassword.login + ": problem " + request.getProblemAlias() + ", language " + request.getLanguageId() + ", " + request.getSources().length + " source(s)");
        return number;
    }

    public MessageCollection getMessages(LoginPassword loginPassword)
            throws AuthorizationFailedException
    {
        Team team = authorize(loginPassword);
        long fingerPrint = 0;
        for (int i = 0; i < team.messages.size(); i++) {
            Note note = (Note) team.messages.get(i);
            fingerPrint = fingerPrint * 31 + note.text.hashCode() + (note.confirmed ? 1 : 0);
        }
        return new MessageCollection(fingerPrint, new ArrayList(team.messages), 0);
    }

    public Object getObject(Class type, String id)
            throws NoSuchEtcObjectException
    {
        if ((type == Contest.class || type == Challenge.class) && contestId.equals(id))
            return contestData;
        Team[] all = getTeams();
        for (int i = 0; i < all.length; i++)
            if ((type == Session.class && all[i].sessionId.equals(id)) || (type == Party.class && all[i].login.equals(id)))
                return all[i];
        throw new NoSuchEtcObjectException(type.getName() + " " + id);
    }

    public Run[] getRunsSession(String sessionId)
    {
        Team[] all = getTeams();
        for (int i = 0; i < all.length; i++)
            if (all[i].sessionId.equals(sessionId))
                return (Run[]) all[i].runs.toArray(new Run[all[i].runs.size()]);
        return new Run[0];
    }

    public Run[][] getRunsContest(String contestId)
    {
        Team[] all = getTeams();
        Run[][] runs = new Run[all.length][];
        for (int i = 0; i < all.length; i++)
            runs[i] = getRunsSession(all[i].sessionId);
        return runs;
    }

    /**
     * The time runs on from the configured clock-time while the status is 2 (running).
     */
    public Clock getClock(String clockId)
    {
        long time = clockStatus == 2 ? clockTime + System.currentTimeMillis() - activatedAt : clockTime;
        return new ExportedClock(clockId, clockStatus, time, clockLength);
    }

    private Team[] getTeams()
    {
        return (Team[]) teams.values().toArray(new Team[teams.size()]);
    }


    /**
     * The contest, which is also its challenge and names its clock by its own id.
     */
    private final class ContestData
            implements Contest, Challenge
    {
        public String getName()
        {
            return contestName;
        }

        public String getChallengeId()
        {
            return contestId;
        }

        public String getClockId()
        {
            return contestId;
        }

        public SessionRef[] getSessions()
        {
            return getTeams();
        }

        public ProblemRef[] getProblems()
        {
            return (ProblemRef[]) problems.values().toArray(new ProblemRef[problems.size()]);
        }

        public ScoringModel getScoringModel()
        {
            return scoringModel;
        }
    }


    private final class Problem
            implements ProblemRef
    {
        private final String id;

        private final String alias;

        private final String name;


        Problem(String id, String alias, String name)
        {
            this.id = id;
            this.alias = alias;
            this.name = name;
        }

        public String getName()
        {
            return name;
        }

        public String getAlias()
        {
            return alias;
        }

        public String getProblemId()
        {
            return id;
        }

        public String getChallengeId()
        {
            return contestId;
        }
    }


    /**
     * A party, its session in the contest, its runs and its messages. The party's id is its
     * login.
     */
    private final class Team
            implements Party, Session, SessionRef
    {
        final String login;

        final String password;

        final String site;

        final String sessionId;

        final String alias;

        final String name;

        final List runs = new ArrayList();

        final List messages = new ArrayList();


        Team(Configuration c)
                throws ConfigurationException
        {
            login = c.getString("login");
            password = c.getString("password");
            site = c.getString("site");
            sessionId = c.getString("session");
            alias = c.getString("alias");
            name = c.getString("name");
            Map attempts = new HashMap();
            Configuration[] runConfigs = c.getChildrenByType("run");
            for (int i = 0; i < runConfigs.length; i++) {
                Problem problem = (Problem) problems.get(runConfigs[i].getString("problem"));
                if (problem == null)
                    throw new ConfigurationException("Unknown problem in " + runConfigs[i]);
                Integer attempt = (Integer) attempts.get(problem.id);
                attempt = new Integer(attempt == null ? 1 : attempt.intValue() + 1);
                attempts.put(problem.id, attempt);
                runs.add(new Attempt(sessionId, problem.id, runConfigs[i].getDuration("time"), attempt.intValue(),
                        runConfigs[i].getBoolean("accepted"), runConfigs[i].getInt("score", 0)));
            }
            // Message times are contest times, placed in real time by the clock's start.
            long contestStart = activatedAt - clockTime;
            Configuration[] messageConfigs = c.getChildrenByType("message");
            for (int i = 0; i < messageConfigs.length; i++)
                messages.add(new Note(messageConfigs[i].getString("text"), contestStart + messageConfigs[i].getDuration("time")));
        }

        public String getName()
        {
            return name;
        }

        public String getPartyId()
        {
            return login;
        }

        public String getSessionId()
        {
            return sessionId;
        }

        public String getAlias()
        {
            return alias;
        }
    }


    private static final class Attempt
            implements Run
    {
        private final String sessionId;

        private final String problemId;

        private final long time;

        private final int attempt;

        private final boolean accepted;

        private final int score;


        Attempt(String sessionId, String problemId, long time, int attempt, boolean accepted, int score)
        {
            this.sessionId = sessionId;
            this.problemId = problemId;
            this.time = time;
            this.attempt = attempt;
            this.accepted = accepted;
            this.score = score;
        }

        public String getJobId()
        {
            return null;
        }

        public String getId()
        {
            return null;
        }

        public String getSessionId()
        {
            return sessionId;
        }

        public String getProblemId()
        {
            return problemId;
        }

        public String getLanguageId()
        {
            return null;
        }

        public String getTestComment()
        {
            return null;
        }

        public long getTime()
        {
            return time;
        }

        public int getAttempt()
        {
            return attempt;
        }

        public Verdict[] getTestVerdicts()
        {
            return null;
        }

        public boolean isAccepted()
        {
            return accepted;
        }

        public Outcome getOutcome()
        {
            return null;
        }

        public int getScore()
        {
            return score;
        }

        public int getTestNo()
        {
            return 0;
        }

        public String getSourceSite()
        {
            return null;
        }
    }


    private static final class Note
            implements Message
    {
        private final String text;

        private final long time;

        private volatile boolean confirmed;


        Note(String text, long time)
        {
            this.text = text;
            this.time = time;
        }

        public String getMessage()
        {
            return text;
        }

        public long getTime()
        {
            return time;
        }

        public boolean isConfirmed()
        {
            return confirmed;
        }

        public void confirm()
        {
            confirmed = true;
        }
    }
}

/*
 * Builds a standings snapshot for one contest. It loads the contest, its challenge and its clock,
 * fetches each session's runs, and keeps the runs timed no later than the clock that the filter
 * accepts. Kept runs are grouped per problem, scored through the challenge's scoring model per
 * problem and then per session, and the sessions are sorted by the model's comparator. Runs,
 * problems and the clock are copied into small serializable holder classes, and the latest
 * accepted run is reported alongside. activate must run first, since it looks up the three
 * services and reads both configuration flags.
 */
package pcms2.standings.generator;

import java.io.Serializable;
import java.net.URI;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.ConfigurationException;
import pcms2.services.Outcome;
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
import pcms2.services.scoring.CalculationResult;
import pcms2.services.scoring.ProblemScoreCalculator;
import pcms2.services.scoring.RunDescription;
import pcms2.services.scoring.ScoringModel;
import pcms2.services.scoring.SessionScoreCalculator;
import pcms2.services.scoring.SessionStandings;
import pcms2.services.scoring.Standings;
import pcms2.services.scoring.StandingsFilter;
import pcms2.services.scoring.StandingsGeneratorService;
import pcms2.services.site.Clock;
import pcms2.services.site.ClockService;

/**
 * The standings generator service.<p>
 *
 * This service outputs an ordered array of
 * {@link pcms2.services.scoring.SessionStandings} objects for each
 * session that belongs to the given contest.<p>
 *
 * The generated objects are by themselves
 * {@link java.io.Serializable Serializable}.
 *
 */
public class StandingsGenerator extends BaseComponent
		implements StandingsGeneratorService {
	
	/**
	 * Set in activate; getStandings uses them without null checks.
	 */
	private RunEnumService runEnum;
	private EtcService etc;
	private ClockService theClock;
	private EmptyFilter empty_filter;
	private static final String SHOW_ONLY_ACTIVE_TEAMS_ATTRIBUTE =
		"show-only-active-teams";
	private RunComparator runComparator;
	private static final String USE_PER_CONTEST_RUN_RETRIEVAL_ATTRIBUTE =
		"use-per-contest-run-retrieval";
	/**
	 * When true, one contest-wide call supplies all runs, and row j of its result is treated as
	 * the runs of session j in the contest's session order.
	 */
	private boolean usePerContestRunRetrieval;
	/**
	 * When true, sessions with no run passing both the time check and the filter are left out of
	 * the result; reads as false when the attribute is unset.
	 */
	private boolean showOnlyActiveTeams;

	public String getComponentName() {
		return "Standings Generator";
	}

	public void activate() throws ConfigurationException {
		empty_filter = new EmptyFilter();
		runEnum = (RunEnumService)lookupService (null, RunEnumService.class);
		etc = (EtcService)lookupService (null, EtcService.class);
		theClock = (ClockService)lookupService (null, ClockService.class);
		runComparator = new RunComparator();
		usePerContestRunRetrieval = config.
			getBoolean(USE_PER_CONTEST_RUN_RETRIEVAL_ATTRIBUTE);
		showOnlyActiveTeams = config.
			getBoolean(SHOW_ONLY_ACTIVE_TEAMS_ATTRIBUTE, false);
		// Registered last, after every field is assigned.
		registerService (null, StandingsGeneratorService.class, this);
	}

	public Standings getStandings (String contestId)
			throws RemoteException, NoSuchEtcObjectException {
		// Uses the accept-all filter, so every run up to the clock time counts.
		return getStandings (contestId, empty_filter);
	}
	
	public Standings getStandings (String contestId, StandingsFilter filter)
			throws RemoteException, NoSuchEtcObjectException {
		log.debug
			(message("started.generating.standings", contestId));
		long startTime = System.currentTimeMillis();

		// A null filter behaves exactly like the one-argument overload.
		if (filter == null)
			filter = empty_filter;

		Contest contest = (Contest)etc
			.getObject (Contest.class, contestId);
		Challenge challenge = (Challenge)etc
			.getObject (Challenge.class, contest.getChallengeId());
		SessionRef[] sessions = contest.getSessions();

		ProblemRef[] problems;
		Clock clock = theClock.getClock (contest.getClockId());
		if (clock.getStatus() == 1) {
			// hide all problems in this clock status
			problems = new ProblemRef[0];
		}
		else {
			problems = challenge.getProblems();
		}
		
		// Each entry becomes a copy holding only name, alias and problem id, with a null challenge
		// id, so the returned standings hold no reference to the challenge's own problem objects.
		for (int i = 0; i < problems.length; ++i) {
			problems[i] = new UnboundProblemRef(problems[i]);
		}
		// One holder per session in contest order, each pre-keyed by every problem alias so put
		// never meets a missing key.
		SessionStandingsImpl[] ss = new SessionStandingsImpl[sessions.length];
		for (int i = 0; i < ss.length; ++i) {
			Session session = (Session)etc
				.getObject (Session.class, sessions[i].getSessionId());
			Party party = (Party)etc
				.getObject (Party.class, session.getPartyId());
			ss[i] = new SessionStandingsImpl (sessions[i], party, problems);
		}
		ScoringModel scoringModel = challenge.getScoringModel();

		log.debug
			(message("started.retrieving", contestId));
		Run[][] runs = new Run [sessions.length][];

		if (usePerContestRunRetrieval) {
			runs = runEnum.getRunsContest (contestId);
		}
		else {
			for (int i=0; i < sessions.length; i++) {
				runs[i] = runEnum.getRunsSession (sessions[i].getSessionId());
			}
		}

		log.debug
			(message("finished.retrieving", contestId));
		// Tracked across all sessions. The strict comparison means that on a tie the first run
		// seen wins: if sessions A then B both have accepted runs at time 500, A is reported.
		boolean haveAcceptedRuns = false;
		long lastAcceptedTime = 0;
		String lastAcceptedSessionAlias = null;
		String lastAcceptedProblemAlias = null;

		// Problem id to alias, so the latest accepted run can be reported by alias; a run on a
		// problem outside the list yields a null alias.
		Map aliasesById = new HashMap();
		for (int i = 0; i < problems.length; i++) {
			ProblemRef problem = problems[i];
			aliasesById.put(problem.getProblemId(), problem.getAlias());
		}

		int activeSessionCount = 0;
		
		boolean[] activeSession = new boolean[ss.length];

		for (int j = 0; j < sessions.length; j++) {
			boolean isActive = false;

			// form arrays of runs that have to be processed
			Arrays.sort (runs[j], runComparator);
			// The runs were sorted by time just above, so each per-problem list below is built in
			// time order and reaches the calculators that way.
			Map pruns = new HashMap();
			for (int k = 0; k < problems.length; ++k) {
				pruns.put (problems[k].getProblemId(), new ArrayList());
			}
			for (int k = 0; k < runs[j].length; ++k) {
				// A run later than the clock time, or rejected by the filter, is skipped entirely.
				// With a clock time of 3600000, a run at 3600001 neither marks the session active
				// nor can become the last accepted run.
				if (runs[j][k].getTime() <= clock.getTime()
					&& filter.accept (runs[j][k])) {
					// Later steps see only the copy's fields.
					Run run = new PublicRun (runs[j][k]);
					isActive = true;
					
					if (run.isAccepted() && lastAcceptedTime < run.getTime()) {
						lastAcceptedTime = run.getTime();
						lastAcceptedSessionAlias = sessions[j].getAlias();
						lastAcceptedProblemAlias = 
							(String)aliasesById.get (run.getProblemId());
						haveAcceptedRuns = true;
					}
					
					ArrayList psruns =
						(ArrayList)pruns.get (run.getProblemId());
					// Runs on problems outside the list, which is every run when problems are
					// hidden, are not stored, yet they still mark the session active and can set
					// the last accepted run.
					if (psruns != null) {
						psruns.add (run);
					}
				}
			}

			if (isActive) {
				++activeSessionCount;
				activeSession[j] = true;
			}
			
			// calculate problem results
			for (int i = 0; i < problems.length; i++) {
				// Each problem gets its own calculator by alias; the list passed in may be empty.
				ProblemScoreCalculator pc = scoringModel
					.getProblemCalculator (problems[i].getAlias());
				CalculationResult cr = pc.calculate
					((ArrayList)pruns.get (problems[i].getProblemId()));
				// The same list is kept with the result, so getRuns later returns exactly the runs
				// that were scored.
				ss[j].put(problems[i].getAlias(), cr,
					(ArrayList)pruns.get (problems[i].getProblemId()));
			}
		}
		
		if (this.showOnlyActiveTeams) {
			SessionStandingsImpl[] sstemp =
					new SessionStandingsImpl[activeSessionCount];
			// Compaction keeps the original order: active flags [true, false, true] give a
			// two-element array holding sessions 0 and 2.
			for (int i = 0, j = 0; i < ss.length; ++i) {
				if (activeSession[i]) {
					sstemp[j] = ss[i];
					++j;
				}
			}
			ss = sstemp;
		}
		
		// calculate session results
		SessionScoreCalculator sc = scoringModel.getSessionCalculator();
		// Each session's problem results arrive in the holder map's iteration order, not in
		// problem order.
		for (int i = 0; i < ss.length; i++) {
			ss[i].setCalculationResult (sc.calculate
				(ss[i].getCalculationResults()));
		}
		// Ranking is entirely the scoring model's comparator; ties keep the earlier order, because
		// object-array sorting is stable.
		Arrays.sort (ss, scoringModel.getComparator());

		// Stays null when no accepted run passed both checks in any session.
		RunDescription runDesc = null;
		if (haveAcceptedRuns) {
			runDesc = new RunDescirpitionImpl (
				lastAcceptedSessionAlias, lastAcceptedProblemAlias,
				lastAcceptedTime);
		}
		
		
		// The clock is copied, so the status and time in the result stay fixed even as the live
		// clock moves on.
		Standings s = new StandingsImpl (ss, contest.getName(),
			new UnboundClock (clock), problems, scoringModel.getURI(),
			runDesc
		);

		// Reused to hold the elapsed milliseconds for the log message.
		startTime = System.currentTimeMillis() - startTime;
		log.debug
			(message("generating.standings.took", contestId,
			Long.toString (startTime)));

		return s;
	}

	/**
	 * Holds the given arrays and objects as is; the getters return the same array instances, so
	 * changes to them are visible to every caller.
	 */
	private static class StandingsImpl
	implements Standings, Serializable {
		private final SessionStandings ss[];
		private final String contestName;
		private final Clock clock;
		private final ProblemRef[] problems;
		private final URI scoringModel;
		private final RunDescription lastAcceptedRun;

		public StandingsImpl (SessionStandings[] ss, String contestName,
		Clock clock, ProblemRef[] problems, URI scoringModel,
		RunDescription lastAcceptedRun) {
			this.ss = ss;
			this.contestName = contestName;
			this.clock = clock;
			this.problems = problems;
			this.scoringModel = scoringModel;
			this.lastAcceptedRun = lastAcceptedRun;
		}

		public SessionStandings[] getStandings() {
			return ss;
		}

		public String getContestName() {
			return contestName;
		}

		public Clock getClock () {
			return clock;
		}

		public ProblemRef[] getProblems() {
			return problems;
		}

		public URI getScoringModelURI() {
			return scoringModel;
		}
		
		public RunDescription getLastAcceptedRun() {
			return lastAcceptedRun;
		}
	}

	private static class SessionStandingsImpl
	implements SessionStandings, Serializable {

		/**
		 * Both fields stay null until put is called for that alias.
		 */
		private static class ProblemInfo
		implements Serializable {
			CalculationResult cr;
			List runs;
		}

		private Map problem_info;
		private final String sessionId;
		private String sessionAlias;
		private String partyName;
		private CalculationResult calculation_result;

		private static final Run[] EMPTY_RUNS = new Run[0];

		SessionStandingsImpl (SessionRef session, Party party, ProblemRef[] problems) {
			this.sessionId = session.getSessionId();
			this.sessionAlias = session.getAlias();
			this.partyName = party.getName();
			problem_info = new HashMap();

			for (int i = 0; i < problems.length; i++) {
				problem_info.put (problems[i].getAlias(), new ProblemInfo());
			}
		}

		/**
		 * The alias must be one of those given to the constructor.
		 */
		public void put(String problem_alias, CalculationResult cr, List runs) {
			ProblemInfo pi = (ProblemInfo)problem_info.get (problem_alias);
			pi.cr = cr;
			pi.runs = runs;
		}

		public void setCalculationResult (CalculationResult cr) {
			calculation_result = cr;
		}

		/**
		 * Results come in the map's iteration order, which is unspecified; an entry is null for
		 * any problem never passed to put.
		 */
		public CalculationResult[] getCalculationResults() {
			CalculationResult r[] = new CalculationResult[problem_info.size()];
			int j = 0;
			Iterator i = problem_info.values().iterator();
			while (i.hasNext()) {
				r[j] = ((ProblemInfo)i.next()).cr;
				j++;
			}
			return r;
		}

		public String getSessionId() {
			return sessionId;
		}

		public CalculationResult getCalculationResultProblem (String problem_alias) {
			return ((ProblemInfo)problem_info.get (problem_alias)).cr;
		}

		public CalculationResult getCalculationResult() {
			return calculation_result;
		}

		/**
		 * Returns a fresh array each call, or the shared empty array when no list was stored for
		 * the alias.
		 */
		public Run[] getRuns (String problem_alias) {
			List runs = ((ProblemInfo)problem_info.get (problem_alias)).runs;
			if (runs != null) {
				return (Run[])runs.toArray (new Run [runs.size()]);
			}
			else {
				return EMPTY_RUNS;
			}
		}

		public String getSessionAlias() {
			return sessionAlias;
		}

		public String getPartyName() {
			return partyName;
		}
	}

	/**
	 * Snapshot of the three clock values taken at construction.
	 */
	private static class UnboundClock
	implements Clock, Serializable {
		private final int status;
		private final long time;
		private final long length;

		public UnboundClock(Clock src) {
			status = src.getStatus();
			time = src.getTime();
			length = src.getLength();
		}

		public int getStatus() {
			return status;
		}

		public long getTime() {
			return time;
		}

		public long getLength() {
			return length;
		}
	}

	/**
	 * Copies only acceptance, session, problem, time, attempt and score; the ids, language,
	 * comment, verdicts, outcome and source site read as null, and the test number reads as 0.
	 */
	private static class PublicRun
	implements Run, Serializable {
		private final boolean accepted;
		private final String sessionId;
		private final String problemId;
		private final long time;
		private final int attempt;
		private final int score;

		public PublicRun (Run src) {
			accepted = src.isAccepted();
			sessionId = src.getSessionId();
			problemId = src.getProblemId();
			time = src.getTime();
			attempt = src.getAttempt();
			score = src.getScore();
		}

		public String getJobId() {
			return null;
		}

		public String getId() {
			return null;
		}

		public String getSessionId() {
			return sessionId;
		}

		public String getProblemId() {
			return problemId;
		}

		public String getLanguageId() {
			return null;
		}

		public String getTestComment(){
			return null;
		}
		
		public long getTime() {
			return time;
		}

		public int getAttempt() {
			return attempt;
		}
		
		public Verdict[] getTestVerdicts () {
			return null;
		}
		
		public boolean isAccepted() {
			return accepted;
		}

		public Outcome getOutcome() {
			return null;
		}
		
		public int getScore() {
			return score;
		}
		
		public int getTestNo() {
			return 0;
		}
		
		public String getSourceSite() {
			return null;
		}
	}

	/**
	 * Detached copy of a problem reference; the challenge id is always reported as null.
	 */
	private static class UnboundProblemRef
	implements ProblemRef, Serializable {
		private final String name;
		private final String alias;
		private final String problemId;

		public UnboundProblemRef (final ProblemRef src) {
			name = src.getName();
			alias = src.getAlias();
			problemId = src.getProblemId();
		}
		public String getName() {
			return name;
		}

		public String getAlias() {
			return alias;
		}

		public String getProblemId() {
			return problemId;
		}

		public String getChallengeId() {
			return null;
		}
	}
	
	private static class RunComparator
	implements Comparator {
		public int compare (final Object o1, final Object o2) {
			return compareImpl ((Run)o1, (Run)o2);
		}
		
		private int compareImpl (final Run ri1, final Run ri2) {
			// Ascending by time via the difference: times 1000 and 400 give 600, so the run at 400
			// sorts first.
			return (int)(ri1.getTime() - ri2.getTime());
		}
	}

	/**
	 * Accepts every run; used when callers pass no filter or null.
	 */
	private class EmptyFilter
	implements StandingsFilter {
		public boolean accept (final Run ri) {
			return true;
		}
	}
	
	/**
	 * Describes the latest accepted run: its session alias, its problem alias (null if the problem
	 * is outside the list) and its time.
	 */
	private static class RunDescirpitionImpl implements RunDescription, Serializable {

		public String sessionAlias, problemAlias;
		public long time;
		
		public RunDescirpitionImpl(String sessionAlias, String problemAlias, long time) {
			this.sessionAlias = sessionAlias;
			this.problemAlias = problemAlias;
			this.time = time;
		}
		
		public String getSessionAlias() {
			return sessionAlias;
		}

		public String getProblemAlias() {
			return problemAlias;
		}

		public long getTime() {
			return time;
		}
	}
}

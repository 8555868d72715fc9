/*
 * Takes a snapshot of a Standings object so it can travel through Java serialization: the
 * constructor copies the scoring model URI, contest name, clock, problem list, last accepted run
 * and one record per session. Every field is transient, so writeObject and readObject alone define
 * the stream layout. readObject must read fields in exactly the order writeObject writes them.
 * After reading, problem refs keep only alias and name, sessions keep only alias, party name and
 * results, and run lists come back empty.
 */
package pcms2.local.server;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

import pcms2.services.etc.ProblemRef;
import pcms2.services.run.Run;
import pcms2.services.scoring.CalculationResult;
import pcms2.services.scoring.RunDescription;
import pcms2.services.scoring.SessionStandings;
import pcms2.services.scoring.Standings;
import pcms2.services.site.Clock;
import pcms2.standings.generator.calc.ICPCAndIOICalculationResult;

public class SerializableStandings implements Standings, Serializable {
	private final static Run EMPTY_RUNS[] = new Run[0];
	/**
	 * Sessions are copied in source order, and all of them share the one problemRefs array, so
	 * each session's results[j] lines up with problemRefs[j].
	 */
	public SerializableStandings(Standings s) {
        scoringModel = s.getScoringModelURI();
        contestName = s.getContestName();
        clock = new SerializableClock(s.getClock());
        problemRefs = s.getProblems();
        lastAcceptedRun = s.getLastAcceptedRun();
        SessionStandings sstid[] = s.getStandings();
        sessions = new SerializableSessionsStandings[sstid.length];
        for(int i=0; i<sstid.length; ++i) {
            sessions[i] = new SerializableSessionsStandings(problemRefs, sstid[i]);
        }
	}
    /**
     * Stream layout: scoring URI, contest name, clock, problem count then alias/name pairs,
     * session count, all session aliases, all party names, one block of calculation results, then
     * an optional last-run record.
     */
    private void writeObject(ObjectOutputStream os) throws IOException {
        os.writeUTF(scoringModel.toString());
        os.writeUTF(contestName);
        clock.writeObject(os);
        os.writeInt(problemRefs.length);
        for(int i=0; i <problemRefs.length; ++i) {
            os.writeUTF(problemRefs[i].getAlias());
            os.writeUTF(problemRefs[i].getName());
        }
        os.writeInt(sessions.length);
        for(int i=0; i<sessions.length; ++i) {
            os.writeUTF(sessions[i].alias);
        }
        for(int i=0; i<sessions.length; ++i) {
            os.writeUTF(sessions[i].name);
        }
        // Results are flattened into one array of sessions * (problems + 1) entries: first every
        // session total, then one column per problem with sessions in order. With 2 sessions and 3
        // problems the array holds 8 entries: indices 0-1 are totals, 2-3 problem 0, 4-5 problem 1
        // and 6-7 problem 2.
        ICPCAndIOICalculationResult cr[] = new ICPCAndIOICalculationResult[sessions.length * (problemRefs.length + 1)];
        int l = 0;
        for(int i=0; i<sessions.length; ++i) {
            cr[l++] = sessions[i].calculationResult;
        }
        for(int j=0; j<problemRefs.length; ++j) {
            for(int i=0; i<sessions.length; ++i) {
                cr[l++] = sessions[i].results[j];
            }
        }
        ICPCAndIOICalculationResult.writeCalculationResults(os, cr);
        // A flag comes before the last accepted run so that a null value round-trips; only session
        // alias, problem alias and time are kept.
        os.writeBoolean(lastAcceptedRun != null);
        if (lastAcceptedRun != null) {
	        os.writeUTF(lastAcceptedRun.getSessionAlias());
	        os.writeUTF(lastAcceptedRun.getProblemAlias());
	        os.writeLong(lastAcceptedRun.getTime());
        }
    }
    /**
     * Mirrors writeObject step for step, so any change to the order there has to be made here too.
     */
    private void readObject(ObjectInputStream is) throws IOException {
        try {
            // If the stored text does not parse as a URI, scoringModel is left null.
            scoringModel = new URI(is.readUTF());
        } catch (URISyntaxException urise) {
        }
        contestName = is.readUTF();
        clock = new SerializableClock();
        clock.readObject(is);
        problemRefs = new ProblemRef[is.readInt()];
        for(int i=0;i <problemRefs.length; ++i) {
            problemRefs[i] = new SerializableProblemRef(is.readUTF(), is.readUTF());
        }
        sessions = new SerializableSessionsStandings[is.readInt()];
        for(int i=0; i<sessions.length; ++i) {
            // Each session is created before its fields are read, so its results array is already
            // sized from problemRefs when the result block fills it.
            sessions[i] = new SerializableSessionsStandings(problemRefs);
            sessions[i].alias = is.readUTF();
        }
        for(int i=0; i<sessions.length; ++i) {
            sessions[i].name = is.readUTF();
        }
        // Unpacks the flat array with the same index walk as writeObject, so the array must hold
        // sessions * (problems + 1) entries.
        ICPCAndIOICalculationResult cr[] = ICPCAndIOICalculationResult.readCalculationResults(is);
        int l = 0;
        for(int i=0; i<sessions.length; ++i) {
            sessions[i].calculationResult = cr[l++];
        }
        for(int j=0; j<problemRefs.length; ++j) {
            for(int i=0; i<sessions.length; ++i) {
                sessions[i].results[j] = cr[l++];
            }
        }
        lastAcceptedRun = null;
        if (is.readBoolean())
        	lastAcceptedRun = new RunDescImpl(is.readUTF(), is.readUTF(), is.readLong());
    }

	public SessionStandings[] getStandings(){
		return sessions;
	}

	public String getContestName() {
		return contestName;
	}
	public Clock getClock() {
		return clock;
	}
	public ProblemRef[] getProblems() {
		return problemRefs;
	}
	public URI getScoringModelURI() {
		return scoringModel;
	}
	public RunDescription getLastAcceptedRun() {
		return lastAcceptedRun;
	}
	private transient URI scoringModel;
	private transient String contestName;
	private transient SerializableClock clock;
	private transient ProblemRef[] problemRefs;
	/**
	 * ProblemRef rebuilt from the stream; only alias and name are stored, so the id getters throw.
	 */
	private static final class SerializableProblemRef implements ProblemRef, Serializable {
		private final String alias;
		private final String name;
		public SerializableProblemRef(String alias, String name) {
			this.alias = alias;
			this.name = name;
		}
		public String getName() {
			return name;
		}
		public String getAlias() {
			return alias;
		}
		public String getProblemId() {
			throw new UnsupportedOperationException();
		}
		public String getChallengeId() {
			throw new UnsupportedOperationException();
		}
	}

    /**
     * Read-only session view in which results[i] belongs to problems[i].
     */
    private static final class SerializableSessionsStandings implements SessionStandings {
        private String alias;
        private String name;
        private ICPCAndIOICalculationResult calculationResult;
        private ICPCAndIOICalculationResult results[];
        private ProblemRef problems[];
        public SerializableSessionsStandings(ProblemRef problems[]) {
            this.problems = problems;
            results = new ICPCAndIOICalculationResult[problems.length];
        }
        public SerializableSessionsStandings(ProblemRef problems[], SessionStandings s) {
            this(problems);
            alias = s.getSessionAlias();
            name = s.getPartyName();
            // The cast throws ClassCastException if the source session reports any other
            // CalculationResult type.
            calculationResult = (ICPCAndIOICalculationResult) s.getCalculationResult();
            for(int i=0; i<problems.length; ++i) {
                results[i] = (ICPCAndIOICalculationResult) s.getCalculationResultProblem(problems[i].getAlias());
            }
        }
        
        public String getSessionId() {
            throw new UnsupportedOperationException();
        }
    
        public String getSessionAlias() {
            return alias;
        }
        
        public String getPartyName() {
            return name;
        }
        
        /**
         * Linear search by alias over the shared problem list; an alias that is not in the list
         * yields null.
         */
        public CalculationResult getCalculationResultProblem(String problem_alias) {
            for(int i=0; i < problems.length; ++i) {
                if (problems[i].getAlias().equals(problem_alias)) {
                    return results[i];
                }
            }
            return null;
        }
        
        public CalculationResult getCalculationResult() {
            return calculationResult;
        }
        
        /**
         * Runs are not part of the snapshot, so every call returns the same shared empty array
         * whatever the alias.
         */
        public Run[] getRuns(String problem_alias) {
        	return SerializableStandings.EMPTY_RUNS;
        }
    }
    
    private transient SerializableSessionsStandings sessions[]; 
    private transient RunDescription lastAcceptedRun;
    
    /**
     * Holds the three fields of the last accepted run as read back from the stream.
     */
    private class RunDescImpl implements RunDescription {
    	public RunDescImpl(String sessionAlias, String problemAlias, long time) {
    		this.sessionAlias = sessionAlias;
    		this.problemAlias = problemAlias;
    		this.time = time;
		}
    	String sessionAlias;
    	String problemAlias;
    	long time;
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

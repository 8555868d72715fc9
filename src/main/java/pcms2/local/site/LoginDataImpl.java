/*
 * Carries a user's login details and contest problem list across Java serialization, with all
 * fields transient and a hand-written stream layout. writeObject puts a marker string first, then
 * site, login and party name, a clock snapshot, a table of distinct languages, the problems with
 * their languages given as table indexes, and finally the default contest id, contest name and
 * session id. readObject reads the same sequence back in the same order.
 */
package pcms2.local.site;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import pcms2.local.server.SerializableClock;
import pcms2.services.client.LanguageInformation;
import pcms2.services.client.LoginData;
import pcms2.services.client.ProblemInformation;
import pcms2.services.site.Clock;

public class LoginDataImpl implements LoginData, Serializable {
	public LoginDataImpl(String siteName, String login, String sessionId, String partyName, Clock clock,
			ProblemInformation[] problemsInformation, String defaultContestId, String defaultContestName) 
	{
		this.siteName = siteName;
		this.login = login;
		this.partyName = partyName;
		this.clock = clock;
		this.problems = problemsInformation;
		this.defaultContestId = defaultContestId;
		this.defaultContestName = defaultContestName;
		this.sessionId = sessionId;
	}

	public String getSite() {
		return siteName;
	}

	public String getLogin() {
		return login;
	}

	public String getSessionId() {
		return sessionId;
	}
	
	public String getPartyName() {
		return partyName;
	}

	public Clock getClock() {
		return clock;
	}

	public ProblemInformation[] getProblems() {
		return problems;
	}

	public String getDefaultContestId() {
		return defaultContestId;
	}

	public String getContestName() {
		return defaultContestName;
	}

	/**
	 * Strings go through writeUTF, which throws on null, so every string field and each language's
	 * id, name and sources mask must be non-null here.
	 */
	private void writeObject(ObjectOutputStream os) throws IOException {
		os.writeUTF("hello");
		os.writeUTF(siteName);
		os.writeUTF(login);
		os.writeUTF(partyName);
		SerializableClock sclock = new SerializableClock(clock);
		sclock.writeObject(os);
		// Languages shared by several problems are collected once, with sameness decided by
		// LanguageInformation's equals and hashCode; the set's iteration order fixes each
		// language's table index.
		Set liset = new HashSet();
		for(int i=0; i<problems.length; ++i) {
			ProblemInformation problem = problems[i];
			for(int j=0; j<problem.languages.length; ++j) {
				LanguageInformation li = problem.languages[j];
				liset.add(li);
			}
		}
		LanguageInformation[] lis = (LanguageInformation[]) liset.toArray(new LanguageInformation[liset.size()]);
		os.writeInt(lis.length);
		for(int i=0; i<lis.length; ++i) {
			LanguageInformation li = lis[i];
			os.writeUTF(li.id);
			os.writeUTF(li.name);
			os.writeUTF(li.sourcesMask);
		}
		os.writeInt(problems.length);
		for(int i=0; i<problems.length; ++i) {
			ProblemInformation problem = problems[i];
			os.writeUTF(problem.id);
			os.writeUTF(problem.alias);
			os.writeUTF(problem.name);
			os.writeInt(problem.submitMethod);
			os.writeInt(problem.languages.length);
			for(int j=0; j < problem.languages.length; ++j) {
				LanguageInformation li = problem.languages[j];
				// Writes the table position of the entry equal to this language, so a problem
				// allowing two languages emits two ints such as 0 and 2.
				for(int k=0; k<lis.length; ++k) {
					if (li.equals(lis[k])) {
						os.writeInt(k);
					}
				}
			}
		}
		os.writeUTF(defaultContestId);
		os.writeUTF(defaultContestName);
		os.writeUTF(sessionId);
	}
	private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
		// skip the stream header marker
		is.readUTF();
		siteName = is.readUTF();
		login = is.readUTF();
		partyName = is.readUTF();
		SerializableClock sclock = new SerializableClock();
		sclock.readObject(is);
		clock = sclock;
		int i;
		// The language table is rebuilt first so that the indexes read for each problem can be
		// resolved against it.
		int langNum = is.readInt();
		LanguageInformation[] lis = new LanguageInformation[langNum];
		for(i=0; i<lis.length; ++i) {
			String id = is.readUTF();
			String name = is.readUTF();
			String sourcesMask = is.readUTF();
			lis[i] = new LanguageInformation(id, name, sourcesMask);
		}
		int problemNum = is.readInt();
		problems = new ProblemInformation[problemNum];
		String id, alias, name;
		int submitMethod;
		for(i=0; i<problems.length; ++i) {
			id = is.readUTF();
			alias = is.readUTF();
			name = is.readUTF();
			submitMethod = is.readInt();
			int lnum = is.readInt();
			LanguageInformation[] languages = new LanguageInformation[lnum];
			for(int j=0; j<lnum; ++j) {
				int k = is.readInt();
				// Problems that listed the same language before writing now share one
				// LanguageInformation instance from the table.
				languages[j] = lis[k];
			}
			// The constructor takes alias before id, the reverse of the order they were read from
			// the stream.
			problems[i] = new ProblemInformation(alias, id, name, submitMethod, languages, null);
		}
		defaultContestId = is.readUTF();
		defaultContestName = is.readUTF();
		sessionId = is.readUTF();
	}
	private transient String siteName;
	private transient String login;
	private transient String partyName;
	private transient Clock clock;
	private transient ProblemInformation[] problems;
	private transient String defaultContestId;
	private transient String defaultContestName;
	private transient String sessionId;
}

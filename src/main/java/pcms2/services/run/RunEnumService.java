package pcms2.services.run;

import pcms2.framework.Service;

public interface RunEnumService
        extends Service
{
    /**
     * Runs of one session only.
     */
    Run[] getRunsSession(String sessionId);

    /**
     * One row per session, in the order of the contest's sessions.
     */
    Run[][] getRunsContest(String contestId);
}

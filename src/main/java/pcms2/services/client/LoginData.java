package pcms2.services.client;

import pcms2.services.site.Clock;

/**
 * What a logged in participant sees of the contest.
 */
public interface LoginData
{
    String getSite();

    String getLogin();

    String getSessionId();

    String getPartyName();

    Clock getClock();

    /**
     * Problems are hidden while the clock's status is 1.
     */
    ProblemInformation[] getProblems();

    String getDefaultContestId();

    String getContestName();
}

package pcms2.services.run;

import pcms2.services.Outcome;

/**
 * A submitted solution and its evaluation. The time is in milliseconds from the contest's start.
 */
public interface Run
{
    String getJobId();

    String getId();

    String getSessionId();

    String getProblemId();

    String getLanguageId();

    String getTestComment();

    /**
     * This time has the same origin as Clock.getTime and can be compared with it.
     */
    long getTime();

    int getAttempt();

    Verdict[] getTestVerdicts();

    boolean isAccepted();

    Outcome getOutcome();

    int getScore();

    int getTestNo();

    String getSourceSite();
}

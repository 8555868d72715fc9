package pcms2.services.scoring;

import java.net.URI;

import pcms2.services.etc.ProblemRef;
import pcms2.services.site.Clock;

/**
 * A contest's standings, best session first.
 */
public interface Standings
{
    SessionStandings[] getStandings();

    String getContestName();

    Clock getClock();

    ProblemRef[] getProblems();

    /**
     * Names the model the way ScoringModel.getURI does.
     */
    URI getScoringModelURI();

    /**
     * Null when no run has been accepted.
     */
    RunDescription getLastAcceptedRun();
}

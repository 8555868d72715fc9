/*
 * Gives a session's identity and party name, its per-problem and overall results, and the runs
 * behind each problem.
 */
package pcms2.services.scoring;

import pcms2.services.run.Run;

/**
 * One row of the standings.
 */
public interface SessionStandings
{
    String getSessionId();

    String getSessionAlias();

    String getPartyName();

    CalculationResult getCalculationResultProblem(String problemAlias);

    CalculationResult getCalculationResult();

    Run[] getRuns(String problemAlias);
}

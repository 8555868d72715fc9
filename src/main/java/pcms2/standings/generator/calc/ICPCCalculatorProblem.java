/*
 * Computes an ICPC-style result for one problem from its runs, taken in list order. Runs up to and
 * including the first accepted one count as attempts, and later runs are ignored. The result holds
 * accepted (0 or 1), penalty, attempts and the time of the first accepted run. An empty list gives
 * all zeros.
 */
package pcms2.standings.generator.calc;

import java.util.Iterator;
import java.util.List;

import pcms2.services.run.Run;
import pcms2.services.scoring.CalculationResult;
import pcms2.services.scoring.ProblemScoreCalculator;

public class ICPCCalculatorProblem implements ProblemScoreCalculator {

    private static final int MILLIS_IN_MIN = 60 * 1000;
    private static final int PENALTY = 20;

    public static final String ACCEPTED_CATEGORY = "accepted";
    public static final String PENALTY_CATEGORY = "penalty";
    public static final String ATTEMPTS_CATEGORY = "attempts";
    public static final String TIME_CATEGORY = "time";

    public CalculationResult calculate(List runs) {
        int attempts = 0;
        boolean accepted = false;
        int time = 0;
        Iterator i = runs.iterator();
        while (i.hasNext()) {
            Run run = (Run)i.next();
            if (run.isAccepted()) {
                if (!accepted) {
                    accepted = true;
                    time = (int)run.getTime();
                    attempts++;
                }
            } else {
                if (!accepted) {
                    attempts++;
                }
            }
        }
        ICPCAndIOICalculationResult result = new ICPCAndIOICalculationResult();
        result.setCategoryScore(ACCEPTED_CATEGORY, accepted ? 1 : 0);
        // Penalty is the accepted run's time in whole minutes plus 20 for each earlier rejected
        // attempt. For example, acceptance at 2,700,000 ms on the third attempt gives 45 + 20 * 2
        // = 85. An unsolved problem gets 0 however many attempts it had.
        result.setCategoryScore(PENALTY_CATEGORY, 
                accepted ? time/MILLIS_IN_MIN + PENALTY * (attempts - 1) : 0);
        result.setCategoryScore(ATTEMPTS_CATEGORY, attempts);
        result.setCategoryScore(TIME_CATEGORY, time);
        return result;
    }

}

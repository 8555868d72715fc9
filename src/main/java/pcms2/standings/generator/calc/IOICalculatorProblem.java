/*
 * Computes an IOI-style result for one problem from its most recent accepted run, setting accepted
 * to 1 with that run's score and time. With no accepted run, including an empty list, all three
 * categories are 0.
 */
package pcms2.standings.generator.calc;

import java.util.List;
import java.util.ListIterator;

import pcms2.services.run.Run;
import pcms2.services.scoring.CalculationResult;
import pcms2.services.scoring.ProblemScoreCalculator;

public class IOICalculatorProblem implements ProblemScoreCalculator {

    public static final String ACCEPTED_CATEGORY = "accepted";
    public static final String SCORE_CATEGORY = "score";
    public static final String TIME_CATEGORY = "time";

    public IOICalculatorProblem() {
    }

    public CalculationResult calculate(List runs) {
        ICPCAndIOICalculationResult result = new ICPCAndIOICalculationResult();
        // Iterating backward from the end of the list reaches the last accepted run first, so
        // earlier accepted runs are never read.
        for (ListIterator it = runs.listIterator(runs.size()); it.hasPrevious(); ) {
            Run run = (Run) it.previous();
            if (run.isAccepted()) {
                // only the most recent accepted run counts
                result.setCategoryScore(ACCEPTED_CATEGORY, 1);
                result.setCategoryScore(SCORE_CATEGORY, run.getScore());
                result.setCategoryScore(TIME_CATEGORY, (int)run.getTime());
                return result;
            }
        }
        result.setCategoryScore(ACCEPTED_CATEGORY, 0);
        result.setCategoryScore(SCORE_CATEGORY, 0);
        result.setCategoryScore(TIME_CATEGORY, 0);
        return result;
    }
}

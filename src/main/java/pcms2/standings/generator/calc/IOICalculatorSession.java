/*
 * Sums the scores of accepted problems into a single session score, and only the score category is
 * set on the result. Problems that were not accepted add nothing, even if they carry a score.
 */
package pcms2.standings.generator.calc;

import pcms2.services.scoring.CalculationResult;
import pcms2.services.scoring.SessionScoreCalculator;

public class IOICalculatorSession implements SessionScoreCalculator {

    public static final String PROBLEM_ACCEPTED_CATEGORY = "accepted";
    public static final String PROBLEM_SCORE_CATEGORY = "score";

    public static final String SCORE_CATEGORY = "score";
    
    public IOICalculatorSession() {
    }

    public CalculationResult calculate(CalculationResult[] problems) {
        int score = 0;
        for (int i = 0; i < problems.length; i++) {
            if (problems[i].getCategoryScore(PROBLEM_ACCEPTED_CATEGORY) != 0) {
                int pscore = problems[i].getCategoryScore(PROBLEM_SCORE_CATEGORY);
                // For accepted scores 70, -5 and 40, the total is 70 + 0 + 40 = 110.
                score += pscore < 0 ? 0 : pscore; // negative scores count as 0
            }
        }
        ICPCAndIOICalculationResult result = new ICPCAndIOICalculationResult();
        result.setCategoryScore(SCORE_CATEGORY, score);
        return result;
    }
}

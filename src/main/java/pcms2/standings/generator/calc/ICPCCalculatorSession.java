/*
 * Combines per-problem ICPC results into a session total: the count of accepted problems, the sum
 * of their penalties and the largest acceptance time among them. Problems that were not accepted
 * add nothing, so an empty array gives all zeros.
 */
package pcms2.standings.generator.calc;

import pcms2.services.scoring.CalculationResult;
import pcms2.services.scoring.SessionScoreCalculator;

public class ICPCCalculatorSession implements SessionScoreCalculator {

    public static final String PROBLEM_ACCEPTED_CATEGORY = "accepted";
    public static final String PROBLEM_PENALTY_CATEGORY = "penalty";

    public static final String SOLVED_CATEGORY = "solved";
    public static final String PENALTY_CATEGORY = "penalty";
    public static final String TIME_CATEGORY = "time";
    
    private static final String PROBLEM_TIME_CATEGORY = "time";
    
    public CalculationResult calculate(CalculationResult[] problems) {
        int solved = 0; 
        int penalty = 0;
        int time = 0;
        for (int i = 0; i < problems.length; i++) {
            if (problems[i].getCategoryScore(PROBLEM_ACCEPTED_CATEGORY) != 0) {
                solved++;
                penalty += problems[i].getCategoryScore(PROBLEM_PENALTY_CATEGORY);
                int ptime = problems[i].getCategoryScore(PROBLEM_TIME_CATEGORY);
                // Time keeps the latest acceptance rather than a sum. For accepted times of
                // 2,700,000 and 1,800,000 ms it ends at 2,700,000.
                if (time < ptime) 
                    time = ptime;
            }
        }
        ICPCAndIOICalculationResult result = new ICPCAndIOICalculationResult();
        result.setCategoryScore(SOLVED_CATEGORY, solved);
        result.setCategoryScore(PENALTY_CATEGORY, penalty);
        result.setCategoryScore(TIME_CATEGORY, time);
        return result;
    }

}

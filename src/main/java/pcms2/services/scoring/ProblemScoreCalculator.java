package pcms2.services.scoring;

import java.util.List;

/**
 * Scores one session's runs on one problem, given in time order.
 */
public interface ProblemScoreCalculator
{
    /**
     * The shown models hand out a new calculator per call, so calculate may keep state.
     */
    CalculationResult calculate(List runs);
}

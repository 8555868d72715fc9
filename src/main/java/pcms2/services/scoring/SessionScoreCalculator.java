package pcms2.services.scoring;

/**
 * Scores a session from its problems' results.
 */
public interface SessionScoreCalculator
{
    /**
     * This takes the results as ProblemScoreCalculator gives them.
     */
    CalculationResult calculate(CalculationResult[] problems);
}

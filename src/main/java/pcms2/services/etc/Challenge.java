package pcms2.services.etc;

import pcms2.services.scoring.ScoringModel;

/**
 * A contest's problems and the way they are scored.
 */
public interface Challenge
{
    ProblemRef[] getProblems();

    /**
     * The model scores the problems listed by getProblems.
     */
    ScoringModel getScoringModel();
}

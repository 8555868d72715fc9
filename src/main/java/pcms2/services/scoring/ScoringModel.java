package pcms2.services.scoring;

import java.net.URI;
import java.util.Comparator;

/**
 * How a contest is scored: the calculators, the order of sessions, and a URI naming the model.
 */
public interface ScoringModel
{
    /**
     * The alias lets a model score each problem differently; the ICPC and IOI models ignore it.
     */
    ProblemScoreCalculator getProblemCalculator(String problemAlias);

    SessionScoreCalculator getSessionCalculator();

    /**
     * Orders SessionStandings, best first.
     */
    Comparator getComparator();

    URI getURI();
}

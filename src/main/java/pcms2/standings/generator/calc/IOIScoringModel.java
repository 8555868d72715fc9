/*
 * Ties the IOI calculators and comparator to the ScoringModel interface under a fixed URN. Each
 * getter builds a new instance on every call.
 */
package pcms2.standings.generator.calc;

import java.net.URI;
import java.util.Comparator;

import pcms2.services.scoring.ProblemScoreCalculator;
import pcms2.services.scoring.ScoringModel;
import pcms2.services.scoring.SessionScoreCalculator;

/**
 * The IOI rules: IOICalculatorProblem, IOICalculatorSession and IOIComparator.
 */
public class IOIScoringModel implements ScoringModel {

    private static final URI MODEL_URI = URI.create("urn:scoring-model:ioi");

    /**
     * The problem alias is ignored, so every problem gets the same kind of calculator.
     */
    public ProblemScoreCalculator getProblemCalculator(String problemAlias) {
        return new IOICalculatorProblem();
    }

    public SessionScoreCalculator getSessionCalculator() {
        return new IOICalculatorSession();
    }

    public Comparator getComparator() {
        return new IOIComparator();
    }

    public URI getURI() {
        return MODEL_URI;
    }
}

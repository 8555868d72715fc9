/*
 * Ties the ICPC calculators and comparator to the ScoringModel interface under a fixed URN. Each
 * getter builds a new instance on every call.
 */
package pcms2.standings.generator.calc;

import java.net.URI;
import java.util.Comparator;

import pcms2.services.scoring.ProblemScoreCalculator;
import pcms2.services.scoring.ScoringModel;
import pcms2.services.scoring.SessionScoreCalculator;

/**
 * The ICPC rules: ICPCCalculatorProblem, ICPCCalculatorSession and ICPCComparator.
 */
public class ICPCScoringModel implements ScoringModel {

    private static final URI MODEL_URI = URI.create("urn:scoring-model:icpc");

    /**
     * The problem alias is ignored, so every problem gets the same kind of calculator.
     */
    public ProblemScoreCalculator getProblemCalculator(String problemAlias) {
        return new ICPCCalculatorProblem();
    }

    public SessionScoreCalculator getSessionCalculator() {
        return new ICPCCalculatorSession();
    }

    public Comparator getComparator() {
        return new ICPCComparator();
    }

    public URI getURI() {
        return MODEL_URI;
    }
}

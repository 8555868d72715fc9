/*
 * Orders session standings for an IOI table by total score, highest first, and breaks equal scores
 * by session alias in natural String order.
 */
package pcms2.standings.generator.calc;

import java.util.Comparator;

import pcms2.services.scoring.CalculationResult;
import pcms2.services.scoring.SessionStandings;

public class IOIComparator implements Comparator {

    public static final String SCORE_CATEGORY = "score";
    
    private int compareSessions(SessionStandings s1, SessionStandings s2) {
        CalculationResult cr1 = s1.getCalculationResult();
        CalculationResult cr2 = s2.getCalculationResult();
        int p1 = cr1.getCategoryScore(SCORE_CATEGORY);
        int p2 = cr2.getCategoryScore(SCORE_CATEGORY);
        if (p1 != p2)  // "score" is opposite-order category
            return  (p2 - p1);
        return s1.getSessionAlias().compareTo(s2.getSessionAlias());
    }

    public int compare(Object o1, Object o2) {
        // Both arguments must be SessionStandings, or the cast throws ClassCastException.
        return compareSessions((SessionStandings)o1, (SessionStandings)o2);
    }
}

/*
 * Orders session standings for an ICPC table. More problems solved rank first, then a lower total
 * penalty, then an earlier last acceptance time. Remaining ties fall back to the session alias in
 * natural String order.
 */
package pcms2.standings.generator.calc;

import java.util.Comparator;

import pcms2.services.scoring.CalculationResult;
import pcms2.services.scoring.SessionStandings;

public class ICPCComparator implements Comparator {

    public static final String SOLVED_CATEGORY = "solved";
    public static final String PENALTY_CATEGORY = "penalty";
    public static final String TIME_CATEGORY = "time";

    private int compareSessions(SessionStandings s1, SessionStandings s2) {
    CalculationResult cr1 = s1.getCalculationResult();
    CalculationResult cr2 = s2.getCalculationResult();
    int p1 = cr1.getCategoryScore(SOLVED_CATEGORY);
    int p2 = cr2.getCategoryScore(SOLVED_CATEGORY);
    if (p1 != p2) // "solved" is an opposite-order category
        return (p2 - p1);
    p1 = cr1.getCategoryScore(PENALTY_CATEGORY);
    p2 = cr2.getCategoryScore(PENALTY_CATEGORY);
    if (p1 != p2) // "penalty" is a normal-order category
        return (p1 - p2);
    // Time breaks penalty ties: when solved and penalty are equal, the session whose latest
    // accepted problem came earlier ranks ahead.
    p1 = cr1.getCategoryScore(TIME_CATEGORY);
    p2 = cr2.getCategoryScore(TIME_CATEGORY);
    if (p1 != p2)
        return (p1 - p2);
    return s1.getSessionAlias().compareTo(s2.getSessionAlias());
    }

    public int compare(Object o1, Object o2) {
        // Both arguments must be SessionStandings, or the cast throws ClassCastException.
        return compareSessions((SessionStandings)o1, (SessionStandings)o2);
    }

}

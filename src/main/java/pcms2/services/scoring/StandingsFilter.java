package pcms2.services.scoring;

import pcms2.services.run.Run;

/**
 * Chooses the runs that count in the standings.
 */
public interface StandingsFilter
{
    /**
     * A run given false is left out of every score.
     */
    boolean accept(Run run);
}

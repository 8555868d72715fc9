/*
 * Builds the Standings of the contest with the given id; an unknown id raises
 * NoSuchEtcObjectException.
 */
package pcms2.services.scoring;

import java.rmi.RemoteException;

import pcms2.framework.Service;
import pcms2.services.etc.NoSuchEtcObjectException;

public interface StandingsGeneratorService
        extends Service
{
    /**
     * Every run counts, with no filter.
     */
    Standings getStandings(String contestId)
            throws RemoteException, NoSuchEtcObjectException;

    /**
     * Only runs the filter accepts count.
     */
    Standings getStandings(String contestId, StandingsFilter filter)
            throws RemoteException, NoSuchEtcObjectException;
}

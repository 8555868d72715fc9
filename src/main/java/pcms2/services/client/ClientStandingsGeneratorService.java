package pcms2.services.client;

import java.io.Serializable;
import java.rmi.RemoteException;

import pcms2.framework.Service;
import pcms2.services.scoring.Standings;

public interface ClientStandingsGeneratorService
        extends Service
{
    /**
     * Refused credentials raise AuthorizationFailedException instead of returning null.
     */
    StandingsEx getStandings(LoginPassword loginPassword)
            throws AuthorizationFailedException, RemoteException;


    /**
     * Standings with the note shown while they are frozen (null when they are not) and the
     * refresh period the server recommends (0 for none).
     */
    class StandingsEx
            implements Serializable
    {
        public final Standings standings;

        public final String frozenNote;

        /**
         * StandingsEx is Serializable so it can travel as the remote result. All three fields are
         * final, so each new state needs a new instance.
         */
        public final long refreshPeriod;


        public StandingsEx(Standings standings, String frozenNote, long refreshPeriod)
        {
            this.standings = standings;
            this.frozenNote = frozenNote;
            this.refreshPeriod = refreshPeriod;
        }
    }
}

package pcms2.services.etc;

/**
 * A party's participation in a contest.
 */
public interface Session
{
    /**
     * This is an id that EtcService resolves to a Party.
     */
    String getPartyId();
}

/*
 * A contest's name, its challenge and clock ids, and its sessions.
 */
package pcms2.services.etc;

public interface Contest
{
    String getName();

    String getChallengeId();

    String getClockId();

    SessionRef[] getSessions();
}

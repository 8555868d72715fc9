/*
 * The reduced run that Standings gives as its last accepted run.
 */
package pcms2.services.scoring;

public interface RunDescription
{
    String getSessionAlias();

    String getProblemAlias();

    long getTime();
}

/*
 * Pairs a session id with the alias it is listed under.
 */
package pcms2.services.etc;

public interface SessionRef
{
    String getSessionId();

    String getAlias();
}

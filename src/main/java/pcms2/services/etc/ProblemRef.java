/*
 * A problem's name, alias and id, and the challenge it belongs to.
 */
package pcms2.services.etc;

public interface ProblemRef
{
    String getName();

    String getAlias();

    String getProblemId();

    String getChallengeId();
}

package pcms2.services.run;

/**
 * The verdict on one test of a run.
 */
public interface Verdict
{
}

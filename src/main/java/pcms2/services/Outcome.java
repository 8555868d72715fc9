package pcms2.services;

/**
 * The outcome of a run's evaluation.
 */
public interface Outcome
{
}

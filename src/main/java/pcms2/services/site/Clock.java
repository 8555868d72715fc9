package pcms2.services.site;

/**
 * A contest clock. Status 1: not started (problems are hidden), 2: running, 3: paused, 4: over.
 * Time and length are in milliseconds from the contest's start.
 */
public interface Clock
{
    int getStatus();

    /**
     * Compare with getLength to see how much of the contest is left.
     */
    long getTime();

    long getLength();
}

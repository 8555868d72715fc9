/*
 * Callbacks for a thread's start and end. BaseComponent treats a non-null exception in
 * threadFinished as a failure and restarts.
 */
package pcms2.framework;

public interface ThreadStateListener
{
    void threadStarted(IThread thread);

    void threadFinished(IThread thread, Throwable exception);
}

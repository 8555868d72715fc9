/*
 * Thread handle whose methods match java.lang.Thread's, so a Thread subclass can implement it;
 * joinForce waits without throwing InterruptedException.
 */
package pcms2.framework;

public interface IThread
{
    String getName();

    void interrupt();

    boolean isInterrupted();

    boolean isAlive();

    void join(long millis)
            throws InterruptedException;

    void join(long millis, int nanos)
            throws InterruptedException;

    void join()
            throws InterruptedException;

    void joinForce();
}

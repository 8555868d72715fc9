package pcms2.services.client;

import pcms2.framework.Service;

/**
 * Counts the client's remote calls and bytes per method, and keeps the server's address and
 * connection state.
 */
public interface ClientStatisticsService
        extends Service
{
    void reportCall(String method);

    /**
     * Bytes are counted under the same method name that reportCall takes.
     */
    void reportSent(String method, long bytes);

    void reportReceived(String method, long bytes);

    void reportServer(String server);

    void reportConnected(boolean connected);

    /**
     * These are the names that the per-method getters accept.
     */
    String[] getMethods();

    int getCallCount(String method);

    long getSent(String method);

    long getReceived(String method);

    long getSent();

    long getReceived();

    String getServer();

    boolean isConnected();

    void addListener(StatisticsListener listener);


    interface StatisticsListener
    {
        void statisticsChanged();
    }
}

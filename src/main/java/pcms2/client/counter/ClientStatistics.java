package pcms2.client.counter;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.ConfigurationException;
import pcms2.services.client.ClientStatisticsService;

/**
 * <p>Description: Class implementing ClientStatisticsService interface.
 * Keeps all information about current usage of network as well
 * connection state.
 * </p>
 */
public class ClientStatistics extends BaseComponent implements
        ClientStatisticsService {
    /**
     * Map containing sent bytes per method. Should be locked for
     * read access.
     */
    private Map transferred;

    /**
     * Map containing received bytes per method. Should be locked for read
     * access.
     */
    private Map received;

    /**
     * Remote method call statistics.
     */
    private Map called;

    /**
     * Server name. Should be locked for read access.
     */
    private String server;

    /**
     * PCMS2 connection state. Should be locked for read access.
     */
    private boolean connected;

    /**
     * Keep track of sent bytes total.
     */
    private long totalSent;

    /**
     * Keep track of received bytes total.
     */
    private long totalReceived;

    /**
     * List of listeners.
     */
    private List listeners;

    /**
     * @see pcms2.framework.BaseComponent#activate()
     */
    protected void activate() throws IOException, ConfigurationException {
        // All maps start empty, so every per-method getter returns 0 until the first report for
        // that method arrives.
        transferred = new HashMap();
        received = new HashMap();
        called = new HashMap();
        listeners = new CopyOnWriteArrayList();
        totalSent = 0;
        totalReceived = 0;

        // Registered only after the maps and the listener list exist, so no caller can reach a
        // null field through the service.
        registerService(null, ClientStatisticsService.class, this);
    }

    /**
     * @see pcms2.services.client.ClientStatisticsService#reportSent(java.lang.String,long)
     */
    public void reportSent(String method, long bytes) {
        // The lookup, the insert and both counters change under one lock, so two threads reporting
        // a new method never create two counters for it.
        synchronized (this) {
            MutableLong tr = (MutableLong) transferred.get(method);

            if (tr == null) {
                tr = new MutableLong(0);
                transferred.put(method, tr);
            }

            // Bytes are added exactly as given, with no check on the sign, so a negative report
            // lowers both the method total and the overall total.
            tr.add(bytes);
            totalSent += bytes;
        }

        // Listeners are called outside the lock, so a listener that reads statistics back through
        // the getters does not block other reporters while it runs.
        notifyListeners();
    }

    /**
     * @see pcms2.services.client.ClientStatisticsService#reportReceived(java.lang.String,long)
     */
    public void reportReceived(String method, long bytes) {
        synchronized (this) {
            MutableLong tr = (MutableLong) received.get(method);

            if (tr == null) {
                tr = new MutableLong(0);
                received.put(method, tr);
            }

            tr.add(bytes);
            totalReceived += bytes;
        }

        notifyListeners();
    }

    /**
     * @see pcms2.services.client.ClientStatisticsService#getReceived(java.lang.String)
     */
    public long getReceived(String method) {
        synchronized (this) {
            MutableLong tr = (MutableLong) received.get(method);

            if (tr == null) {
                return 0;
            } else {
                return tr.getValue();
            }
        }
    }

    /**
     * @see pcms2.services.client.ClientStatisticsService#getMethods()
     */
    public String[] getMethods() {
        synchronized (this) {
            // The result is the union of all three maps, so a method that was only called, or only
            // received data, is still listed once.
            Set methodsSet = new HashSet(transferred.keySet());
            methodsSet.addAll(received.keySet());
            methodsSet.addAll(called.keySet());

            // The array is a fresh copy built under the lock, so later reports never change what
            // the caller holds.
            String[] methods = (String[]) methodsSet.toArray(new String[methodsSet
                    .size()]);

            return methods;
        }
    }

    /**
     * @see pcms2.services.client.ClientStatisticsService#getSent(java.lang.String)
     */
    public long getSent(String method) {
        synchronized (this) {
            MutableLong tr = (MutableLong) transferred.get(method);

            if (tr == null) {
                return 0;
            } else {
                return tr.getValue();
            }
        }
    }

    /**
     * @see pcms2.services.client.ClientStatisticsService#reportServer(java.lang.String)
     */
    public void reportServer(String server) {
        synchronized (this) {
            this.server = server;
        }

        notifyListeners();
    }

    /**
     * @see pcms2.services.client.ClientStatisticsService#getServer()
     */
    public String getServer() {
        synchronized (this) {
            return server;
        }
    }

    /**
     * @see pcms2.services.client.ClientStatisticsService#reportConnected(boolean)
     */
    public void reportConnected(boolean connected) {
        synchronized (this) {
            this.connected = connected;
        }

        notifyListeners();
    }

    /**
     * @see pcms2.services.client.ClientStatisticsService#isConnected()
     */
    public boolean isConnected() {
        synchronized (this) {
            return connected;
        }
    }

    /**
     * @see pcms2.services.client.ClientStatisticsService#addListener(StatisticsListener)
     */
    public void addListener(StatisticsListener listener) {
        // The list is copied on each add, so notifyListeners walks the listeners it started with.
        listeners.add(listener);
    }

    /**
     * @see pcms2.services.client.ClientStatisticsService#getReceived()
     */
    public long getReceived() {
        synchronized (this) {
            return totalReceived;
        }
    }

    /**
     * @see pcms2.services.client.ClientStatisticsService#getSent()
     */
    public long getSent() {
        synchronized (this) {
            return totalSent;
        }
    }

    /**
     * @see pcms2.services.client.ClientStatisticsService#reportCall(java.lang.String)
     */
    public void reportCall(String method) {
        synchronized (this) {
            MutableLong tr = (MutableLong) called.get(method);

            if (tr == null) {
                tr = new MutableLong(0);
                called.put(method, tr);
            }

            // Each call counts as one, so the stored value is a call count rather than a byte
            // total.
            tr.add(1);
        }

        notifyListeners();
    }

    /**
     * @see pcms2.services.client.ClientStatisticsService#getCallCount(java.lang.String)
     */
    public int getCallCount(String method) {
        synchronized (this) {
            MutableLong tr = (MutableLong) called.get(method);

            if (tr == null) {
                return 0;
            } else {
                // The stored count is a long and the cast keeps only its low 32 bits, so a count
                // above Integer.MAX_VALUE comes back wrong.
                return (int) tr.getValue();
            }
        }
    }

    /**
     * Notify all listeners.
     */
    private void notifyListeners() {
        // This runs on the thread that made the report, not on the Swing event thread.
        for (Iterator it = listeners.iterator(); it.hasNext();) {
            StatisticsListener statisticsListener = (StatisticsListener) it
                    .next();

            statisticsListener.statisticsChanged();
        }

    }

    /**
     * Just to make live easily. Mutable long object.
     */
    private static final class MutableLong {
        /**
         * The counter is not synchronized itself and relies on the enclosing instance's lock for
         * every read and write.
         */
        private long value;

        public MutableLong(long l) {
            this.value = l;
        }

        public void setValue(long l) {
            this.value = l;
        }

        public long getValue() {
            return value;
        }

        /**
         * adds l to current count.
         */
        public void add(long l) {
            this.value += l;
        }
    }
}

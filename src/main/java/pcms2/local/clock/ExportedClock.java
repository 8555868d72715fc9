/*
 * Fixed snapshot of a clock's id, status, time and length, set once in the constructor and
 * serializable for transfer; it has no configuration and returns itself as its up-to-date value.
 */
package pcms2.local.clock;

import java.io.Serializable;

import pcms2.framework.config.Configuration;
import pcms2.services.site.Clock;

public class ExportedClock implements Clock, Serializable {

    private int status;
    private long time;
    private long length;
    private String id;

    public ExportedClock(String id, int status, long time, long length) {
        this.id = id;
        this.status = status;
        this.time = time;
        this.length = length;
    }

    public Configuration getConfiguration() {
        return null;
    }

    public String getId() {
        return id;
    }

    // Service Implementation
    // ======================
    public int getStatus() {
        return status;
    }

    public long getTime() {
        return time;
    }

    public long getLength() {
        return length;
    }

    /**
     * No setters exist, so the snapshot itself is already the current value.
     */
    public Object getUptodate() throws java.rmi.RemoteException {
        return this;
    }
}

/*
 * Copies status, time and length from any Clock into plain fields, and writes or reads them on
 * object streams as status in one byte followed by the two longs.
 */
package pcms2.local.server;

import pcms2.services.site.Clock;

public final class SerializableClock
        implements Clock {

    private int status;
    long time;
    long length;

    /**
     * The no-argument constructor leaves every value at zero.
     */
    public SerializableClock() {

    }

    public SerializableClock(Clock clock) {
        status = clock.getStatus();
        time = clock.getTime();
        length = clock.getLength();
    }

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
     * The field order here must match the reads in readObject.
     */
    public void writeObject(java.io.ObjectOutputStream os)
            throws java.io.IOException {
        os.writeByte(status);
        os.writeLong(time);
        os.writeLong(length);
    }

    public void readObject(java.io.ObjectInputStream is)
            throws java.io.IOException {
        status = is.readByte();
        time = is.readLong();
        length = is.readLong();
    }
}

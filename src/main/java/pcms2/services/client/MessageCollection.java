package pcms2.services.client;

import java.io.Serializable;
import java.util.List;

/**
 * A participant's messages, a fingerprint of their state and the refresh period the server
 * recommends (0 for none).
 */
public class MessageCollection
        implements Serializable
{
    /**
     * Equal fingerprints stand for equal message state.
     */
    public final long fingerPrint;

    /**
     * The List is raw, so nothing enforces the type of its elements.
     */
    public final List messages;

    public final long refreshPeriod;


    public MessageCollection(long fingerPrint, List messages, long refreshPeriod)
    {
        this.fingerPrint = fingerPrint;
        this.messages = messages;
        this.refreshPeriod = refreshPeriod;
    }
}

package pcms2.local.server;

import java.io.Serializable;
import java.rmi.RemoteException;

import pcms2.framework.SignalledException;
import pcms2.services.client.Message;

/**
 * AnchoredMessage is an extension of Message.
 * It holds information about message
 * (String, time, confirmation) and about anchor
 * used to confirm this message.
 *
 */

public class AnchoredMessage
        implements Message, Serializable {

    /////////////////////////////////////////////////////////////////////
    //  Data
    /////////////////////////////////////////////////////////////////////

    private final String message;
    private final long time;
    protected boolean confirmed;
    protected final String anchor;

    /////////////////////////////////////////////////////////////////////
    //  Constructors
    /////////////////////////////////////////////////////////////////////

    public AnchoredMessage(Message msg, String anchor) {
        // The fields are copied from msg once, so later changes to msg do not show here.
        this.message = msg.getMessage();
        this.time = msg.getTime();
        // confirm() below is empty, so this flag keeps the value it was built with. Confirmation
        // goes through the anchor handed back to the server.
        this.confirmed = msg.isConfirmed();
        this.anchor = anchor;
    }

    public String getMessage() {
        return message;
    }

    public long getTime() {
        return time;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    /**
     * Confirm cannot be executed at AnchoredMessage
     * object.
     */
    public void confirm() throws SignalledException, RemoteException {
    }

    /**
     * Returns anchor of this AnchoredMessage.
     */

    public String getAnchor() {
        // The anchor is the only handle the client can use to confirm the original message.
        return anchor;
    }

}

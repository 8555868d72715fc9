package pcms2.services.client;

import java.rmi.RemoteException;

import pcms2.framework.SignalledException;

/**
 * A message to a participant; the time is in epoch milliseconds.
 */
public interface Message
{
    String getMessage();

    long getTime();

    boolean isConfirmed();

    /**
     * The call can fail remotely, so isConfirmed changes only after confirm returns.
     */
    void confirm()
            throws SignalledException, RemoteException;
}

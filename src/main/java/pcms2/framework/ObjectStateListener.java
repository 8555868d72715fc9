/*
 * Callback for when a watched bound object stops; BaseComponent responds by requesting an
 * immediate restart.
 */
package pcms2.framework;

import java.rmi.RemoteException;

public interface ObjectStateListener
{
    void objectStopped(BoundObject object)
            throws RemoteException;
}

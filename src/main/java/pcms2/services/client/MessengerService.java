/*
 * Fetches a participant's messages, using the login and password given.
 */
package pcms2.services.client;

import java.rmi.RemoteException;

import pcms2.framework.Service;

public interface MessengerService
        extends Service
{
    MessageCollection getMessages(LoginPassword loginPassword)
            throws AuthorizationFailedException, RemoteException;
}

package pcms2.services.client;

import java.rmi.RemoteException;

import pcms2.framework.Service;

/**
 * A refusal comes back as false, where the other services throw AuthorizationFailedException.
 */
public interface LoginService
        extends Service
{
    /**
     * True when the login and password are accepted.
     */
    boolean login(LoginPassword loginPassword)
            throws RemoteException;
}

/*
 * Fetches the contest as a participant sees it, using that participant's login and password.
 */
package pcms2.services.client;

import java.rmi.RemoteException;

import pcms2.framework.Service;

public interface LoginDataService
        extends Service
{
    LoginData getLoginData(LoginPassword loginPassword)
            throws RemoteException, AuthorizationFailedException;
}

package pcms2.services.client;

import pcms2.framework.Service;

/**
 * The credentials the client is logged in with.
 */
public interface ClientInformationService
        extends Service
{
    /**
     * These are the credentials passed to the remote services on each call.
     */
    LoginPassword getLoginPassword();

    /**
     * Asks the user to log in again.
     */
    void reLogin();
}

package pcms2.services.client;

/**
 * The login and password were not accepted.
 */
public class AuthorizationFailedException
        extends Exception
{
    public AuthorizationFailedException()
    {
        super();
    }

    public AuthorizationFailedException(LoginPassword loginPassword)
    {
        // The message names the login only, never the password.
        super("Authorization failed for login " + loginPassword.login);
    }
}

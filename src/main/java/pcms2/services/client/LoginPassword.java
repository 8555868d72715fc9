package pcms2.services.client;

import java.io.Serializable;

/**
 * The credentials a participant logs in with.
 */
public class LoginPassword
        implements Serializable
{
    /**
     * Serializable, so it can be passed with every remote call that takes credentials.
     */
    public final String login;

    public final String password;


    public LoginPassword(String login, String password)
    {
        this.login = login;
        this.password = password;
    }
}

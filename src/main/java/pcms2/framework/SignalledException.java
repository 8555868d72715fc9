/*
 * Checked RemoteException that BaseComponent.checkSignalled throws when the context reports a
 * signal.
 */
package pcms2.framework;

import java.rmi.RemoteException;

public class SignalledException
        extends RemoteException
{
    public SignalledException()
    {
        super();
    }

    public SignalledException(String s)
    {
        super(s);
    }
}

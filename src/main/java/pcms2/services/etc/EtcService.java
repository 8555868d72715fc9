package pcms2.services.etc;

import java.rmi.RemoteException;

import pcms2.framework.Service;

/**
 * Contest data by kind and id: Contest, Challenge, Session, Party.
 */
public interface EtcService
        extends Service
{
    /**
     * Callers cast the result to the kind they asked for. An unknown id raises
     * NoSuchEtcObjectException.
     */
    Object getObject(Class type, String id)
            throws RemoteException, NoSuchEtcObjectException;
}

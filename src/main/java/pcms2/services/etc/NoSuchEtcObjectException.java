package pcms2.services.etc;

/**
 * No contest data of that kind has that id.
 */
public class NoSuchEtcObjectException
        extends Exception
{
    /**
     * The message names the missing id or kind.
     */
    public NoSuchEtcObjectException(String message)
    {
        super(message);
    }
}

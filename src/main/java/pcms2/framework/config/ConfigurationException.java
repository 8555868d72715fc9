package pcms2.framework.config;

/**
 * A configuration value is missing or cannot be read.
 */
public class ConfigurationException
        extends Exception
{
    public ConfigurationException(String message)
    {
        super(message);
    }

    /**
     * Wraps a failure from elsewhere; the message is taken from the cause.
     */
    public ConfigurationException(Throwable cause)
    {
        super(cause);
    }
}

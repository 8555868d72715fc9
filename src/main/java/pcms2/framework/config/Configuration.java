package pcms2.framework.config;

/**
 * A node of a configuration tree: named attributes and typed children. Every getter without a
 * default throws ConfigurationException when the attribute is absent; every getter throws it when
 * the value does not parse.
 */
public interface Configuration
{
    /**
     * A present value is returned as stored, without trimming.
     */
    String getString(String name)
            throws ConfigurationException;

    /**
     * This is the only getter that never throws; a missing attribute gives defaultValue.
     */
    String getString(String name, String defaultValue);

    int getInt(String name)
            throws ConfigurationException;

    /**
     * A present value that does not parse throws even though a default is given.
     */
    int getInt(String name, int defaultValue)
            throws ConfigurationException;

    boolean getBoolean(String name)
            throws ConfigurationException;

    boolean getBoolean(String name, boolean defaultValue)
            throws ConfigurationException;

    /**
     * A duration in milliseconds, written as framework.util.Duration reads it.
     */
    long getDuration(String name)
            throws ConfigurationException;

    long getDuration(String name, long defaultValue)
            throws ConfigurationException;

    /**
     * True for any present attribute, whatever its value.
     */
    boolean hasAttribute(String name);

    /**
     * The children whose element name equals type, in document order.
     */
    Configuration[] getChildrenByType(String type);
}

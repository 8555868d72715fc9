/*
 * Implements every Configuration getter over two hooks: an attribute map from names to string
 * values, and a collection of child configurations. The typed getters read through getString, so a
 * missing attribute and an unparsable one both raise ConfigurationException. The getters with a
 * default check hasAttribute first and parse only when the key is present, so a malformed value
 * still throws instead of falling back.
 */
package pcms2.framework.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import pcms2.framework.util.Duration;

/**
 * Configuration getters on top of an attribute map and a child collection. toString() names the
 * node's location, and every error message names the attribute and that location.
 */
public abstract class AbstractConfiguration
        implements Configuration
{
    /**
     * getChildrenByType picks a child when that child's value of this attribute equals the
     * requested type.
     */
    private static final String TYPE_ATTRIBUTE = "urn:pcms2:framework:type";


    /**
     * Values must be Strings, since getString casts them.
     */
    public abstract Map getAttributesMap();

    /**
     * Elements must be Configuration instances, since getChildrenByType casts each one.
     */
    public abstract Collection getChildrenCollection();


    public boolean hasAttribute(String name)
    {
        // A key mapped to null counts as present here, yet getString treats it as missing, so the
        // defaulted getters throw for such a key instead of returning the default.
        return getAttributesMap().containsKey(name);
    }

    public String getString(String name)
            throws ConfigurationException
    {
        String value = (String) getAttributesMap().get(name);
        if (value == null)
            throw new ConfigurationException("Attribute '" + name + "' is missing in " + this);
        return value;
    }

    public String getString(String name, String defaultValue)
    {
        String value = (String) getAttributesMap().get(name);
        return value == null ? defaultValue : value;
    }

    public int getInt(String name)
            throws ConfigurationException
    {
        String value = getString(name);
        try {
            // Surrounding spaces are dropped, so " 42 " gives 42, while "4.2" or an empty value is
            // reported as unparsable.
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e) {
            throw unparsable(name, value);
        }
    }

    public int getInt(String name, int defaultValue)
            throws ConfigurationException
    {
        return hasAttribute(name) ? getInt(name) : defaultValue;
    }

    public boolean getBoolean(String name)
            throws ConfigurationException
    {
        // After trimming, only exact lowercase "true" or "false" is accepted; "True" or "yes"
        // throws.
        String value = getString(name).trim();
        if (value.equals("true"))
            return true;
        if (value.equals("false"))
            return false;
        throw unparsable(name, value);
    }

    public boolean getBoolean(String name, boolean defaultValue)
            throws ConfigurationException
    {
        return hasAttribute(name) ? getBoolean(name) : defaultValue;
    }

    public long getDuration(String name)
            throws ConfigurationException
    {
        String value = getString(name);
        try {
            // For example, "5m" gives 300000.
            return Duration.parseMillis(value);
        }
        catch (IllegalArgumentException e) {
            throw unparsable(name, value);
        }
    }

    public long getDuration(String name, long defaultValue)
            throws ConfigurationException
    {
        return hasAttribute(name) ? getDuration(name) : defaultValue;
    }

    public Configuration[] getChildrenByType(String type)
    {
        List children = new ArrayList();
        for (Iterator it = getChildrenCollection().iterator(); it.hasNext(); ) {
            Configuration child = (Configuration) it.next();
            // A child without the type attribute yields null here and is never selected.
            if (type.equals(child.getString(TYPE_ATTRIBUTE, null)))
                children.add(child);
        }
        return (Configuration[]) children.toArray(new Configuration[children.size()]);
    }

    private ConfigurationException unparsable(String name, String value)
    {
        // The message includes this node's toString, which gives its location.
        return new ConfigurationException("Attribute '" + name + "' in " + this + " has a wrong value: " + value);
    }
}

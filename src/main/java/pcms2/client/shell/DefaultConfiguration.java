/*
 * Stores a configuration node as an attribute map and an ordered child list, and exposes both to
 * AbstractConfiguration through its two getters; toString gives the node's location path.
 */
package pcms2.client.shell;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import pcms2.framework.config.AbstractConfiguration;
import pcms2.framework.config.Configuration;

public class DefaultConfiguration
        extends AbstractConfiguration
{
    private final String location;

    private final List children;

    private final Map attributes;


    public DefaultConfiguration(String name, String location)
    {
        this.location = location;
        this.children = new LinkedList();
        this.attributes = new HashMap();
        // The element type is kept as an ordinary attribute under this key, so a later
        // setAttribute with the same key replaces it.
        attributes.put("urn:pcms2:framework:type", name);
    }

    public void setAttribute(String name, String value)
    {
        attributes.put(name, value);
    }

    public void addChild(Configuration node)
    {
        children.add(node);
    }

    public String toString()
    {
        return location;
    }

    /**
     * Returns the internal map itself, not a copy; the child getter does the same with the list.
     */
    public Map getAttributesMap()
    {
        return attributes;
    }

    public Collection getChildrenCollection()
    {
        return children;
    }
}

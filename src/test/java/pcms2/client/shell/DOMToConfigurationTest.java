/*
 * Parses an XML string into a DOM and converts its root into a Configuration located as
 * "client.xml". The tests read that configuration through its getters. They cover children looked
 * up by element name, location strings, typed attribute getters with defaults, and exceptions for
 * missing or unparsable attributes.
 */
package pcms2.client.shell;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import junit.framework.TestCase;
import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;

/**
 * The XML configuration job: a DOM tree becomes a configuration tree, read through its getters.
 */
public class DOMToConfigurationTest extends TestCase {
    private Configuration root;

    protected void setUp() throws Exception {
        // Duration values as the tests expect them: "1s" gives 1000, "5m" gives 300000, "250ms"
        // gives 250, and a unitless "42" gives 42. "3 weeks" cannot be parsed.
        String xml = "<client><component name='a' size='12' on='true' wait='1s'/><other/>"
                + "<component name='b' size='wide' wait='5m' off='false' flash='250ms' plain='42' bad='3 weeks'>"
                + "<child/></component></client>";
        root = DOMToConfiguration.convertElement(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement(), "client.xml");
    }

    public void testChildrenByTypeInOrderWithLocations() {
        Configuration[] components = root.getChildrenByType("component");
        assertEquals(2, components.length);
        // Positions are 1-based and count only siblings of the same type. That is why the other
        // element between the two components does not change "component[2]".
        assertEquals("client.xml.component[1]", components[0].toString());
        assertEquals("client.xml.component[2]", components[1].toString());
        assertEquals("client.xml.component[2].child[1]", components[1].getChildrenByType("child")[0].toString());
        // An element type with no children gives an empty array, not null.
        assertEquals(1, root.getChildrenByType("other").length);
        assertEquals(0, root.getChildrenByType("missing").length);
    }

    public void testGettersAndDefaults() throws ConfigurationException {
        Configuration a = root.getChildrenByType("component")[0];
        Configuration b = root.getChildrenByType("component")[1];
        assertEquals("a", a.getString("name"));
        assertEquals(12, a.getInt("size"));
        assertTrue(a.getBoolean("on"));
        // The attribute is present as false, so the default true is not used.
        assertFalse(b.getBoolean("off", true));
        assertEquals(1000, a.getDuration("wait"));
        assertEquals(300000, b.getDuration("wait"));
        assertEquals(250, b.getDuration("flash"));
        assertEquals(42, b.getDuration("plain"));
        assertTrue(a.hasAttribute("size"));
        assertFalse(a.hasAttribute("colour"));
        // Defaults apply only when the attribute is absent.
        assertEquals("none", a.getString("colour", "none"));
        assertEquals(640, a.getInt("width", 640));
        assertTrue(a.getBoolean("flag", true));
        assertEquals(7, a.getDuration("period", 7));
    }

    public void testMissingAndUnparsableAttributes() {
        Configuration b = root.getChildrenByType("component")[1];
        try {
            b.getString("colour");
            fail();
        } catch (ConfigurationException e) {
            // The error names both the attribute and the element's location.
            assertTrue(e.getMessage(), e.getMessage().indexOf("colour") != -1);
            assertTrue(e.getMessage(), e.getMessage().indexOf("client.xml.component[2]") != -1);
        }
        try {
            // "wide" is present but not an int, so the call throws instead of returning the
            // default.
            b.getInt("size", 1);
            fail("a present but unparsable int must not give the default");
        } catch (ConfigurationException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("size") != -1);
        }
        try {
            b.getDuration("bad");
            fail();
        } catch (ConfigurationException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("bad") != -1);
        }
        try {
            // "b" is not a boolean, so the call throws.
            b.getBoolean("name");
            fail();
        } catch (ConfigurationException e) {
        }
    }
}

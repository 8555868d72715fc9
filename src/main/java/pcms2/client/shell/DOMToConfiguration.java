/*
 * Converts a DOM element tree into DefaultConfiguration nodes, copying the tag name, every
 * attribute and every child element recursively. As a component it also registers itself, under a
 * null name, as the XMLConfigurationService, whose convert method delegates to the same static
 * conversion.
 */
package pcms2.client.shell;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.Configuration;
import pcms2.services.XMLConfigurationService;

public final class DOMToConfiguration
        extends BaseComponent
        implements XMLConfigurationService
{
    public void activate()
    {
        registerService(null, XMLConfigurationService.class, this);
    }

    public static final Configuration convertElement(Element element, String location)
    {
        String name = element.getTagName();
        DefaultConfiguration configuration = new DefaultConfiguration(name, location);

        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++ ) {
            Node node = attributes.item(i);
            configuration.setAttribute(node.getNodeName(), node.getNodeValue());
        }

        // Counts children per tag name so that each child's location gets a 1-based index among
        // siblings with that name. With location f.xml and children component, log, component, the
        // locations are f.xml.component[1], f.xml.log[1] and f.xml.component[2].
        Map count = new HashMap();

        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++  ) {
            Node node = children.item(i);
            // Text, comment and other non-element nodes are skipped.
            if (node.getNodeType() == Node.ELEMENT_NODE ) {
                  Integer index = (Integer) count.get(node.getNodeName());
                if (index == null)
                    index = new Integer(1);
                configuration.addChild(convertElement((Element) node, location + "." +
                                                              node.getNodeName() + "[" + index + "]"));
                count.put(node.getNodeName(), new Integer(index.intValue() + 1));
            }
        }

        return configuration;
    }

    public Configuration convert(Element element, String location)
    {
        return convertElement(element, location);
    }
}

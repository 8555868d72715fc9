package pcms2.services;

import org.w3c.dom.Element;

import pcms2.framework.Service;
import pcms2.framework.config.Configuration;

/**
 * Turns a DOM element into a configuration tree located at location.
 */
public interface XMLConfigurationService
        extends Service
{
    /**
     * location is the text error messages use to name the node.
     */
    Configuration convert(Element element, String location);
}

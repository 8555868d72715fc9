/*
 * Entry point of the client. It reads an XML configuration file, turns it into a Configuration
 * tree, and creates and starts each component listed under component elements, in document order.
 * It also keeps the registry of services that components register and look up by name and
 * interface class. Every failure, whether in parsing, log setup, component loading or the
 * registry, prints or logs a message and ends the JVM through terminate with exit status 0, so
 * code after a terminate call does not run.
 */
package pcms2.client.shell;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import pcms2.framework.ComponentObject;
import pcms2.framework.Service;
import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.framework.log.Log;
import pcms2.framework.util.Localizer;

public class ClientShell
        extends Localizer
{
    /**
     * Element type of each child that names a component to load; its class and name attributes
     * give the implementation class and the component id.
     */
    private static final String COMPONENT_ELEMENT = "component";

    private static final String NAME_ATTRIBUTE = "name";

    private static final String CLASS_ATTRIBUTE = "class";


    private DocumentBuilder documentBuilder;

    /**
     * Maps a Key (name plus class) to the registered Service; it is a plain HashMap with no
     * locking.
     */
    private Map services;

    private Log log;

    private Configuration config;


    /**
     * The parser, log and services map must exist before the component loop, because each
     * component starts inside loadComponent and may register or look up services there. A lookup
     * during start only finds services registered by components loaded earlier in the file, or by
     * the same component.
     */
    public ClientShell(String clientFile)
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // Do not resolve external entities in the configuration file
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilder = dbf.newDocumentBuilder();
        }
        catch (ParserConfigurationException e) {
            System.out.println(message("cannot.create.document.builder", e.getMessage()));
            terminate();
        }

        Document configDoc = null;
        try {
            configDoc = documentBuilder.parse(new File(clientFile));
        }
        catch (SAXException e) {
            System.out.println(message("cannot.parse.configuration.file", clientFile));
            e.printStackTrace();
            terminate();
        }
        catch (IOException e) {
            System.out.println(message("cannot.parse.configuration.file", clientFile));
            e.printStackTrace();
            terminate();
        }
        // The file path becomes the root location, so child configurations get locations such as
        // path.component[1].
        config = DOMToConfiguration.convertElement(configDoc.getDocumentElement(), clientFile);

        try {
            log = new ClientLog("shell");
        }
        catch (IOException e) {
            System.out.println(message("cannot.parse.configuration.file", clientFile));
            e.printStackTrace();
            terminate();
        }

        services = new HashMap();

        // Only direct children of the root element are considered.
        Configuration[] components = config.getChildrenByType(COMPONENT_ELEMENT);
        for (int i = 0; i < components.length; i++) {
            Configuration cconf = components[i];
            String className = null;
            try {
                className = cconf.getString(CLASS_ATTRIBUTE);
            }
            catch (ConfigurationException e) {
                log.fatal(message("class.name.not.specified", new Integer(i)), e);
                terminate();
            }

            try {
                // Class.forName resolves the fully qualified class name. The instance must
                // implement ComponentObject and must have a no-argument constructor that
                // newInstance can reach.
                loadComponent(cconf.getString(NAME_ATTRIBUTE), Class.forName(className),cconf);
            }
            catch (ConfigurationException e) {
                log.fatal(message("component.name.not.specified", new Integer(i), className), e);
                terminate();
            }
            catch (InstantiationException e) {
                log.fatal(message("cannot.instantiate.class", className), e);
                terminate();
            }
            catch (IllegalAccessException e) {
                log.fatal(message("illegal.access", className), e);
                terminate();
            }
            catch (ClassNotFoundException e) {
                log.fatal(message("class.not.found", className), e);
                terminate();
            }
            catch (IOException e) {
                log.fatal(message("io.error.in.component.init"), e);
                terminate();
            }
        }
    }


    /**
     * The single argument is the configuration file path. main returns once all components have
     * started, and any non-daemon threads they started keep the JVM running.
     */
    public static void main(String[] args)
    {
        new ClientShell(args[0]);
    }


    private void loadComponent(String name, Class clazz, Configuration config)
            throws InstantiationException, IllegalAccessException, IOException
    {
        // The wrapper is not kept in a field here; the component is started inside the wrapper's
        // constructor.
        new ClientComponentWrapper(name, this, config, (ComponentObject) clazz.newInstance());
    }


    /**
     * A second registration under the same name and class ends the process instead of replacing
     * the first.
     */
    public void registerService(String name, Class clazz, Service provider)
    {
        Key key = new Key(name, clazz);
        if (services.containsKey(key)) {
            log.fatal(message("service.already.registered", name, clazz));
            terminate();
        }
        services.put(key, provider);
    }

    /**
     * A missing key ends the process, so callers here never receive the ServiceNotFoundException
     * that BaseComponent.lookupService catches.
     */
    public Service lookupService(String name, Class clazz)
    {
        Key key = new Key(name, clazz);
        if (!services.containsKey(key)) {
            log.fatal(message("service.not.registered", name, clazz));
            terminate();
        }
        return (Service)services.get(key);
    }

    public Log getLog()
    {
        return log;
    }

    /**
     * The exit status is 0 even on the failure paths that call this.
     */
    public void terminate()
    {
        System.exit(0);
    }


    /**
     * Registry key. Two keys match when their classes are equal and their names are equal or both
     * null. The class must not be null, since equals and hashCode dereference it. The hash is the
     * name's hash (0 for null) plus the class's hash, so a service with a null name hashes to its
     * class's hash alone.
     */
    private static final class Key
    {
        public final String name;

        public final Class clazz;

        public Key(String name, Class clazz)
        {
            this.name = name;
            this.clazz = clazz;
        }

        public boolean equals(Object o)
        {
            if (!(o instanceof Key))
                return false;
            Key key = (Key) o;
            if (!clazz.equals(key.clazz))
                return false;
            if (name == null ? key.name != null : !name.equals(key.name))
                return false;
            return true;
        }

        public int hashCode()
        {
            return (name != null ? name.hashCode() : 0) + clazz.hashCode();
        }
    }
}

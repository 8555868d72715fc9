package pcms2.framework.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized messages. A key is looked up in the properties bundle named after the class, then
 * after each of its superclasses in turn, and formatted with MessageFormat.
 */
public class Localizer
{
    private final Class type;


    public Localizer()
    {
        // This uses the runtime class, so a subclass looks up its own bundle before this one.
        type = getClass();
    }

    private Localizer(Class type)
    {
        this.type = type;
    }

    public static Localizer getLocalizer(Class type)
    {
        return new Localizer(type);
    }

    /**
     * @throws MissingResourceException no bundle of the class or its superclasses holds the key
     */
    public String message(String key, Object... args)
    {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                // A missing bundle and a missing key both raise MissingResourceException, and
                // either one moves the search on to the superclass. MessageFormat reads a single
                // quote as quoting, so the bundle text must double it.
                return MessageFormat.format(ResourceBundle.getBundle(c.getName()).getString(key), args);
            }
            catch (MissingResourceException e) {
            }
        }
        // This is reached only when no class up to Object holds the key.
        throw new MissingResourceException("No text for key " + key, type.getName(), key);
    }
}

/*
 * An immutable language description whose equality and hash use all three fields, so instances
 * work as set or map keys.
 */
package pcms2.services.client;

/**
 * A programming language; equal when id, name and sources mask are equal.
 */
public class LanguageInformation
{
    public final String id;

    public final String name;

    public final String sourcesMask;


    public LanguageInformation(String id, String name, String sourcesMask)
    {
        this.id = id;
        this.name = name;
        this.sourcesMask = sourcesMask;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof LanguageInformation))
            return false;
        LanguageInformation li = (LanguageInformation) o;
        return id.equals(li.id) && name.equals(li.name) && sourcesMask.equals(li.sourcesMask);
    }

    public int hashCode()
    {
        // Weights 1, 31 and 961 (31 squared). All fields must be non-null, or equals and hashCode
        // throw.
        return id.hashCode() + 31 * name.hashCode() + 961 * sourcesMask.hashCode();
    }
}

/*
 * Identity token compared by a random long rather than by reference, so a copy made by
 * serialization still equals the original.
 */
package pcms2.framework;

import java.io.Serializable;

public class Anchor
        implements BoundObject, Serializable
{
    private final long magic;

    private final int hash;


    public Anchor()
    {
        // Math.random lies in [0, 1), so magic is non-negative; its hash is computed once and
        // cached.
        magic = (long) (Math.random() * Long.MAX_VALUE);
        hash = (new Long(magic)).hashCode();
    }


    public boolean equals(Object o)
    {
        if (!(o instanceof Anchor))
            return false;
        Anchor anchor = (Anchor) o;
        return magic == anchor.magic;
    }

    public int hashCode()
    {
        return hash;
    }
}

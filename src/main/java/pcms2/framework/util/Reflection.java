package pcms2.framework.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Finds an object's fields of a given type, so that they can be read and written in a loop.
 */
public final class Reflection
{
    /**
     * Links the non-static fields of the object's class and superclasses whose type is assignable
     * to type in front of list, and returns the new head.
     */
    public static FieldList getFieldList(Class type, Object object, FieldList list)
    {
        // Entries are pushed on the front of the list, so a superclass's fields end up ahead of
        // the subclass's fields.
        for (Class c = object.getClass(); c != null; c = c.getSuperclass()) {
            Field[] fields = c.getDeclaredFields();
            // Static fields are skipped. A field declared as a subtype of type matches as well.
            for (int i = 0; i < fields.length; i++)
                if (!Modifier.isStatic(fields[i].getModifiers()) && type.isAssignableFrom(fields[i].getType()))
                    list = new FieldList(fields[i], object, list);
        }
        return list;
    }


    /**
     * One field of one object, and the next entry.
     */
    public static final class FieldList
    {
        public final Field field;

        /**
         * next is not final, so a caller can splice lists together.
         */
        public FieldList next;

        private final Object object;


        private FieldList(Field field, Object object, FieldList next)
        {
            // This makes private fields readable and writable through get and set.
            field.setAccessible(true);
            this.field = field;
            this.object = object;
            this.next = next;
        }

        public Object get()
        {
            try {
                return field.get(object);
            }
            catch (IllegalAccessException e) {
                // The checked exception is rethrown unchecked, so loops over the list need no try
                // block.
                throw new IllegalStateException(e);
            }
        }

        public void set(Object value)
        {
            try {
                field.set(object, value);
            }
            catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

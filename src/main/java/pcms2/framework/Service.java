/*
 * Marker for objects that can be registered and looked up as services; every service is also a
 * BoundObject.
 */
package pcms2.framework;

public interface Service
        extends BoundObject
{
}

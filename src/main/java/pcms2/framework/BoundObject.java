/*
 * Marker interface for objects that a context can export or watch, such as services and anchors.
 */
package pcms2.framework;

public interface BoundObject
{
}

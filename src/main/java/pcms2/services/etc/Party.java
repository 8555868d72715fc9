/*
 * A contest party, known here only by its name.
 */
package pcms2.services.etc;

public interface Party
{
    String getName();
}

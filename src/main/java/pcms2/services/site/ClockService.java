/*
 * Looks up a contest Clock by id, such as Contest.getClockId gives.
 */
package pcms2.services.site;

import pcms2.framework.Service;

public interface ClockService
        extends Service
{
    Clock getClock(String clockId);
}

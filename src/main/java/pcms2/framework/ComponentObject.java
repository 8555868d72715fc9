/*
 * Lifecycle of a hosted component: startComponent receives the host's context, and BaseComponent
 * maps stopComponent to passivate.
 */
package pcms2.framework;

import java.io.IOException;

public interface ComponentObject
{
    void startComponent(ComponentContext context)
            throws IOException;

    void stopComponent();
}

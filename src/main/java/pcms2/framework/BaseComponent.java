/*
 * Base class for components. startComponent takes the id, log and configuration from the hosting
 * ComponentContext, then runs the configure, export and activate steps that subclasses override.
 * It wraps service registration and lookup, and it turns a failed lookup, a stopped service or a
 * thread that ends with an exception into a restart request to the context. It can also fill
 * service-typed fields from a linked field list and later clear them in reverse order.
 */
package pcms2.framework;

import java.io.IOException;
import java.rmi.RemoteException;

import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.framework.log.Log;
import pcms2.framework.util.Localizer;
import pcms2.framework.util.Reflection;

public class BaseComponent
        extends Localizer
        implements ComponentObject, ObjectStateListener, ThreadStateListener, BoundObject
{
    public Log log;

    protected ComponentContext context;

    public Configuration config;

    protected String name;

    private Reflection.FieldList unlookup_list;


    /**
     * The order matters. The fields are set first because configure and activate read them, and
     * the export happens only after configure succeeds and before activate. A
     * ConfigurationException from either step is logged, a restart by configuration is requested
     * and start returns. An IOException from activate propagates to the caller.
     */
    public void startComponent(ComponentContext context)
            throws IOException
    {
        this.context = context;
        this.log = context.getLog();
        this.config = context.getConfiguration();
        this.name = context.getId();
        try {
            configure();
        }
        catch (ConfigurationException ex) {
            log.error(ex.getMessage(), ex);
            context.restartByConfiguration();
            return;
        }
        context.exportObject(this);
        try {
            activate();
        }
        catch (ConfigurationException e) {
            log.error(e.getMessage(), e);
            context.restartByConfiguration();
            return;
        }
    }

    public void stopComponent()
    {
        passivate();
    }


    protected void configure()
            throws ConfigurationException
    {
    }

    protected void unconfigure()
    {
    }

    protected void activate()
            throws IOException, ConfigurationException
    {
    }

    protected void passivate()
    {
    }


    /**
     * Called by the context for the objects this component listens to, including every service
     * returned by lookupService.
     */
    public void objectStopped(BoundObject object)
    {
        log.warning(message("component.objectStopped"));
        context.restartNow();
    }


    public final void registerService(String name, Class service, Service implementation)
    {
        context.registerService(name, service, implementation);
    }

    public final Service lookupService(String name, Class service)
    {
        try {
            Service implementation = context.lookupService(name, service);
            // Registering this component as a listener means that if the service stops,
            // objectStopped requests an immediate restart.
            context.addObjectStateListener(implementation, this);
            return implementation;
        }
        catch (ComponentContext.ServiceNotFoundException e) {
            log.warning(message("component.serviceNotFound", name, service.getName()));
            context.restartByService(name, service);
            // The exception is rethrown after the restart request, so the caller does not continue
            // without the service.
            throw e;
        }
    }

    public boolean isSignalled()
    {
        return context.isSignalled();
    }

    /**
     * Lets long-running code stop with a checked exception once the context reports a signal.
     */
    public void checkSignalled()
            throws SignalledException
    {
        if (isSignalled())
            throw new SignalledException();
    }

    protected void restart()
    {
        context.restartNow();
    }

    public final Log getLog()
    {
        return log;
    }

    public final void addObjectStateListener(Object object)
    {
        context.addObjectStateListener(object, this);
    }

    public final void removeObjectStateListener(Object object)
    {
        context.removeObjectStateListener(object, this);
    }

    public final Anchor createAnchor()
    {
        Anchor anchor = new Anchor();
        context.exportObject(anchor);
        return anchor;
    }

    public final IThread startThread(Runnable runnable, String name)
    {
        return context.startThread(runnable, name, this);
    }

    /**
     * Interrupts the thread and then waits for it; a null thread is ignored.
     */
    public final void stopThread(IThread thread)
    {
        if (thread != null) {
            thread.interrupt();
            thread.joinForce();
        }
    }

    public void threadStarted(IThread thread)
    {
    }

    /**
     * A thread that ends with an exception is logged under its name and triggers an immediate
     * restart; a normal finish does nothing.
     */
    public void threadFinished(IThread thread, Throwable exception)
    {
        if (exception != null) {
            log.error(message("component.threadThrownException", thread.getName()), exception);
            context.restartNow();
        }
    }


    /**
     * Uses the null service name and wraps any failure, including ServiceNotFoundException, in a
     * RemoteException with the same message.
     */
    public Object lookupService(Class service)
            throws RemoteException
    {
        try {
            return lookupService(null, service);
        }
        catch (Throwable t) {
            throw new RemoteException(t.getMessage(), t);
        }
    }

    public void unlookupService(Class service, Object obj)
    {
    }

    protected Reflection.FieldList getLookupList()
    {
        return Reflection.getFieldList(Service.class, this, null);
    }

    public final void lookupServices(Reflection.FieldList list)
            throws RemoteException
    {
        // next is saved first because the node's next link is reused below to push the node onto
        // unlookup_list. Nodes whose field is already set are skipped, so calling this twice looks
        // each field up only once. For example, a list A then B with B already set leaves
        // unlookup_list as A followed by whatever was there before.
        for (Reflection.FieldList next; list != null; list = next) {
            next = list.next;
            if (list.get() != null)
                continue;
            Class  service = list.field.getType();
            log.debug(message("component.reflection.lookup", service, list.field));
            list.set(lookupService(service));
            list.next = unlookup_list;
            unlookup_list = list;
        }
    }

    /**
     * Walks the list built by lookupServices, most recent first, calling the unlookupService hook
     * and clearing each field. A field found null stops the walk with IllegalStateException,
     * leaving unlookup_list at that node.
     */
    public final void unlookupServices()
    {
        for (; unlookup_list != null; unlookup_list = unlookup_list.next) {
            Object obj = unlookup_list.get();
            if (obj == null)
                throw new IllegalStateException("Service field has been reset to null");
            unlookupService(unlookup_list.field.getType(), obj);
            unlookup_list.set(null);
        }
    }
}

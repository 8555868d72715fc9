/*
 * Contract between a component and the host that runs it: identity, configuration, log, a service
 * registry keyed by name and interface class, signal and restart requests, object-state listeners,
 * object export and thread start. ClientComponentWrapper is one implementation, and BaseComponent
 * is its main caller. The nested exceptions are unchecked NestingRuntimeException subclasses, each
 * with the same four constructors for a message and a cause.
 */
package pcms2.framework;

import pcms2.framework.config.Configuration;
import pcms2.framework.log.Log;

public interface ComponentContext
{
    String getId();

    void registerService(String name, Class service, Service implementation);

    /**
     * BaseComponent.lookupService catches a ServiceNotFoundException from this call, requests a
     * restart by service and rethrows it.
     */
    Service lookupService(String name, Class service);

    Configuration getConfiguration();

    Log getLog();

    /**
     * BaseComponent.checkSignalled turns a true result into a SignalledException.
     */
    boolean isSignalled();

    void restartNow();

    /**
     * BaseComponent.startComponent calls this when configure or activate fails with a
     * ConfigurationException.
     */
    void restartByConfiguration();

    void restartByService(String name, Class service);

    /**
     * BaseComponent passes itself as the listener, so its objectStopped runs when a watched object
     * stops.
     */
    void addObjectStateListener(Object object, ObjectStateListener listener);

    void removeObjectStateListener(Object object, ObjectStateListener listener);

    /**
     * BaseComponent exports itself after configure succeeds, and it also exports each anchor it
     * creates.
     */
    void exportObject(BoundObject object);

    /**
     * BaseComponent passes itself as the listener; its threadFinished requests a restart when the
     * thread ends with an exception.
     */
    IThread startThread(Runnable runnable, String name, ThreadStateListener listener);


    public static class ServiceNotFoundException
            extends NestingRuntimeException
    {
        public ServiceNotFoundException()
        {
            super();
        }

        public ServiceNotFoundException(String s)
        {
            super(s);
        }

        public ServiceNotFoundException(Throwable t)
        {
            super(t);
        }

        public ServiceNotFoundException(String s, Throwable t)
        {
            super(s, t);
        }
    }

    public static class NotAServiceException
            extends NestingRuntimeException
    {
        public NotAServiceException()
        {
            super();
        }

        public NotAServiceException(String s)
        {
            super(s);
        }

        public NotAServiceException(Throwable t)
        {
            super(t);
        }

        public NotAServiceException(String s, Throwable t)
        {
            super(s, t);
        }
    }

    public static class ServiceAlreadyRegisteredException
            extends NestingRuntimeException
    {
        public ServiceAlreadyRegisteredException()
        {
            super();
        }

        public ServiceAlreadyRegisteredException(String s)
        {
            super(s);
        }

        public ServiceAlreadyRegisteredException(Throwable t)
        {
            super(t);
        }

        public ServiceAlreadyRegisteredException(String s, Throwable t)
        {
            super(s, t);
        }
    }

    public static class WrongImplementationException
            extends NestingRuntimeException
    {
        public WrongImplementationException()
        {
            super();
        }

        public WrongImplementationException(String s)
        {
            super(s);
        }

        public WrongImplementationException(Throwable t)
        {
            super(t);
        }

        public WrongImplementationException(String s, Throwable t)
        {
            super(s, t);
        }
    }

    public static class ObjectNotExportedException
            extends NestingRuntimeException
    {
        public ObjectNotExportedException()
        {
            super();
        }

        public ObjectNotExportedException(String s)
        {
            super(s);
        }

        public ObjectNotExportedException(Throwable t)
        {
            super(t);
        }

        public ObjectNotExportedException(String s, Throwable t)
        {
            super(s, t);
        }
    }

    public static class ObjectAlreadyExportedException
            extends NestingRuntimeException
    {
        public ObjectAlreadyExportedException()
        {
            super();
        }

        public ObjectAlreadyExportedException(String s)
        {
            super(s);
        }

        public ObjectAlreadyExportedException(Throwable t)
        {
            super(t);
        }

        public ObjectAlreadyExportedException(String s, Throwable t)
        {
            super(s, t);
        }
    }

}

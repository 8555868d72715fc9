/*
 * Hosts one client-side component. It gives the component its id, its configuration and a log
 * tagged with that id, and it forwards service registration and lookup to the shared ClientShell.
 * The constructor starts the component at once, so the component runs its whole start sequence
 * while it is being wrapped. Restart requests end the process through the shell. Object listeners
 * and exports do nothing, and threads are plain started threads.
 */
package pcms2.client.shell;

import java.io.IOException;

import pcms2.framework.BoundObject;
import pcms2.framework.ComponentContext;
import pcms2.framework.ComponentObject;
import pcms2.framework.IThread;
import pcms2.framework.ObjectStateListener;
import pcms2.framework.Service;
import pcms2.framework.ThreadStateListener;
import pcms2.framework.config.Configuration;
import pcms2.framework.log.Log;

public class ClientComponentWrapper
        implements ComponentContext
{
    private String name;

    private ClientShell shell;

    private Configuration configuration;

    private Log log;

    private ComponentObject component;


    /**
     * All fields are assigned before startComponent is called, because the component reads the id,
     * configuration and log back through this context while it starts.
     */
    public ClientComponentWrapper(String id, ClientShell shell, Configuration configuration, ComponentObject component)
            throws IOException
    {
        this.name = id;
        this.shell = shell;
        this.configuration = configuration;
        this.component = component;
        this.log = shell.getLog().identify(id);

        component.startComponent(this);
    }


    public String getId()
    {
        return name;
    }

    public void registerService(String name, Class service, Service implementation)
    {
        shell.registerService(name, service, implementation);
    }

    public Service lookupService(String name, Class service)
    {
        return shell.lookupService(name, service);
    }

    public Configuration getConfiguration()
    {
        return configuration;
    }

    public Log getLog()
    {
        return log;
    }

    /**
     * Always false here, so BaseComponent.checkSignalled never throws under this context.
     */
    public boolean isSignalled()
    {
        return false;
    }

    /**
     * The shell's terminate calls System.exit, so none of the three restart methods returns to its
     * caller.
     */
    public void restartNow()
    {
        log.fatal("client.components.are.not.allowed.to.restart");
        shell.terminate();
    }

    public void restartByConfiguration()
    {
        log.fatal("client.components.are.not.allowed.to.restart");
        shell.terminate();
    }

    public void restartByService(String name, Class service)
    {
        log.fatal("client.components.are.not.allowed.to.restart");
        shell.terminate();
    }

    public void addObjectStateListener(Object object, ObjectStateListener listener)
    {
    }

    public void removeObjectStateListener(Object object, ObjectStateListener listener)
    {
    }

    public void exportObject(BoundObject object)
    {
    }

    /**
     * The name and listener are not passed on, so under this context no threadStarted or
     * threadFinished callback is made.
     */
    public IThread startThread(Runnable runnable, String name, ThreadStateListener listener)
    {
        ThreadImpl thread = new ThreadImpl(runnable);
        thread.start();
        return thread;
    }


    private static class ThreadImpl
            extends Thread
            implements IThread
    {
        public ThreadImpl(Runnable target)
        {
            super(target);
        }

        /**
         * Waits for the thread to end. If the waiting thread is interrupted, the exception is
         * dropped and the method returns early.
         */
        public void joinForce()
        {
            try {
                join();
            }
            catch (InterruptedException ex) {
            }
        }
    }
}

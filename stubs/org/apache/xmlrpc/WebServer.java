/*
 * Stand-in for the patched XML-RPC web server the code was built against, which no registry
 * serves. It hands the serving on to Apache XML-RPC 3.1.3: "name.method" calls the public method
 * of that name and parameter count on the handler added under name, and an exception thrown by
 * that method goes back as a fault whose text is the exception's toString().
 */
package org.apache.xmlrpc;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

public class WebServer
{
    private final org.apache.xmlrpc.webserver.WebServer server;

    private final Map handlers = new HashMap();


    /**
     * Starts serving on port, with at most threadLimit requests at a time.
     */
    public WebServer(int port, int threadLimit)
            throws IOException
    {
        server = new org.apache.xmlrpc.webserver.WebServer(port);
        XmlRpcStreamServer xmlRpcServer = server.getXmlRpcServer();
        xmlRpcServer.setMaxThreads(threadLimit);
        xmlRpcServer.setHandlerMapping(new XmlRpcHandlerMapping()
        {
            public XmlRpcHandler getHandler(String name)
                    throws XmlRpcException
            {
                int dot = name.lastIndexOf('.');
                Object handler;
                synchronized (handlers) {
                    handler = handlers.get(name.substring(0, Math.max(dot, 0)));
                }
                if (handler == null)
                    throw new XmlRpcNoSuchHandlerException("No handler for " + name);
                return new MethodHandler(handler, name.substring(dot + 1));
            }
        });
        server.start();
    }

    public void addHandler(String name, Object handler)
    {
        synchronized (handlers) {
            handlers.put(name, handler);
        }
    }

    public void shutdown()
    {
        server.shutdown();
    }


    private static final class MethodHandler
            implements XmlRpcHandler
    {
        private final Object handler;

        private final String methodName;


        MethodHandler(Object handler, String methodName)
        {
            this.handler = handler;
            this.methodName = methodName;
        }

        public Object execute(XmlRpcRequest request)
                throws XmlRpcException
        {
            Object[] args = new Object[request.getParameterCount()];
            for (int i = 0; i < args.length; i++)
                args[i] = request.getParameter(i);
            Method[] methods = handler.getClass().getMethods();
            for (int i = 0; i < methods.length; i++) {
                if (!methods[i].getName().equals(methodName) || methods[i].getParameterTypes().length != args.length)
                    continue;
                try {
                    return methods[i].invoke(handler, args);
                }
                catch (InvocationTargetException e) {
                    throw new XmlRpcException(e.getCause().toString(), e.getCause());
                }
                catch (IllegalAccessException e) {
                    throw new XmlRpcException(e.toString(), e);
                }
            }
            throw new XmlRpcNoSuchHandlerException("No method " + methodName + " with " + args.length + " parameters");
        }
    }
}

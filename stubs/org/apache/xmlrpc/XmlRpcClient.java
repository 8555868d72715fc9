/*
 * Stand-in for the patched XML-RPC client the code was built against, which no registry serves.
 * It hands the calls on to Apache XML-RPC 3.1.3 and reports each one, with the bytes of the HTTP
 * request and response bodies and the connection state, to a ClientStatisticsService.
 */
package org.apache.xmlrpc;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransport;
import org.apache.xmlrpc.client.XmlRpcTransport;
import org.apache.xmlrpc.client.XmlRpcTransportFactory;
import org.xml.sax.SAXException;

import pcms2.services.client.ClientStatisticsService;

public class XmlRpcClient
{
    private final org.apache.xmlrpc.client.XmlRpcClient client = new org.apache.xmlrpc.client.XmlRpcClient();

    private final ClientStatisticsService statistics;


    public XmlRpcClient(String url, ClientStatisticsService statistics)
            throws MalformedURLException
    {
        this.statistics = statistics;
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(url));
        client.setConfig(config);
        client.setTransportFactory(new XmlRpcTransportFactory()
        {
            public XmlRpcTransport getTransport()
            {
                return new CountingTransport();
            }
        });
    }

    /**
     * A server that cannot be reached gives the IOException, a fault from the server an
     * XmlRpcException whose message is the fault's text.
     */
    public Object execute(String method, Vector params)
            throws XmlRpcException, IOException
    {
        statistics.reportCall(method);
        try {
            Object result = client.execute(method, params);
            statistics.reportConnected(true);
            return result;
        }
        catch (XmlRpcException e) {
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                if (cause instanceof IOException) {
                    statistics.reportConnected(false);
                    throw (IOException) cause;
                }
            }
            statistics.reportConnected(true);
            throw e;
        }
    }


    /**
     * Counts the bytes written to and read from the HTTP connection, and reports them when the
     * call ends.
     */
    private final class CountingTransport
            extends XmlRpcSunHttpTransport
    {
        private long sent;

        private long received;


        CountingTransport()
        {
            super(client);
        }

        public Object sendRequest(XmlRpcRequest request)
                throws XmlRpcException
        {
            try {
                return super.sendRequest(request);
            }
            finally {
                statistics.reportSent(request.getMethodName(), sent);
                statistics.reportReceived(request.getMethodName(), received);
            }
        }

        protected void writeRequest(final ReqWriter writer)
                throws IOException, XmlRpcException, SAXException
        {
            super.writeRequest(new ReqWriter()
            {
                public void write(OutputStream out)
                        throws XmlRpcException, IOException, SAXException
                {
                    writer.write(new FilterOutputStream(out)
                    {
                        public void write(int b)
                                throws IOException
                        {
                            out.write(b);
                            sent++;
                        }

                        public void write(byte[] b, int off, int len)
                                throws IOException
                        {
                            out.write(b, off, len);
                            sent += len;
                        }
                    });
                }
            });
        }

        protected InputStream getInputStream()
                throws XmlRpcException
        {
            return new FilterInputStream(super.getInputStream())
            {
                public int read()
                        throws IOException
                {
                    int b = in.read();
                    if (b != -1)
                        received++;
                    return b;
                }

                public int read(byte[] b, int off, int len)
                        throws IOException
                {
                    int n = in.read(b, off, len);
                    if (n > 0)
                        received += n;
                    return n;
                }
            };
        }
    }
}

/*
 * Opens a TCP socket to a target, either directly or tunnelled through a chain of proxies. It
 * tries each proxy list that the chain offers until one reaches the target. getSocket connects to
 * the first proxy, then each proxy's connect opens the next hop over the previous socket, ending
 * at the target. Each failure tells the chain which hop to skip through skipProxy, and the
 * listener hears of every attempt, success and failure.
 */
package com.pelvaro.client.io.net.ip;

import android.util.Log;

import com.pelvaro.client.io.net.ip.proxy.Proxy;
import com.pelvaro.client.io.net.ip.proxy.ProxyException;
import com.pelvaro.client.io.net.ip.proxy.RetryException;
import com.pelvaro.client.util.Fatal;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public final class TCPSocketFactory
{
    private TCPSocketFactory()
    {
    }

    /**
     * Resolves the proxy chain for the target from the connection config and hands it to the
     * chain-based overload.
     */
    public static Socket makeSocket
        (String targetHost,
         int targetPort,
         ConnectionConfig conConfig,
         Authenticator authenticator,
         ConnectionStartupListener connectionListener)
        throws IOException
    {
        HostPort targetHostPort = new HostPort(targetHost, targetPort, false);
        ProxyChain proxyChain =
            FindProxy.getProxyChain(conConfig, targetHost, targetPort, connectionListener);
        return makeSocket(targetHostPort,proxyChain,authenticator, connectionListener);
    }

    /**
     * Returns the first socket that reaches the target. A RetryException moves on to the next
     * proxy list without reporting a failure. Any other IOException is remembered and reported,
     * and one that implements Fatal ends the search at once. When getProxies returns null, the
     * last failure is thrown, or a generic one if none occurred.
     */
    public static Socket makeSocket(
            HostPort targetHostPort,ProxyChain proxyChain,
            Authenticator authenticator, ConnectionStartupListener connectionListener)
        throws IOException
    {
        Log.i("vpn", "makeSocket two");
        IOException lastIOException = null;

        proxyChain.reset();

        Proxy[] proxies;

        while((proxies = proxyChain.getProxies())!= null){
            Log.i("vpn", "while proxies = proxyChain.getProxies()");
            if (connectionListener != null)
                connectionListener.reliabilitySet(null);

            Socket baseSocket = null;

            // Find the base of the proxy chain
            int proxyNo;
            // Null entries are skipped. If every entry is null, proxyNo equals the length and the
            // target is dialled directly.
            for (proxyNo = 0; proxyNo < proxies.length && proxies[proxyNo] == null; proxyNo++) { }
            try
            {
                if (proxyNo != proxies.length)
                {
                    int currentProxyNo = proxyNo;
                    Proxy currentProxy = proxies[proxyNo];
                    HostPort proxyHostPort = currentProxy.proxyHostPort;
                    try
                    {
                        // A failed connection to the first proxy marks it for skipping before the
                        // error reaches the outer handler.
                        baseSocket = getSocket(proxyHostPort, connectionListener);
                    }
                    catch (IOException e)
                    {
                        proxyChain.skipProxy(currentProxyNo);
                        throw e;
                    }
                    Socket currentSocket = baseSocket;
                    // Each pass finds the next non-null proxy, or the target after the last one,
                    // and asks the current proxy to reach it over the current socket. For [null,
                    // A, null, B], the base socket goes to A, A connects on to B, and B connects
                    // on to the target.
                    while (proxyNo < proxies.length)
                    {
                        for (++proxyNo; proxyNo < proxies.length && proxies[proxyNo] == null;
                             proxyNo++) { }
                        Proxy nextProxy;
                        HostPort nextHostPort;
                        if (proxyNo < proxies.length)
                        {
                            nextProxy = proxies[proxyNo];
                            nextHostPort = nextProxy.proxyHostPort;
                        }
                        else
                        {
                            nextProxy = null;
                            nextHostPort = targetHostPort;
                        }
                        try
                        {
                            currentSocket =
                                currentProxy.connect(
                                    currentSocket,
                                    nextHostPort,
                                    connectionListener);
                            Log.i("vpn", "return proxySocket"+currentSocket);
                            Log.i("vpn", "return proxyHostPort"+nextHostPort);
                            // After the last hop currentProxy becomes null, but the loop ends
                            // there because proxyNo has reached the length.
                            currentProxy = nextProxy;
                        }
                        catch (ProxyException e)
                        {
                            proxyChain.skipProxy(proxyNo);
                            throw e;
                        }

                    }
                    if (connectionListener != null)
                        connectionListener.connectSuccess();
                    return currentSocket;
                }
                else
                {
                    try
                    {
                        final Socket s = getSocket(targetHostPort, connectionListener);
                        if (connectionListener != null)
                            connectionListener.connectSuccess();
                        Log.i("vpn", "return s"+s);
                        return s;
                    }
                    catch (IOException e)
                    {
                        // A failure on the direct route is reported to the chain with index -1.
                        proxyChain.skipProxy(-1);
                        throw e;
                    }
                }
            }catch(RetryException ex) {
                // Retry with the next proxy chain without reporting a failure
                if (baseSocket != null)
                        baseSocket.close();
            } catch (IOException e) {
                lastIOException = e;
                if (connectionListener != null)
                        connectionListener.connectFailed();
                if (baseSocket != null)
                        baseSocket.close();
                if (lastIOException instanceof Fatal)
                    throw lastIOException;
            }
        }
        if (lastIOException == null)
            lastIOException = new IOException("No connection could be established");
        throw lastIOException;
    }

    /**
     * Reports the attempt, resolves every address for the host and connects to each in turn. It
     * returns the first socket that opens, with TCP_NODELAY requested. If all of them fail, the
     * last connection error is thrown.
     */
    private static Socket getSocket(
        HostPort hostPort,
        ConnectionStartupListener connectionListener)
        throws IOException
    {
        if (connectionListener != null)
            connectionListener.connectAttempt(hostPort.host);
        final InetAddress[] addresses =
            InetAddress.getAllByName(hostPort.host);
        IOException exception = null;
        for(int i = 0; i < addresses.length; i++)
        {
            try
            {
                final Socket socket = new Socket(addresses[i], hostPort.port);
                Log.i("vpn", "return s"+addresses[i]+hostPort.port);
                try
                {
                    socket.setTcpNoDelay(true);
                }
                catch (SocketException e)
                {
                    // Ignored; the socket is usable without TCP_NODELAY
                }
                return socket;
            }
            catch (IOException e)
            {
                exception = e;
            }
        }
        throw exception;
    }
}

/*
 * Builds the ProxyChain used to reach a host and port from a ConnectionConfig, layering a
 * configured proxy, an SSL proxy with SOCKSv5 over it, and a CGP proxy as the config requires.
 * getProxyChain first picks the target the first layer must reach (the SSL proxy when SSL is on),
 * optionally resolves it to an address, and skips the configured proxy if the target is on the
 * bypass list. All SOCKS and HTTP proxies in one chain share a single Authenticator.
 */
package com.pelvaro.client.io.net.ip;

import android.util.Log;

import com.pelvaro.client.Util;
import com.pelvaro.client.io.net.ip.proxy.CGPProxy;
import com.pelvaro.client.io.net.ip.proxy.HTTPProxy;
import com.pelvaro.client.io.net.ip.proxy.Proxy;
import com.pelvaro.client.io.net.ip.proxy.SOCKSv4Proxy;
import com.pelvaro.client.io.net.ip.proxy.SOCKSv5Proxy;
import com.pelvaro.client.io.net.ip.proxy.SSLProxy;

import java.io.IOException;
import java.net.InetAddress;

public final class FindProxy
{
  private static final String DIRECT = "DIRECT";
  private static final String HTTPS_URL = "https://";
  private static final String HTTPTUNNEL = "PROXY";
  private static final String HTTP_URL = "http://";
  private static final String INS_PROXY_SECTION = "Proxy";
  private static final String INS_URL_SECTION = "URL";
  private static final String METASECTION = "INS";
  private static final String SOCKS = "SOCKS";

  private FindProxy()
  {
  }

  private static void runDetectionScript(ProxyChain chain, ConnectionConfig config, String host, int port, Authenticator auth)
    throws IOException
  {
  }

  /**
   * Layers are added in order: configured proxy, then SSL, then CGP together with SOCKS or SOCKS
   * alone. The CGP proxy receives a clone of the chain taken before its own layer, so it can
   * rebuild the lower layers.
   */
  static ProxyChain getProxyChain(ConnectionConfig config, String host, int port, ConnectionStartupListener listener)
    throws IOException
  {
    Authenticator auth = new Authenticator();
    ProxyChain chain = new ProxyChain();
    String targetHost;
    int targetPort;
    if (config.isSSLEnabled())
    {
      SSLConfig sslConfig = config.getSSLConfig();
      // Mutates the shared SSLConfig: a "*" proxy host is replaced by the requested host, so later
      // reads of the config see the real name.
      if (sslConfig.getProxyHost().equals("*"))
        sslConfig.setProxyHost(host);
      targetHost = sslConfig.getProxyHost();
      targetPort = sslConfig.getProxyPort();
    }
    else
    {
      targetHost = host;
      targetPort = port;
    }
    // Unless FQDN use is requested, the name is replaced by its textual IP address; a failed
    // lookup leaves the name unchanged.
    if (!config.shouldProxyUseFQDN())
    {
      try
      {
        targetHost = InetAddress.getByName(targetHost).getHostAddress();
      }
      catch (IOException e)
      {
        // keep the unresolved name
      }
    }
    BypassProxyHosts bypassHosts = config.getExceptions();
    // 5 is PROXYTYPE_SCRIPT; such configs go to runDetectionScript instead of the bypass check and
    // switch.
    if (config.getProxyType() == 5)
    {
      runDetectionScript(chain, config, targetHost, targetPort, auth);
    }
    else if ((bypassHosts != null) && (bypassHosts.checkBypassList(targetHost + ":" + targetPort)))
    {
      if (ProxyDebug.doProxyDebug())
        System.out.println(targetHost + ":" + targetPort + " is in proxy bypass list, not adding proxy");
    }
    else
    {
      // Values follow ConnectionConfig's constants; 0 (none) adds no layer.
      switch (config.getProxyType())
      {
      case 1:
        // SOCKS detection puts SOCKSv5 and SOCKSv4 in one layer, v5 first, as alternatives for the
        // same proxy endpoint.
        chain.addLayer(new Proxy[] { new SOCKSv5Proxy(config.getProxyHostPort(), auth, config.getProxyUsername(), config.getProxyPassword()), new SOCKSv4Proxy(config.getProxyHostPort()) });
        break;
      case 2:
        chain.addLayer(new Proxy[] { new SOCKSv4Proxy(config.getProxyHostPort()) });
        break;
      case 3:
        chain.addLayer(new Proxy[] { new SOCKSv5Proxy(config.getProxyHostPort(), auth, config.getProxyUsername(), config.getProxyPassword()) });
        break;
      case 4:
        chain.addLayer(new Proxy[] { new HTTPProxy(config.getProxyHostPort(), auth, config.getProxyUsername(), config.getProxyPassword(), config.enableNTLMonWindows98(), config.shouldProxyUseFQDN()) });
        break;
      default:
        break;
      }
    }
    HostPort cgpHostPort = config.getCgpHostPort();
    String cgpHost = cgpHostPort.host;
    boolean addCgp;
    // CGP is added only when enabled and either a security ticket is in use or a CGP host is set.
    if ((config.isCGPEnabled()) && ((config.isCgpSecurityTicketEnabled()) || (!Util.isEmpty(cgpHost))))
      addCgp = true;
    else
      addCgp = false;
    Log.v("getProxyChain", "cgpHost = " + cgpHost);
    Log.v("getProxyChain", "cc.isCgpSecurityTicketEnabled() = " + config.isCgpSecurityTicketEnabled());
    Log.v("getProxyChain", "addCgp = " + addCgp);
    Log.v("getProxyChain", "cc.isSSLEnabled() = " + config.isSSLEnabled());
    if (config.isSSLEnabled())
    {
      SSLConfig sslConfig = config.getSSLConfig();
      // Uses the original requested host, not the possibly resolved targetHost.
      sslConfig.conditionalSetCommonName(host);
      SSLProxy sslProxy = new SSLProxy(sslConfig, host, listener);
      chain.addLayer(new Proxy[] { sslProxy });
      // This SOCKSv5 proxy points at the SSL proxy's endpoint with empty credentials and is marked
      // as running over SSL.
      SOCKSv5Proxy socksProxy = new SOCKSv5Proxy(sslProxy.proxyHostPort, auth, "", "");
      socksProxy.setSSLEnabled(true);
      if (addCgp)
      {
        // With a ticket or a "*" host, CGP targets the SSL proxy's host instead of the configured
        // CGP host.
        if ((cgpHost.equals("*")) || (config.isCgpSecurityTicketEnabled()))
        {
          cgpHost = sslProxy.proxyHostPort.host;
          Log.v("getProxyChain", "changing cgpHost to " + cgpHost);
        }
        // Cloned before the CGP layer is added, so the reconnect chain ends with the SSL layer.
        ProxyChain cgpReconnectChain = (ProxyChain)chain.clone();
        Log.v("getProxyChain", "Adding CGP and SOCKS proxies");
        // The requested host is passed to CGPProxy only when security tickets are enabled;
        // otherwise null.
        chain.addLayer(new Proxy[] { new CGPProxy(cgpHost, cgpHostPort.port, cgpReconnectChain, listener, config.getCgpTTL(), config.isCgpSecurityTicketEnabled() ? host : null), socksProxy });
      }
      else
      {
        Log.v("getProxyChain", "Only adding socks proxy");
        chain.addLayer(new Proxy[] { socksProxy });
      }
    }
    else if (addCgp)
    {
      Log.v("getProxyChain", "CGP without SSL");
      // Without SSL, a "*" CGP host means the requested host itself.
      if (cgpHost.equals("*"))
        cgpHost = host;
      ProxyChain cgpReconnectChain = (ProxyChain)chain.clone();
      Proxy[] proxies = new Proxy[2];
      proxies[0] = new CGPProxy(cgpHost, cgpHostPort.port, cgpReconnectChain, listener, config.getCgpTTL(), config.isCgpSecurityTicketEnabled() ? host : null);
      chain.addLayer(proxies);
    }
    return chain;
  }
}

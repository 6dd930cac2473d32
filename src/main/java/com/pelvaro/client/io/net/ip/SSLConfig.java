/*
 * Turns SSL settings from a connection profile into integer codes and proxy fields, then builds a
 * connection model object from them by reflection. The constructor reads each setting, splits an
 * optional port off the proxy host, and maps text values onto the constants declared below.
 * getConnectionModel resolves the model and cache classes into static fields the first time it
 * runs. After that it creates a fresh model on each call and sets its cipher list, allowed
 * protocols, common name, revocation policy and, when available, a revocation cache.
 */
package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.icaprofile.ReadableICAProfile;
import com.pelvaro.client.util.ReflectionUtilities;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class SSLConfig
{
	public SSLConfig()
	{
	}
	/**
	 * Each setting is looked up first by its bare key and then under the user WFClient section,
	 * and the second lookup supplies the final default.
	 */
	SSLConfig(ReadableICAProfile profile)
	{
		final int DEFAULT_RETURN_VALUE = -1;

		Boolean isEnabled = profile.getTristateProperty("SSLEnable");
		if (isEnabled == null)
			isEnabled = profile.getTristateProperty("user", "WFClient", "SSLEnable");
		if (isEnabled == null)
			enabled = false;
		else
			enabled = isEnabled.booleanValue();

		proxyHost = profile.getStringProperty("SSLProxyHost", null);
		if (proxyHost == null)
			proxyHost = profile.getStringProperty("user", "WFClient", "SSLProxyHost", "*");
		// An empty host and the default both become "*", the marker that defaultProxyHost tests
		// for.
		if ("".equals(proxyHost))
			proxyHost = "*";
		// The port is split off at the last colon. With more than one colon, a port is taken only
		// if that colon directly follows ']': "[::1]:3128" gives host "[::1]" and port 3128, while
		// "::1" stays whole.
		int colonPos = proxyHost.lastIndexOf(':');
		if (colonPos != proxyHost.indexOf(':') && proxyHost.lastIndexOf(']') != colonPos - 1)
			colonPos = -1;
		// A trailing colon with nothing after it, as in "proxy:", is dropped, and the port then
		// comes from the profile.
		if (colonPos != -1 && colonPos == proxyHost.length() - 1)
		{
			proxyHost = proxyHost.substring(0, colonPos);
			colonPos = -1;
		}
		if (colonPos != -1)
		{
			// For "proxy:8080" this gives port 8080 and host "proxy". A non-numeric suffix makes
			// Integer.parseInt throw NumberFormatException out of the constructor.
			proxyPort = Integer.parseInt(proxyHost.substring(colonPos+1));
			proxyHost = proxyHost.substring(0, colonPos);
		}
		else
		{
			// -1 marks the bare key as absent, so the section value is used instead, with 443 as
			// its default.
			proxyPort = profile.getIntProperty("SSLProxyPortNumber", 10, DEFAULT_RETURN_VALUE);
			if (proxyPort == DEFAULT_RETURN_VALUE)
				proxyPort = profile.getIntProperty("user", "WFClient", "SSLProxyPortNumber", 10, 443);
		}

		String cipherModel;
		cipherModel = profile.getStringProperty("SSLCiphers", null);
		if (cipherModel == null)
			cipherModel = profile.getStringProperty("user", "WFClient", "SSLCiphers","");
		
		String crlPolicyToUse;
		crlPolicyToUse = profile.getStringProperty("SSLCertificateRevocationCheckPolicy", null);
		if (crlPolicyToUse == null)
			crlPolicyToUse = profile.getStringProperty("user", "WFClient", "SSLCertificateRevocationCheckPolicy", REVOCATION_POLICY_NO_NETWORK_ACCESS);

		// Names compare case-insensitively and map onto codes 0 to 3 in the order of the policy
		// constants below.
		if(crlPolicyToUse.equalsIgnoreCase(REVOCATION_POLICY_NO_CHECK))
		{
			crlPolicy = 0;
		}
		else if(crlPolicyToUse.equalsIgnoreCase(REVOCATION_POLICY_NO_NETWORK_ACCESS))
		{
			crlPolicy = 1;
		}
		else if(crlPolicyToUse.equalsIgnoreCase(REVOCATION_POLICY_FULL_CHECK))
		{
			crlPolicy = 2;
		}
		else if(crlPolicyToUse.equalsIgnoreCase(REVOCATION_POLICY_MUST_CHECK))
		{
			crlPolicy = 3;
		}
		else
		{
			// Unrecognised policy text gets the same code as the default CheckWithNoNetworkAccess.
			crlPolicy = 1;
		}

		// Only "Com" and "Gov" select a restricted list; any other value, including the empty
		// default, selects all suites.
		if("Com".equalsIgnoreCase(cipherModel))
			cipherSuite = COM_CIPHER_SUITES;
		else if("Gov".equalsIgnoreCase(cipherModel))
			cipherSuite = GOV_CIPHER_SUITES;
		else
			cipherSuite = ALL_CIPHER_SUITES;

		String sslProtocolVersion = profile.getStringProperty("SecureChannelProtocol", null);
		if (sslProtocolVersion == null)
			sslProtocolVersion = profile.getStringProperty("user", "WFClient", "SecureChannelProtocol", "detect");

		if (sslProtocolVersion.equalsIgnoreCase("detect"))
			protocolVersion = PROTOCOL_DETECT;
		else if (sslProtocolVersion.equalsIgnoreCase("tls"))
			protocolVersion = PROTOCOL_TLS;
		else if (sslProtocolVersion.equalsIgnoreCase("ssl"))
			protocolVersion = PROTOCOL_SSL;
		else
			protocolVersion = PROTOCOL_DETECT;
	}

	public static final String REVOCATION_POLICY_NO_CHECK = "NoCheck";
	public static final String REVOCATION_POLICY_NO_NETWORK_ACCESS = "CheckWithNoNetworkAccess";
	public static final String REVOCATION_POLICY_FULL_CHECK = "FullAccessCheck";
	public static final String REVOCATION_POLICY_MUST_CHECK = "FullAccessCheckAndCRLRequired";

	public static final int ALL_CIPHER_SUITES = 0;
	public static final int COM_CIPHER_SUITES = 1;
	public static final int GOV_CIPHER_SUITES = 2;

	/**
	 * PROTOCOL_DETECT equals PROTOCOL_SSL | PROTOCOL_TLS, so getConnectionModel tests each
	 * protocol as a bit: 3 enables both, 2 only TLS and 1 only SSL.
	 */
	public static final int PROTOCOL_SSL = 1;
	public static final int PROTOCOL_TLS = 2;
	public static final int PROTOCOL_DETECT = 3;

	/**
	 * These reflection handles are shared by all instances and are filled by setupClasses on the
	 * first getConnectionModel call.
	 */
	private static Class connectionModelClass;
	private static Method addAllowedProtocolMethod;
	private static Method setCommonNameMethod, setCipherSuitesMethod, setRevocationPolicyMethod, setRevocationCacheMethod;
	private static Constructor crlCache;
	private static Class crlCacheClass;
	/**
	 * This flag is set after the first setup attempt whether or not it succeeded, so the lookups
	 * are never retried.
	 */
	private static boolean calledSetupClasses = false;
	private static final String crlCacheDirectory = "crl";
	private static final String windowsDefaultDirectory = "Citrix";
	private static final String unixDefaultDirectory = ".citrix";
	private HostPort hostPort = null;
	/**
	 * A failure nulls only the cache constructor. Handles resolved before the failure stay set and
	 * later ones stay null, so a missing model class surfaces as the IOException from
	 * getConnectionModel.
	 */
	private static void setupClasses()
	{
		try
		{
			connectionModelClass = ReflectionUtilities.getClass("com.pelvaro.sdk.jsse.ConnectionModel");
			addAllowedProtocolMethod = ReflectionUtilities.getMethod(connectionModelClass, "addAllowedProtocol", new Class[]{String.class});
			setCommonNameMethod = ReflectionUtilities.getMethod(connectionModelClass, "setCommonName", new Class[]{String.class});
			setCipherSuitesMethod = ReflectionUtilities.getMethod(connectionModelClass, "setCipherSuites", new Class[]{String[].class});
			
			setRevocationPolicyMethod = ReflectionUtilities.getMethod(connectionModelClass, "setRevocationPolicy", new Class[]{Integer.TYPE});

			crlCacheClass = ReflectionUtilities.getClass("com.pelvaro.sdk.jsse.CRLCache");
			Class fileClass = Class.forName("java.io.File");
			crlCache = crlCacheClass.getDeclaredConstructor(fileClass);
			setRevocationCacheMethod = ReflectionUtilities.getMethod(connectionModelClass, "setRevocationCache", new Class[]{crlCacheClass});
		}
		catch(Exception e) 
		{
			crlCache = null;
		}
		calledSetupClasses = true;
	}

    public boolean isEnabled() { return enabled; }
	/**
	 * Returns the crl folder inside a per-user directory under the home directory, creating each
	 * level as needed. The per-user name starts with a dot when the separator is '/'. Returns null
	 * if the home directory is missing or if either level is neither an existing directory nor
	 * creatable.
	 */
	private File getCRLCacheDirectory()
	{
		String homedir = System.getProperty("user.home");
		String dirname;
		if('/' == File.separatorChar)
			dirname =  unixDefaultDirectory;
		else
			dirname =  windowsDefaultDirectory;

		if(new File(homedir).exists()) 
		{
			File directory = new File(homedir, dirname);
			if((directory.exists() && directory.isDirectory()) || directory.mkdir()) 
			{
				File file = new File(directory, crlCacheDirectory);
				if((file.exists() &&  file.isDirectory()) || file.mkdir()) 
				{
					return file;
				}
			}
		}
		return null;
	}

    /**
     * Any reflection or invocation failure is printed and rethrown as an IOException, with the
     * original kept as its cause.
     */
    public Object getConnectionModel() throws IOException
    {
        if(!calledSetupClasses)
		{
			setupClasses();
        }
        try 
        {
            Object result = connectionModelClass.newInstance();

            switch (cipherSuite) 
            {
                case COM_CIPHER_SUITES:
                    setCipherSuitesMethod.invoke(result, new Object[] { SSLConnectionParameters.COM_MODEL });
                    break;
                case GOV_CIPHER_SUITES:
                    setCipherSuitesMethod.invoke(result, new Object[] { SSLConnectionParameters.GOV_MODEL });
                    break;
                default: //ALL
                    setCipherSuitesMethod.invoke(result, new Object[] { SSLConnectionParameters.ALL_MODEL });
                    break;
            }
            if((protocolVersion & PROTOCOL_TLS) != 0 ) 
            {
                addAllowedProtocolMethod.invoke(result, SSLConnectionParameters.TLSV10);
            }
            if((protocolVersion & PROTOCOL_SSL) != 0 ) 
            {
                addAllowedProtocolMethod.invoke(result, SSLConnectionParameters.SSLV30);
            }
            setCommonNameMethod.invoke(result, commonName);
            setRevocationPolicyMethod.invoke(result, new Integer(crlPolicy));
            // The cache is attached only when setup found its constructor. The directory passed
            // may be null if getCRLCacheDirectory could not provide one.
            if (crlCache != null) 
            {
                Object crlCacheObject = crlCache.newInstance(new Object[]{getCRLCacheDirectory()});
                setRevocationCacheMethod.invoke(result, crlCacheObject);
            }
            return result;
        } 
        catch (Exception ex) 
        {
            ex.printStackTrace();
            IOException ioex = new IOException("*** Error in initialising/invoking connection model class");
            ioex.initCause(ex);
            throw ioex;
        }
    }

	/**
	 * True while the host is the "*" marker, which the constructor stores for an empty or missing
	 * setting and setProxyHost stores for null.
	 */
	public boolean defaultProxyHost() 
	{ 
		return "*".equals(proxyHost); 
	};

    public HostPort getFinalHostPort()
    {
        return hostPort;
    }

	public void setFinalHostPort(HostPort newHostPort){
		hostPort = newHostPort;
	}

	public String getProxyHost() 
	{ 
		return proxyHost; 
	};

	public int getProxyPort() 
	{ 
		return proxyPort; 
	};

	public void setProxyHost(String address) 
	{ 
		if(address != null){
			proxyHost = address; 
		} else {
			proxyHost = "*";
		}
	};

	public void setProxyPort(int port) 
	{ 
		proxyPort = port; 
	};

	/**
	 * With the "*" host the given name is used. Otherwise the proxy host itself becomes the common
	 * name, so with host "proxy" the argument is ignored.
	 */
	public void conditionalSetCommonName(String name) 
	{
		commonName = defaultProxyHost()?name:proxyHost;
	}

	/**
	 * Yields "SSLConfig host/port", with "(commonName)" after the host once a common name is set,
	 * or "SSLConfig disabled".
	 */
	public String toString()
	{
		return new StringBuilder("SSLConfig ")
				.append(enabled?(new StringBuilder(String.valueOf(commonName == null?proxyHost:(proxyHost+"("+commonName+")"))).append("/").append(proxyPort).toString()):"disabled")
				.toString();
	}

	private boolean enabled = false;
	private String proxyHost;
	private int proxyPort;
	private int crlPolicy;
	private int cipherSuite;
	private int protocolVersion;
	private String commonName;
}

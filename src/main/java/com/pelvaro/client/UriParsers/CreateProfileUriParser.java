/*
 * Reads a create-profile URI into profile settings. The constructor lets the base class build the
 * URI, rejects any scheme or host other than the two literals it checks, seeds defaults, and then
 * runs parseQueryMap so query entries overwrite those defaults. Callers read the result through
 * the getters afterwards; fields with no matching key stay null or false. Integer parse failures
 * in the gateway keys come out as URISyntaxException, so bad input reaches callers as that one
 * checked type.
 */
package com.pelvaro.client.UriParsers;

import com.pelvaro.client.accessgateway.AccessGatewaySupport;

import java.io.Serializable;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Random;

public class CreateProfileUriParser extends CtxsUriParser implements Serializable
{
	private static final long serialVersionUID = -2569726201938077465L;
	
	public static final String DEFAULT_PROFILE_NAME = "New Profile";

	private boolean m_bUseAccessGateway;
	private String m_domain;
	private String m_hostAddress;
	private String m_userName;
	private String m_password;
	
	private String m_profileName;
	private AccessGatewaySupport.AgType m_accessGatewayType;
	private AccessGatewaySupport.AgAuthMode m_accessGatewayAuthentication;
	
	public CreateProfileUriParser(String uriString) throws URISyntaxException
	{
		super(uriString);
		
		String scheme = m_uri.getScheme();
		if (!scheme.equals("citrixreceiver") || !m_uri.getHost().equals("createprofile"))
		{
			throw new URISyntaxException("Invalid scheme or host provided", "scheme = " + m_uri.getScheme() + "host = " + m_uri.getHost());
		}
		
		// Default name used when no "pname" key is present; nextInt may be negative, giving names
		// such as "New Profile -8124".
		m_profileName = DEFAULT_PROFILE_NAME + " " + new Random().nextInt();
		// Set before parsing so gwt and gwa entries can overwrite them; without those keys the
		// profile keeps the standard type with domain authentication.
		m_accessGatewayType = AccessGatewaySupport.AgType.GATEWAY_TYPE_STANDARD;
		m_accessGatewayAuthentication = AccessGatewaySupport.AgAuthMode.GATEWAY_AUTH_TYPE_DOMAIN;
		
		try
		{
			// Integer.parseInt in the gw, gwt and gwa branches sits outside the branch-level try
			// blocks, so its NumberFormatException lands here and is rewrapped with the full URI
			// string.
			parseQueryMap();
		}
		catch (NumberFormatException nfe)
		{
			throw new URISyntaxException("URI generated NumberFormatException", uriString);
		}
	}
	
	/**
	 * Visits each query entry once and assigns by exact key; unknown keys are ignored. "s" and
	 * "pnagentserver" both set the host, so when both appear, whichever the map yields later wins.
	 */
	@Override
	protected void parseQueryMap() throws URISyntaxException
	{
		for (Map.Entry<String, String> entry : m_queryStringMap.entrySet())
		{
			String key = entry.getKey();
			
			if ("pname".equals(key))
			{
				m_profileName = getUTF8EncodedValue(entry);
			}
			else if ("u".equals(key))
			{
				m_userName = getUTF8EncodedValue(entry);
			}
			else if ("p".equals(key))
			{
				m_password = getUTF8EncodedValue(entry);
			}
			else if ("s".equals(key) || "pnagentserver".equals(key))
			{
				m_hostAddress = getUTF8EncodedValue(entry);
			}
			else if ("d".equals(key))
			{
				m_domain = getUTF8EncodedValue(entry);
			}			
			else if ("gw".equals(key))
			{
				// Only 0 and 1 are accepted: "gw=1" enables the gateway, "gw=0" disables it, and
				// "gw=2" throws.
				int bGateway = Integer.parseInt(getUTF8EncodedValue(entry));
				if (bGateway == 1)
				{
					m_bUseAccessGateway = true;
				}
				else if (bGateway == 0) 
				{
					m_bUseAccessGateway = false;
				}
				else
				{
					throw new URISyntaxException("Invalid gw value", entry.getValue());
				}
			}
			else if ("gwt".equals(key))
			{
				int gatewayType = Integer.parseInt(getUTF8EncodedValue(entry));
				try
				{
					// The mapper's IllegalArgumentException for an unmapped number becomes a
					// URISyntaxException carrying the raw value.
					m_accessGatewayType = AccessGatewaySupport.mapGatewayTypeToEnum(gatewayType);
				}
				catch (IllegalArgumentException e)
				{
					throw new URISyntaxException("Invalid gwt value", entry.getValue());
				}
			}
			else if ("gwa".equals(key))
			{
				int gatewayAuthtype = Integer.parseInt(getUTF8EncodedValue(entry));
				try
				{
					m_accessGatewayAuthentication = AccessGatewaySupport.mapGatewayAuthToEnum(gatewayAuthtype);
				}
				catch	(IllegalArgumentException e)
				{
					throw new URISyntaxException("Invalid gwa value", entry.getValue());
				}
			}

		}
	}
	
	public String getProfileName()
	{
		return m_profileName;
	}

	public String getDomain()
	{
		return m_domain;
	}

	public String getHostAddress()
	{
		return m_hostAddress;
	}

	public String getUserName()
	{
		return m_userName;
	}

	public String getPassword()
	{
		return m_password;
	}

	public boolean getUseAccessGateway()
	{
		return m_bUseAccessGateway;
	}

	public AccessGatewaySupport.AgType getAccessGatewayType()
	{
		return m_accessGatewayType;
	}
	
	public AccessGatewaySupport.AgAuthMode getAccessGatewayAuthentication()
	{
		return m_accessGatewayAuthentication;
	}
}

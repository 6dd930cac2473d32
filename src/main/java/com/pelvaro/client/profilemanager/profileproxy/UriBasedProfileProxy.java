/*
 * Answers profile questions from a parsed launch URI by handing most of them to
 * LaunchAppUriParser. Settings the URI does not carry get fixed answers: the profile name and
 * cache file name are null, and the applist is reported as not safe to read. refresh does nothing
 * because there is no stored source to reload.
 */
package com.pelvaro.client.profilemanager.profileproxy;

import com.pelvaro.client.UriParsers.LaunchAppUriParser;

import java.net.URISyntaxException;

public class UriBasedProfileProxy implements ProfileProxy
{
    private LaunchAppUriParser m_parser;
	
	public UriBasedProfileProxy(LaunchAppUriParser parser)
	{
		m_parser = parser;
	}

	/**
	 * Parsing happens here, so a malformed URI string makes construction fail with
	 * URISyntaxException.
	 */
	public UriBasedProfileProxy(String uriString) throws URISyntaxException
	{
		m_parser = new LaunchAppUriParser(uriString);
	}

	public boolean isKeepScreenOn()
	{
		return m_parser.isKeepScreenOn();
	}

	public int getSessionResolution()
	{
		return m_parser.getSessionResolution();
	}

    public void refresh()
    {

    }
	
	public boolean isExtendedKeyboardEnabled()
	{
		// The extended keyboard counts as enabled whenever the parser reports a non-zero keyboard
		// map; map 0 means disabled, because the URI carries no separate flag for it.
		int keyboardMap = m_parser.getKeyboardMap();
		return !(keyboardMap == 0);
	}

	public int getExtendedKeyboardMap()
	{
		return m_parser.getKeyboardMap();
	}

	public int getSDCardAccessLevel()
	{
		return m_parser.getSDCardAccessLevel();
	}

	public int getScreenOrientation()
	{
		return m_parser.getScreenOrientation();
	}

	public boolean isStartCentered()
	{
		return m_parser.isStartCentered();
	}

	public String getApplistCacheFileName()
	{
		return null;
	}

	public String getAddress()
	{
		return m_parser.getAddress();
	}

	public int getAgAuthMode()
	{
		return m_parser.getGatewayAuth();
	}

	public int getAgType()
	{
		return m_parser.getGatewayType();
	}

	public String getDomain()
	{
		return m_parser.getDomain();
	}

	public String getProfileName()
	{
		return null;
	}

	public boolean isSafeToReadApplist()
	{
		return false;
	}

	public String getUsername()
	{
		return m_parser.getUsername();
	}

	public boolean isUsingAccessGateway()
	{
		return m_parser.isUsingAccessGateway();
	}

	public String getAppName()
	{
		return m_parser.getAppInName();
	}

	public boolean bAskBeforeExiting()
	{
		return m_parser.isAskBeforeExit();
	}

    @Override
    public int getInitialZoom()
    {
        return m_parser.getInitialZoom();
    }
}

/*
 * Reads a configuration XML through SAX to find the enumeration, launch and change-password URLs,
 * the change-password policy and a save-password flag. startElement tracks a top-level section
 * (Request, ChangePassword or Logon) plus one child element, and characters() appends text to the
 * matching ResourceLocation or policy buffer. At endDocument the policy is evaluated and the URLs
 * are rewritten: after a successful setGatewayConfigXmlUrl, all three locations are given https
 * and the gateway host; otherwise only locations marked replaceServerLocation are given the host
 * of the config URL passed to the constructor. setGatewayConfigXmlUrl and forceUrlsToHttps must
 * therefore be called before the document ends.
 */
package com.pelvaro.client.pnagent.contenthandlers;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class ConfigXmlHandler implements ContentHandler
{
    /**
     * Child-element states kept in m_parsingElement; ParsingElementLogon is instead stored in
     * m_parsingTopLevelElement, and its value 100 does not clash with the top-level values 0, 2
     * and 3.
     */
    final static private int ParsingElementNone               = 0;
    final static private int ParsingElementRequestEnumeration = 2;
    final static private int ParsingElementRequestResource    = 3;
    final static private int ParsingElementLaunchLocation     = 4;
    final static private int ParsingElementEnumLocation       = 5;
    final static private int ParsingElementChange_Password    = 6; 
    final static private int ParsingElementChange_PasswordLocation = 7; 
    final static private int ParsingElementChangePasswordAllow = 8;
    final static private int ParsingElementChangePasswordMethod = 9;
    final static private int ParsingElementLogon               = 100;
    final static private int ParsingElementLogonEnableSavePassword = 101;
    final static private int ParsingTopLevelElementNone       = 0;
    final static private int ParsingTopLevelElementRequest    = 2;
    final static private int ParsingTopLevelElementChangePassword = 3;
    /**
     * 1 unless an EnableSavePassword element under Logon holds text other than "true".
     */
    private int enablesavepassword = 1;
    private int						m_parsingElement;
    private int						m_parsingTopLevelElement;
    private ResourceLocation        m_enumAspxUrl;
    private ResourceLocation        m_launchAspxUrl;
    private ResourceLocation        m_configXmlUrl;
    private String                  m_gatewayAddress;
    /**
     * Set only after the gateway URL parses; it chooses the gateway branch in endDocument.
     */
    private boolean                 m_bReplaceAddressWithGatewayAddress;
    /**
     * Read only by replaceServerLocationWith; the gateway rewrite uses https in any case.
     */
    private boolean                 m_bForceSecure;
    ChangePasswordInformation		m_changePasswordInformation;

    public class ChangePasswordInformation
    {
	private ResourceLocation	m_changePasswordAspxLocation;
	private StringBuilder		m_allowString;
	private StringBuilder		m_methodString;
	private boolean			m_bChangePasswordAllowed;

	public ChangePasswordInformation ()
	{
	    m_changePasswordAspxLocation = new ResourceLocation();
	    m_allowString = new StringBuilder(64);
	    m_methodString = new StringBuilder(64);
	    m_bChangePasswordAllowed = false;
	}

	/**
	 * Grants the change only when the allow text is "expired-only" and the method is
	 * "direct-with-fallback" or "proxy", case ignored; the text is compared as accumulated,
	 * without trimming, so surrounding whitespace prevents a match. The flag is never set back to
	 * false.
	 */
	public void evaluateChangePasswordPolicy()
	{
	    if (m_allowString.toString().equalsIgnoreCase("expired-only") &&
	    (m_methodString.toString().equalsIgnoreCase("direct-with-fallback") || 
		    m_methodString.toString().equalsIgnoreCase("proxy")))
	    {
		// We have an acceptable change password policy
		m_bChangePasswordAllowed = true;
	    }
	}
	
	public String getPasswordChangeUrl()
	{
	    // Returns the URL as rewritten in endDocument, or an empty string when no Location was
	    // read.
	    return m_changePasswordAspxLocation.m_url.toString();
	}

	public boolean getPasswordChangeAllowed()
	{
	    return m_bChangePasswordAllowed;
	}
    }

    /**
     * Non-static inner class, so its methods read the outer m_bForceSecure.
     */
    private class ResourceLocation 
    {
	private StringBuilder	m_url;
	private boolean			m_bReplaceServerLocation;

	public ResourceLocation()
	{
	    m_url = new StringBuilder(128);
	    m_bReplaceServerLocation = false;
	}

	public void replaceServerLocationWith(String serverUrl)
	{
	    try
	    {
		URL url      = new URL(m_url.toString());
		String protocol; 
		if (m_bForceSecure)
		{
		    protocol = "https";
		}
		else
		{
		    protocol = url.getProtocol();
		}
		String path = url.getFile();
		
		m_url.setLength(0);
		m_url.append(protocol + "://" + serverUrl + path);
	    }
	    catch (MalformedURLException e)
	    {
		Log.v("replaceServerLocationWith", "Caught MalformedURLException");
		e.printStackTrace();
	    }
	}
	
	/**
	 * Returns the host plus ":port" only when the URL states a port (getPort is -1 otherwise), and
	 * null when the buffer is not a parsable URL, for example when it is empty.
	 */
	public String getServerLocation()
	{
	    String result = null;
	    URL url;
	    try
	    {
		url = new URL(m_url.toString());
	    }
	    catch (MalformedURLException e)
	    {
		return result;
	    }
	    if (url.getPort() < 0)
	    {
		result = url.getHost();
	    }
	    else
	    {
		result = url.getHost() + ":" + url.getPort();
	    }
	    return result;
	}

	/**
	 * Same rewrite as replaceServerLocationWith, but always with https, whatever m_bForceSecure
	 * holds.
	 */
	public void replaceServerLocationAndForceSecure (String gwAddress)
	{
	    try
	    {
		URL url = new URL(m_url.toString());
		String path = url.getFile();
		m_url.setLength(0);
		// Force the protocol to be https
		m_url.append("https://" + gwAddress + path);
	    }
	    catch (MalformedURLException e)
	    {
		Log.v("replaceServerLocationAndForceSecure", "Detected MalformedURLException");
		e.printStackTrace();
	    }   
	}
    }

    public ConfigXmlHandler(String configXmlUrl)
    {
	m_enumAspxUrl  = new ResourceLocation();
	m_launchAspxUrl = new ResourceLocation();
	m_configXmlUrl = new ResourceLocation();
	
	// The config URL is kept so that its host can serve as the default server in endDocument.
	m_configXmlUrl.m_url.append(configXmlUrl);
	m_changePasswordInformation = new ChangePasswordInformation();

	m_parsingElement      = ParsingElementNone;
	m_parsingTopLevelElement = ParsingTopLevelElementNone;
	m_gatewayAddress      = null;
	m_bReplaceAddressWithGatewayAddress = false;
    }
    /**
     * On a malformed URL the gateway address is not stored and the flag stays false, so
     * endDocument falls back to the replaceServerLocation rules.
     */
    public void setGatewayConfigXmlUrl(String gatewayConfigXmlUrl)
    {
	try
	{
	    URL gatewayUrl = new URL(gatewayConfigXmlUrl);
	    // Only append the port when the URL names one explicitly
	    m_gatewayAddress = gatewayUrl.getPort() < 0 ? gatewayUrl.getHost() : gatewayUrl.getHost() + ":" + gatewayUrl.getPort();
	    m_bReplaceAddressWithGatewayAddress = true;
	}
	catch (MalformedURLException e)
	{
	    Log.v("setGatewayConfigXmlUrl", "MalformedURLException detected");
	}
    }

    /**
     * Affects only the non-gateway rewrite in endDocument, so it must be called before parsing
     * ends.
     */
    public void forceUrlsToHttps()
    {
	m_bForceSecure = true;
    }
    
    public ChangePasswordInformation getChangePasswordInformation()
    {
	return m_changePasswordInformation;
    }
    public String getEnumResourceLocation()
    {
	return m_enumAspxUrl.m_url.toString();
    }

    public String getLaunchResourceLocation()
    {
	return m_launchAspxUrl.m_url.toString();
    }
    public String getConfigResourceLocation()
    {
	return m_configXmlUrl.m_url.toString();
    }
	
    /**
     * Returns 1 or 0 rather than a boolean.
     */
    public int isEnablesavepassword() {
		return enablesavepassword;
	}
	public void setEnablesavepassword(int enablesavepassword) {
		this.enablesavepassword = enablesavepassword;
	}

	@Override
    public void setDocumentLocator(Locator arg0)
    {

    }

    @Override
    public void startDocument() throws SAXException
    {

    }

    @Override
    public void endDocument() throws SAXException
    {
	// Evaluate the change password configuration for validity
	m_changePasswordInformation.evaluateChangePasswordPolicy();
	// The gateway branch rewrites all three locations whatever their replaceServerLocation
	// attribute says.
	if (m_bReplaceAddressWithGatewayAddress)
	{
	    Log.v("endDocument", "Replacing enum and launch with gateway address");
	    m_enumAspxUrl.replaceServerLocationAndForceSecure(m_gatewayAddress);
	    m_launchAspxUrl.replaceServerLocationAndForceSecure(m_gatewayAddress);
	    m_changePasswordInformation.m_changePasswordAspxLocation.replaceServerLocationAndForceSecure(m_gatewayAddress);
	}
	else
	{
	    // The default host is looked up once and shared by all three rewrites; if the config URL
	    // cannot be parsed, none of them is rewritten.
	    String defaultServerAddress = null;

	    if (m_enumAspxUrl.m_bReplaceServerLocation)
	    {
		defaultServerAddress = m_configXmlUrl.getServerLocation();
		
		if (defaultServerAddress != null)
		{
		    m_enumAspxUrl.replaceServerLocationWith(m_configXmlUrl.getServerLocation());
		}
	    }

	    if (m_launchAspxUrl.m_bReplaceServerLocation)
	    {
		if (defaultServerAddress == null)
		{
		    defaultServerAddress = m_configXmlUrl.getServerLocation();
		}

		if (defaultServerAddress != null)
		{
		    m_launchAspxUrl.replaceServerLocationWith(defaultServerAddress);
		}
	    }
	    
	    if (m_changePasswordInformation.m_changePasswordAspxLocation.m_bReplaceServerLocation)
	    {
		if (defaultServerAddress == null)
		{
		    defaultServerAddress = m_configXmlUrl.getServerLocation();
		}

		if (defaultServerAddress != null)
		{
		    m_changePasswordInformation.m_changePasswordAspxLocation.replaceServerLocationWith(defaultServerAddress);
		}
	    }
	}
    }

    @Override
    public void startPrefixMapping(String arg0, String arg1) throws SAXException
    {

    }

    @Override
    public void endPrefixMapping(String arg0) throws SAXException
    {

    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
    {
	// Start tags are matched ignoring case, while endElement compares names with exact case.
	if (localName.equalsIgnoreCase("Request"))
	{
	    m_parsingTopLevelElement = ParsingTopLevelElementRequest;
	}
	else if (localName.equalsIgnoreCase("ChangePassword"))
	{
	    m_parsingTopLevelElement = ParsingTopLevelElementChangePassword;
	}
	else if (localName.equalsIgnoreCase("Logon"))
	{
	    m_parsingTopLevelElement = ParsingElementLogon;
	}
	else if (localName.equalsIgnoreCase("Enumeration"))
	{
	    // Enumeration, Resource and Change_Password count only inside a Request section.
	    if (m_parsingTopLevelElement == ParsingTopLevelElementRequest)
	    {
		m_parsingElement = ParsingElementRequestEnumeration;
	    }
	}
	else if (localName.equalsIgnoreCase("Resource"))
	{
	    if (m_parsingTopLevelElement == ParsingTopLevelElementRequest)
	    {
		m_parsingElement = ParsingElementRequestResource;
	    }
	}
	else if (localName.equalsIgnoreCase("Change_Password"))
	{
	    if (m_parsingTopLevelElement == ParsingTopLevelElementRequest)
	    {
		m_parsingElement = ParsingElementChange_Password;
	    }
	}
	else if (localName.equalsIgnoreCase("EnableSavePassword"))
	{
	    if (m_parsingTopLevelElement == ParsingElementLogon)
	    {
		m_parsingElement = ParsingElementLogonEnableSavePassword;
	    }
	}
	else if (localName.equalsIgnoreCase("Location"))
	{
	    // A Location is routed by the Request child currently open; because every end tag resets
	    // m_parsingElement, it must come before any other child of that element has ended, or it
	    // is ignored.
	    if (m_parsingTopLevelElement == ParsingTopLevelElementRequest)
	    {
		if (m_parsingElement == ParsingElementRequestResource)
		{
		    m_parsingElement = ParsingElementLaunchLocation;
		    // Switching the state here means the Location text is appended to this URL in
		    // characters().
		    handleResourceLocation(atts, m_launchAspxUrl);
		}
		else if (m_parsingElement == ParsingElementRequestEnumeration)
		{
		    m_parsingElement = ParsingElementEnumLocation;
		    handleResourceLocation(atts, m_enumAspxUrl);
		}
		else if (m_parsingElement == ParsingElementChange_Password)
		{
		    m_parsingElement = ParsingElementChange_PasswordLocation;
		    handleResourceLocation(atts, m_changePasswordInformation.m_changePasswordAspxLocation);

		}
	    }
	}
	else if (localName.equalsIgnoreCase("Allow"))
	{
	    if (m_parsingTopLevelElement == ParsingTopLevelElementChangePassword)
	    {
		// We are in the child section of ChangePassword
		m_parsingElement = ParsingElementChangePasswordAllow;
	    }
	}
	else if (localName.equalsIgnoreCase("Method"))
	{
	    if (m_parsingTopLevelElement == ParsingTopLevelElementChangePassword)
	    {
		// We are in the child section of ChangePassword
		m_parsingElement = ParsingElementChangePasswordMethod;
	    }
	}
    }

    /**
     * replaceServerLocation is enabled only by "true" in any case; a missing attribute or any
     * other value clears it.
     */
    private void handleResourceLocation(Attributes atts, ResourceLocation location)
    {
	String replaceServerApproval = atts.getValue("replaceServerLocation");
	if ("true".equalsIgnoreCase(replaceServerApproval))
	{
	    location.m_bReplaceServerLocation = true;
	}
	else
	{	
	    // This is the default condition;
	    location.m_bReplaceServerLocation = false;
	}
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
	// Only ConfigurationFile and Request, in exact case, leave a section; ChangePassword and Logon
	// stay current until another top-level start tag arrives.
	if (localName.equals("ConfigurationFile") || localName.equals("Request"))
	{
	    m_parsingTopLevelElement = ParsingTopLevelElementNone;
	}
	m_parsingElement = ParsingElementNone;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
	// Every case appends, since SAX may deliver one element's text in several chunks.
	switch (m_parsingElement)
	{
	case ParsingElementLaunchLocation:
	    m_launchAspxUrl.m_url.append(ch, start, length);
	    break;

	case ParsingElementEnumLocation:
	    m_enumAspxUrl.m_url.append(ch, start, length);
	    break;

	case ParsingElementChange_PasswordLocation:
	    m_changePasswordInformation.m_changePasswordAspxLocation.m_url.append(ch, start, length);
	    break;

	case ParsingElementChangePasswordAllow:
	    m_changePasswordInformation.m_allowString.append(ch, start, length);
	    break;

	case ParsingElementChangePasswordMethod:
	    m_changePasswordInformation.m_methodString.append(ch, start, length);
	    break;
	case ParsingElementLogonEnableSavePassword:
	    // Boolean.valueOf is true only for "true" in any case, so any other text gives 0; with
	    // split text each chunk overwrites the flag and the last chunk decides.
	    setEnablesavepassword(Boolean.valueOf(new String(ch,start,length)) ? 1 : 0);
	}
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
    {
	// Ignore this

    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException
    {
	// Ignore this

    }

    @Override
    public void skippedEntity(String name) throws SAXException
    {

    }
}

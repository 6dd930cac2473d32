package com.pelvaro.client.accessgateway;

import android.util.Log;

import com.pelvaro.client.accessgateway.AccessGatewaySupport.AgAuthMode;
import com.pelvaro.client.accessgateway.AccessGatewaySupport.AgType;
import com.pelvaro.client.accessgateway.authentication.AgAuthResult;
import com.pelvaro.client.accessgateway.authentication.AgAuthnData;
import com.pelvaro.client.accessgateway.callbacks.GatewayUserInputCallbackHandler;
import com.pelvaro.client.httputilities.CookieKeyValuePair;
import com.pelvaro.client.httputilities.HttpHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.tags.MetaTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

/**
 * Base for the gateway editions. It holds the address, auth data and TLS socket factory that their
 * HTTPS calls share.
 */
public abstract class AccessGateway {
	protected static final int ResponseTypeNewPin = 1;
	protected static final int ResponseTypeNextTokenCode = 2;
	protected static final int ResponseTypeUnknown = 0;
	protected String m_address;
	protected String m_userConfigXmlPath;
	protected AgAuthnData m_authnData;
	protected AgAuthMode m_agAuthMode;
	protected SSLSocketFactory m_sslSocketFactory;
	protected GatewayUserInputCallbackHandler m_userInputCallback;
	public static final int DEFAULT_HTTP_CONNECTION_TIMEOUT_SECONDS = 30;
	
	protected AccessGateway() {
	}
	
	public static AccessGateway createInstance(AgType agType, AgAuthMode agAuthMode, AgAuthnData agAuthData, String agAddress) throws IllegalArgumentException {
		AccessGateway accessGateway = null;
		//
		// Look for unsupported combinations of gateway type and auth mode
		//
		if((agType == AgType.GATEWAY_TYPE_ADVANCED) && (agAuthMode == AgAuthMode.GATEWAY_AUTH_TYPE_NONE)) {
			// This is rejected before any instance is built, so no advanced-edition object exists
			// with NONE authentication.
			throw new IllegalArgumentException("Unsupported combination of advanced edition gateway and NONE authentication");
		}
		
		switch(agType) {
		case GATEWAY_TYPE_STANDARD:
			accessGateway = new AgStdEdition();
			break;
		case GATEWAY_TYPE_ADVANCED:
			accessGateway = new AgAdvEdition();
			break;
		case GATEWAY_TYPE_ENTERPRISE:
			accessGateway = new AgEntEdition();
			break;
		default:
			break;
		}
		// Address and auth data are stored as given. resolveAddressAndPath later rewrites the
		// address.
		accessGateway.setAddress(agAddress);
		accessGateway.setAuthnData(agAuthMode, agAuthData);
		return accessGateway;
	}

	public abstract AgAuthResult authenticate(SSLSocketFactory sslSocketFactory, GatewayUserInputCallbackHandler userInputCallback);
	
	public void setAuthnData(AgAuthMode agAuthMode, AgAuthnData authnData) {
		m_agAuthMode = agAuthMode;
		m_authnData = authnData;
	}
	
	public void setAddress(String address) {
		m_address = address;
	}

	// Do a Https Get for the specified path & with the specified cookies
	protected HttpsURLConnection httpsGet(String path, CookieKeyValuePair [] cookies) throws IOException, MalformedURLException 
	{
		// After resolveAddressAndPath the address has no trailing slash, so path needs its own
		// leading '/'. A null path means the bare address.
		String address = (path == null)? m_address: m_address + path;
		int retry = 0;
		HttpsURLConnection conn;
		int responseCode;
		while(true)
		{
			// getResponseCode returns -1 when the reply is not valid HTTP. At most three requests
			// are made, and the third connection is returned even if it still reports -1.
			++retry;
			conn = HttpHelper.httpsGet(address, m_sslSocketFactory, cookies);
			responseCode = conn.getResponseCode();
			// break from the loop if we got a proper response code or if we tried thrice
			if(retry == 3 || responseCode != -1)
				break;
			conn.disconnect();
		}
		
		return conn;
	}

	// Do a Https Get(using Http Reqeust Property) for the specified path & with the specified cookies
	protected HttpsURLConnection httpsGet2(String path, CookieKeyValuePair [] cookies, String [] acceptRequestProperties) throws IOException, MalformedURLException 
	{
		// Same three-attempt rule as httpsGet. acceptRequestProperties are passed through to
		// HttpHelper.
		String address = (path == null)? m_address: m_address + path;
		int retry = 0;
		HttpsURLConnection conn;
		int responseCode;
		while(true)
		{
			++retry;
			conn = HttpHelper.httpsGet2(address, m_sslSocketFactory, cookies, acceptRequestProperties);
			responseCode = conn.getResponseCode();
			// break from the loop if we got a proper response code or if we tried thrice
			if(retry == 3 || responseCode != -1)
				break;
			conn.disconnect();
		}
		
		return conn;
	}

	protected HttpsURLConnection httpsPost(String path, char[] data, CookieKeyValuePair[] cookies) throws IOException, MalformedURLException
	{
		// Same three-attempt rule as httpsGet. Each retry sends the form body again.
		String address = (path == null)? m_address: m_address + path;
		int retry = 0;
		HttpsURLConnection conn;
		int responseCode;
		while(true)
		{
			++retry;
			conn = HttpHelper.httpsPost(address, m_sslSocketFactory, data, "application/x-www-form-urlencoded", cookies);
			responseCode = conn.getResponseCode();
			// break from the loop if we got a proper response code or if we tried thrice
			if(retry == 3 || responseCode != -1)
				break;
			conn.disconnect();
		}
		
		return conn;
	}

	
	// Extract cookies from the URLConnection
    public void getCookies(HttpsURLConnection urlConn, CookieKeyValuePair[] cookiePairs) {
    	// Loop though headers
    	Map<String,List<String>> hdrMap = urlConn.getHeaderFields();
    	// Values are written into the caller's pairs in place, and pairs with no matching cookie
    	// keep their old value. Only the first header entry keyed set-cookie (any case) is read,
    	// because of the break below.
    	Set<Entry<String, List<String>>> hdrMapSet = hdrMap.entrySet();
    	Iterator<Entry<String, List<String>>> hdrMapIterator = hdrMapSet.iterator();		
    	while (hdrMapIterator.hasNext()) {
    	    Entry<String,List<String>> mapEntry = hdrMapIterator.next();
    	    String headerKey = mapEntry.getKey();
        	// Check if it is a set-cookie header?
    	    if( (headerKey != null) && headerKey.equalsIgnoreCase("set-cookie") ) {
        		List<String> hdrValues = mapEntry.getValue();
        		for(String curHdrValue : hdrValues) {
        			// For "sid=abc; Path=/", quad[0] is "sid" and the stored value is "abc": the
        			// text after the first '=' up to the first ';'.
        			String quad[] = curHdrValue.split("=", 2);
        			if(quad.length >= 2) {
        				// Try and match the cookie name to one of the supplied cookie pair 
        				// elements
        				for(CookieKeyValuePair curCookie : cookiePairs) {
        					// Names compare case-insensitively, and every matching pair is
        					// updated.
        					if(curCookie.getName().equalsIgnoreCase(quad[0])) {
        						curCookie.setValue(quad[1].split(";")[0]);
        					}
        				}
        			}
        		}
        		break;
        	}
    	}
    }
    
    /*
     * This method extracts the redirect URL for the configuration file from the HTML html stream
     * Note that this method is also quite specific to a gateway which serves custom html stream. Hence
     * this gateway server specific parsing is captured here.
     */
    protected String extractRedirectFromHtml(HttpURLConnection conn) {
    	// Returns null when no refresh meta tag matches or parsing fails.
    	String retStr = null;
    	try {
    		Parser parser = new Parser(conn);
    	    NodeList nodes = parser.extractAllNodesThatMatch(new NodeClassFilter(MetaTag.class));
    	    int nodeCount = nodes.size();
    	    for(int i= 0; i<nodeCount; ++i) {
    	    	Node n = nodes.elementAt(i);
    	    	MetaTag meta = (MetaTag)n;
    	    	String refreshAttr = meta.getHttpEquiv();
    	    	if((refreshAttr != null) && refreshAttr.equalsIgnoreCase("refresh")) {
    	    		String refreshVal = meta.getMetaContent();
    	    		// Should be of the form 0;url=<some value>
    	    		Pattern pattern = Pattern.compile("\\d+;.*url=(.*)", Pattern.CASE_INSENSITIVE);
    	    		Matcher matcher = pattern.matcher(refreshVal);
    	    		boolean matchFound = matcher.find();
    	    		if (matchFound) {
    	    			retStr = matcher.group(1);
        				if(retStr != null) {
        		    		retStr = retStr.replace("&amp;", "&");
        				}
    	    			break;
    	    		}
    	    	}
    	    }
    	}
    	catch(ParserException pe) {
    		Log.v("extractConfigXmlPathFromHtml", "Parser generated parserexception");
    		pe.printStackTrace();
    	}
    	return retStr;
    }

    /*
     * This method extracts the link tied to a specific ID from the supplied URL connection
     * Note that this method is also quite specific to a gateway which serves custom html stream. Hence
     * this gateway server specific parsing is captured here. The ID passed has to match EXACTLY(case insenstive)
     */
    protected String extractLinkFromHtml(HttpURLConnection conn, String linkID) {
    	// linkID must be non-null, since equalsIgnoreCase is called on it. A tag without an id
    	// never matches, and null is returned if none match or parsing fails.
    	String retStr = null;
    	try {
    		Parser parser = new Parser(conn);
    	    NodeList nodes = parser.extractAllNodesThatMatch(new NodeClassFilter(LinkTag.class));
    	    int nodeCount = nodes.size();
    	    for(int i=0; i<nodeCount; ++i) {
    	    	Node n = nodes.elementAt(i);
    	    	LinkTag linkTag = (LinkTag)n;
    	    	String idAttr = linkTag.getAttribute("id");
    	    	if(linkID.equalsIgnoreCase(idAttr)) {
    	    		retStr = linkTag.extractLink();
    	    		break;
    	    	}
    	    }
    	}
    	catch(ParserException pe) {
    		Log.v("extractLinkFromHtml", "caught parser exception");
    		pe.printStackTrace();
    	}
    	return retStr;
    }
    
	/**
	 * Logging only. It changes neither the connection nor any cookie pair.
	 */
	public static void dumpCookies(HttpsURLConnection urlConn) {
    	// Loop though headers
    	Map<String,List<String>> hdrMap = urlConn.getHeaderFields();
    	Set<Entry<String, List<String>>> hdrMapSet = hdrMap.entrySet();
    	Iterator<Entry<String, List<String>>> hdrMapIterator = hdrMapSet.iterator();		
    	while (hdrMapIterator.hasNext()) {
    	    Entry<String,List<String>> mapEntry = hdrMapIterator.next();
    	    String headerKey = mapEntry.getKey();
        	// Check if it is a set-cookie header? (the status line has a null key)
    	    if( (headerKey != null) && headerKey.equalsIgnoreCase("set-cookie") ) {
        		List<String> hdrValues = mapEntry.getValue();
        		for(String curHdrValue : hdrValues) {
        			Log.v("cookie", curHdrValue);
        		}
    	    }
    	}
	}
	
	protected void convertAddressToSecureAddress() {
    	try {
			final String tag = "convertAddressToSecureAddress";
    	    URL url = new URL(m_address);
    	    if(!url.getProtocol().equals("https")) {
    	    	String host = url.getHost();
    	    	String file = url.getFile();
    	    	// Change the protocol & try to convert to a URL
    	    	try {
        	    	url = new URL("https", host, file);
        	    	m_address = url.toString();
    	    	}
    	    	catch(MalformedURLException mu) {
    	    		// The 2nd attempt to create a URL failed. Then our m_address
    	    		// field is set to null. This will trigger the exception on the
    	    		// first code path
    				Log.v(tag, "Caught MalformedURLException");     		
    	    		// resolveAddressAndPath checks for this null and throws.
    	    		m_address = null;
    	    	}
    	    }
    	}
    	catch(MalformedURLException mu) {
    		// Try setting the https protocol as the m_address was malformed
    		m_address = "https://" + m_address;
    	}
	}
	
	/*
	 * This method resolves the text in the m_address and validates if it is a valid address
	 * At the end of the function we set the m_address and the m_userConfigXmlPath fields to the actual values
	 * Will throw on MalformedURLException if the address could not be resolved
	 */
	public void resolveAddressAndPath() throws MalformedURLException {
		final String tag = "decomposeAddressAndPath";
		// After the scheme change the address is parsed again. A prefixed address that still fails
		// makes the URL constructor throw MalformedURLException.
		convertAddressToSecureAddress();
    	if(m_address == null) {
    		Log.v(tag, "invalid address specified");
    		throw new MalformedURLException();
    	}
    	// Break it down into the host address and the configuration xml path
    	final URL url = new URL(m_address);
    	m_address = (url.getPort() == -1)? url.getHost(): url.getHost() + ":" + url.getPort();
    	m_userConfigXmlPath = url.getPath();
    	// Add the https protocol prefix to the address
    	m_address = "https://"+m_address;
	}
	
}

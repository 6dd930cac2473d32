/*
 * Signs in to a gateway's web logon site by fetching its login page, copying the page's hidden
 * form fields and session cookies, and posting credentials back. authenticate resolves the home
 * path from m_address and hands off to performLogin, which records cookies on an
 * AgAuthResultAdvEdition and stores the five hidden values in instance fields. If the post returns
 * the ticket and master-session cookies, coreLogin walks the session-init and NUI pages to find
 * the config path. Otherwise determineAgAeFormType classifies the reply as a new-PIN form, a
 * next-tokencode form or a failure. The hidden values must be parsed before any login, PIN or
 * tokencode string is built, because each builder call reads them from the fields.
 */
package com.pelvaro.client.accessgateway;

import android.util.Log;

import com.pelvaro.client.accessgateway.authentication.AgAeLoginStringBuilder;
import com.pelvaro.client.accessgateway.authentication.AgAuthResult;
import com.pelvaro.client.accessgateway.authentication.AgAuthResultAdvEdition;
import com.pelvaro.client.accessgateway.authentication.AgRsaAuthnData;
import com.pelvaro.client.accessgateway.callbacks.GatewayUserInputCallbackHandler;
import com.pelvaro.client.httputilities.CookieKeyValuePair;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.InputTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

/**
 * An instance holds the hidden form values from the last parsed page, so the login post and any
 * PIN or tokencode post built afterwards reuse the same values.
 */
public class AgAdvEdition extends AccessGateway {
	
	/**
	 * Cookie names looked up in gateway responses; getAdvEditionCookies collects the first five of
	 * these.
	 */
	public static final String 				LOGON_SESSION_ID_COOKIE 			= "LOGON_SESSION_ID";
	public static final String 				LOGON_SESSION_INDEX_COOKIE 			= "LOGON_SESSION_INDEX";
	public static final String 				MASTER_CTX_PS_KEY_COOKIE			= "MASTER_CTX_PS_KEY";
	public static final String				MASTER_SESSION_ID_COOKIE			= "MASTER_SESSION_ID";
	public static final String 				CTX_GATEWAY_TICKET_COOKIE			= "CtxGwyTicket";
	public static final String				LP_INFO_COOKIE						= "LPInfo";
	public static final String				LP_NAME_COOKIE						= "LPNAME";
	public static final String				SAC_CODEBASE_COOKIE					= "sacCodebase";
	/**
	 * These paths carry no host and are passed to httpsGet as they stand.
	 */
	private static final String 			SESSION_INIT_ASPX					= "/CitrixSessionInit/SessionInit.aspx";
	private static final String 			NUI_ASPX_PATH						= "/CitrixSessionInit/NUI.aspx";
	/**
	 * Used as the home path when the configured address has no path; DEFAULT_LOGIN_ASPX is
	 * appended to it to form the login post target.
	 */
	private static final String 			DEFAULT_SITE_PATH 					= "/CitrixLogonPoint/iPhone/";
	private static final String				DEFAULT_LOGIN_ASPX					= "Login.aspx";
	/**
	 * The href of the anchor with this id is taken as the config path in coreLogin.
	 */
	private static final String				CONFIG_XML_LINK_ID					= "ctl00_webSites_ctl00_ctl00_anchor";
	private static final String				VALUE_ATTRIBUTE						= "value";
	
	
	/**
	 * Hidden form values, all reset to null at the start of each parse; parsing succeeds only when
	 * all five end up non-null.
	 */
	private String							m_ctxMacValue 						= null;
	private String							m_ctxVscValue						= null;
	private String							m_ctxVs0Value						= null;
	private String							m_viewStateValue					= null;
	private String							m_eventValidationValue				= null;
	

	public AgAdvEdition() {
	}

	/**
	 * Stores the callback and socket factory in fields, then resolves the home path. The returned
	 * result always has a task result, set either here or by the final check in performLogin.
	 */
	@Override
	public AgAuthResult authenticate(SSLSocketFactory			sslSocketFactory,
									 GatewayUserInputCallbackHandler    pinTokencodeCallback
									 ) {		
		Log.v("authenticate", "AGAE entry");
		
		this.m_userInputCallback = pinTokencodeCallback;
		
		AgAuthResultAdvEdition authResult = new AgAuthResultAdvEdition();
		m_sslSocketFactory = sslSocketFactory;
		
 		// Must run before any request because it can reduce m_address to scheme, host and port.
 		String citrixHomePath = resolveCitrixHomePath();
 		
 		if (citrixHomePath != null) {
 			Log.v("authenticate", "Citrix home path is " + citrixHomePath);
 			performLogin(citrixHomePath, authResult);
 		} else {
 			// Reached when m_address is null after conversion or cannot be parsed as a URL.
 			Log.v("authenticate", "Unable to resolve AG address. Address = " + m_address);
 			authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusInvalidAddress);
 		}
 		
 		return authResult;
	}
	
	
	/**
	 * Runs the GET, parse, POST sequence and records the outcome as a task result on authResult.
	 * Each failed check or caught exception maps to a status, so callers only need to read the
	 * result.
	 */
	private void performLogin(String citrixHomePath, AgAuthResultAdvEdition authResult) {
		HttpsURLConnection 		conn 	=   null;
		int						responseCode = 0;
		String					TAG = "performLogin";
		char[] loginPostString = null;
		String loginRequestString = null;
		
		try {
			String acceptHeaders[] = { "image/png,image/*" };
			Log.v(TAG, "Performing HTTPS GET to " + citrixHomePath);
			conn = httpsGet2(citrixHomePath, null, acceptHeaders);		
			
			responseCode = conn.getResponseCode();
			Log.v(TAG, "HTTGS GET responsecode=" + responseCode);
			
			if (HttpsURLConnection.HTTP_OK == responseCode) {
				// Both logon-session cookies from this first response are required before the page
				// body is parsed.
				getAdvEditionCookies(conn, authResult);
				
				if (authResult.getLogonSessionIdCookie() != null && authResult.getLogonSessionIndexCookie() != null) {
					Log.v(TAG, "Received session ID cookie && session index cookie. Now parsing hidden variables from HTML");
					// The parser reads the body of the same connection whose headers supplied the
					// cookies.
					Parser parser = new Parser(conn);
					
					if (parseHiddenVariablesFromHtml(parser)){
						Log.v(TAG, "Successfully parsed hidden variables from HTML");
						
						if (m_agAuthMode == AccessGatewaySupport.AgAuthMode.GATEWAY_AUTH_TYPE_RSA_SECURID_ONLY) {
							// The first extraction has already walked the input tags, so the
							// parser is rewound to scan them a second time for the passcode field.
							parser.reset();
							boolean isUsingRSAString = isUsingSecurIdStringForRSA(parser);
							((AgRsaAuthnData)m_authnData).setIsUsingSecurIdString(isUsingRSAString);
						}
						
						loginPostString = AgAeLoginStringBuilder.buildAgAeLoginString(m_ctxMacValue, 
																					  m_ctxVscValue, 
																					  m_ctxVs0Value, 
																					  m_viewStateValue, 
																					  m_eventValidationValue,
																					  m_authnData);
						// Relies on the trailing slash added by resolveCitrixHomePath: for example
						// "/Site/" plus "Login.aspx" gives "/Site/Login.aspx".
						loginRequestString = citrixHomePath + DEFAULT_LOGIN_ASPX;
						Log.v(TAG, "HTTPS POST to " + loginRequestString);
						conn = httpsPost(loginRequestString, loginPostString, authResult.getCookiesForCredentialsPost());
						responseCode = conn.getResponseCode();
						Log.v(TAG, "Received response code " + responseCode + " to POST");
						
						if (responseCode == 200) {
							// Harvests cookies again so that all five cookie fields on the result
							// reflect the post response.
							getAdvEditionCookies(conn, authResult);
							
							// All three cookies present means the credentials were accepted. If
							// any is missing, the page is treated as a follow-up form or a
							// rejection.
							if (authResult.getCtxGatewayTicketCookie() != null && 
								authResult.getMasterCtxPsKeyCookie() != null &&
								authResult.getMasterSessionIdCookie() != null) {
				
								coreLogin(conn, authResult);
							} else {
								Log.v(TAG, "Cookies not returned - this might be a form that we'll start processing");
								determineAgAeFormType(citrixHomePath, conn, authResult);
							}
						} else {
							Log.v(TAG, "POST failed");
							authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUnexpectedResponse);
						}
					} else {
						Log.v(TAG, "Unable to read hidden variables");
						authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUnexpectedResponse);
					}
				} else {
					Log.v(TAG,  "Failed to receive required cookies from gateway");
					authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUnexpectedResponse);
				}
			} else {
				Log.v(TAG, "Received http response of " + responseCode + " when expecting 200");
				authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUnexpectedResponse);
			}
			

		} catch (MalformedURLException e) {
			Log.v(TAG, "Caught MalformedURLException");
			e.printStackTrace();
			
			authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusInvalidAddress);
		} catch (SSLException e) {
			Log.v(TAG, "Caught SSLException");
			e.printStackTrace();
			authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUserCancelled);			
		} catch (UnknownHostException e) {
			Log.v(TAG, "Caught UnknownHostException");
			e.printStackTrace();
			
			authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusInvalidAddress);			
		} catch (IOException e) {
			Log.v(TAG, "Caught IOException");
			e.printStackTrace();
			
			authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusIoException);			
		} catch (ParserException e) {
			Log.v(TAG, "Caught parser exception");
			e.printStackTrace();
			
			authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUnexpectedResponse);			
		}
		
		// Guarantees that no path leaves the result without a status.
		if (authResult.getTaskResult() == null) {
			Log.v(TAG, "Found null task result at exit of function - rectifying");
			authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUnexpectedResponse);
		}		
	}
	
	
	/**
	 * Scans every input tag for the passcode field name, ignoring case, and stops at the first
	 * match. It returns false when the page has no such input.
	 */
	private boolean isUsingSecurIdStringForRSA(Parser parser) throws ParserException {
		
		boolean bUsingRsaSecurIdString = false;
		NodeList nodeList = parser.extractAllNodesThatMatch(new NodeClassFilter(InputTag.class));
		int size = nodeList.size();
		
		for (int index = 0; !bUsingRsaSecurIdString && index < size; index++) {
			InputTag input = (InputTag)nodeList.elementAt(index);
			String name = input.getAttribute("name");

			if ("ctl07$SECURID_PASSCODE".equalsIgnoreCase(name)) {
				Log.v("isUsingSecurIdStringForRSA", "Detected ctl07$SECURID_PASSCODE");
				bUsingRsaSecurIdString = true;
			}
		}
		
		return bUsingRsaSecurIdString;
	}
	
	/**
	 * Turns the code from determineResponseType into a task result: 1 means a new PIN is needed, 2
	 * means the next tokencode is needed, and any other value means authentication failed. A parse
	 * error gives StatusUnexpectedResponse.
	 */
	private void determineAgAeFormType(	String 					 		citrixHomePath,
										HttpsURLConnection			conn,
										AgAuthResultAdvEdition 		authResult) {
		try{
			// Parsing consumes the body of the post response passed in from performLogin.
			int formType = determineResponseType(conn);
			
			if (formType == 1){
				
				Log.v("startAgAeFormProcessing", "Response is new pin request");
				authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusNewPinRequired);
			} else if (formType == 2) {

				Log.v("startAgAeFormProcessing", "Response is next tokencode request");
				authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusNextTokencodeRequired);
				
			} else {
		    	// Authentication failed
		    	Log.v("startAgAeFormProcessing", "Invalid credentials");
		    	authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusAuthenticationFailed);
			}
		
		} catch (ParserException e) {
			e.printStackTrace();
			authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUnexpectedResponse);
		}
	}
	

	/**
	 * Called only after the login post has set all required cookies. It requests session init,
	 * follows an optional redirect, then reads NUI.aspx, and sets StatusSuccess only when the
	 * config link is found. Each step reassigns conn to the newest response.
	 */
	private void coreLogin(HttpsURLConnection 		conn,
						   AgAuthResultAdvEdition  authResult) 
			throws MalformedURLException,
				   IOException 
	{
		Log.v("coreLogin", "Received all required cookies from gateway");
		
		// Retrieve all of the cookies that we stored off and then pass them to all of the get/post requests below
		CookieKeyValuePair[] 	cookiesForRequest = authResult.getCookies();
		
		Log.v("coreLogin", "performing HTTPS GET TO " + SESSION_INIT_ASPX);
		
		conn = httpsGet(SESSION_INIT_ASPX, cookiesForRequest);
		
		int responseCode = conn.getResponseCode();
		Log.v("coreLogin", "Received response code of " + responseCode);
		
		if (responseCode == 200) {	
			
			// A missing redirect is not an error. When a redirect is followed, its response code
			// is only logged and the flow continues to NUI.aspx either way.
			String redirectLink = extractRedirectFromHtml(conn);
			
			Log.v("performLogin", "redirectPath extracted after GET to sessioninit.aspx is:" + redirectLink);
			
			if (redirectLink != null) {
				conn = httpsGet(redirectLink, cookiesForRequest);
				responseCode = conn.getResponseCode();
				Log.v("performLogin", "httpsGet on redirect returned response code " + responseCode);
			}
			
			// Now we need to get the nui.aspx to get a link to the config.xml
			Log.v("coreLogin", "Performing HTTPS GET to " + NUI_ASPX_PATH);
			conn = httpsGet(NUI_ASPX_PATH, cookiesForRequest);
			
			responseCode = conn.getResponseCode();
			Log.v("coreLogin", "Received response code of " + responseCode + " to GET");
			
			if (responseCode == 200) {
				
				// read the link id from the returned html
				Log.v("coreLogin", "Extracting link from HTML");
				// Looks for the anchor with CONFIG_XML_LINK_ID; a null result means the page
				// lacked that anchor.
				String configPath = extractLinkFromHtml(conn, CONFIG_XML_LINK_ID);
				
				if (configPath != null) {
					Log.v("coreLogin", "Success. config.xml path:" + configPath);
					
					authResult.setConfigXmlPath(configPath);
					authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusSuccess);
				
				} else {
					Log.v("coreLogin", "unable to extract configxml from returned html");
					authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUnexpectedResponse);
				}
					
			} else {
				Log.v("coreLogin", "request to nui.aspx returned response code " + responseCode);
				authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUnexpectedResponse);
			}
			
			
		} else {// if 200
			Log.v("coreLogin", "get on sessioninit.aspx returned invalid response code " + responseCode);
			authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUnexpectedResponse);
		}
	}
	
	

	/**
	 * Scans the form inputs: 1 = new PIN form, 2 = next tokencode form, 0 = neither.
	 */
	private int determineResponseType(HttpsURLConnection conn) throws ParserException
	{
		// The loop ends at the first matching input, so document order decides. For example, a
		// page listing inputNextToken before inputNewPin returns 2.
		int ret = 0;
		
		Parser parser = new Parser(conn);
		NodeList nodeList = parser.extractAllNodesThatMatch(new NodeClassFilter(InputTag.class));
		int size = nodeList.size();
		
		for (int index = 0; ret == 0 && index < size; index++) {
			InputTag input = (InputTag)nodeList.elementAt(index);
			String name = input.getAttribute("name");

			if ("ctl07$inputNewPin".equalsIgnoreCase(name) ||
				"ctl07$inputNewPinAgain".equalsIgnoreCase(name) ||
				"ctl07$radioPinMethod".equalsIgnoreCase(name)) {
				
				Log.v("determineResponseType", "Detected new PIN");
				ret = 1;
							
			} else if ("ctl07$inputNextToken".equalsIgnoreCase(name)) {
				Log.v("determineResponseType", "Detected next tokencode");
				ret = 2;
			}
		}
		
		return ret;
	}	

	/**
	 * Returns null with StatusUserCancelled when the dialog is dismissed. Otherwise it posts the
	 * new PIN using the hidden values from the last parse and returns the connection unread, so
	 * the caller must check its response.
	 */
	private HttpsURLConnection handleNewPinRequest(	String 							citrixHomePath,
											 		AgAuthResultAdvEdition 			authResult	
											 		) throws MalformedURLException, 
											 				 IOException 
	{
		HttpsURLConnection conn = null;
		
		if (m_userInputCallback.displayNewPinDialog()) {
			char[] newPinChars = m_userInputCallback.getNewPin();
			
			char[] loginNewPinString = AgAeLoginStringBuilder.buildAgAeNewPinString(m_ctxMacValue,
																			 	   m_ctxVscValue,
																			 	   m_ctxVs0Value,
																			 	   m_viewStateValue,
																			 	   m_eventValidationValue,
																			 	   newPinChars);	
			String loginRequestString = citrixHomePath + DEFAULT_LOGIN_ASPX;
			Log.v("handleNewPinRequest", "HTTPS POST to " + loginRequestString);
			
			conn = httpsPost(loginRequestString, loginNewPinString, authResult.getCookiesForCredentialsPost());
			
		} else {
			Log.v("handleNewPinRequest", "User cancelled the new PIN dialog");
			authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUserCancelled);
		}
		
		return conn;
	}
	
	/**
	 * Mirrors handleNewPinRequest for the next tokencode: null with StatusUserCancelled on cancel,
	 * otherwise the unread post connection. It also depends on hidden values parsed beforehand.
	 */
	private HttpsURLConnection handleNextTokencodeReqeust(	String							citrixHomePath,
											 				AgAuthResultAdvEdition 			authResult	
			) throws MalformedURLException, 
					 IOException
	{
		HttpsURLConnection conn = null;
		String TAG = "handleNextTokencodeReqeust";
		Log.v(TAG, "Entry");
		
		if (m_userInputCallback.displayNextTokencodeDialog()) {
			String loginRequestString = citrixHomePath + DEFAULT_LOGIN_ASPX;
			String nextTokencode = m_userInputCallback.getNextTokencode();
			
			Log.v(TAG, "Received user input - posting to " + loginRequestString);
		
			char[] loginNextTokencodeString = AgAeLoginStringBuilder.buildAgAeNextTokencodeString(m_ctxMacValue,
															   	   				  							 m_ctxVscValue,
															   	   				  							 m_ctxVs0Value,
															   	   				  							 m_viewStateValue,
															   	   				  							 m_eventValidationValue,
															   	   				  							 nextTokencode);					
			conn = httpsPost(loginRequestString, loginNextTokencodeString, authResult.getCookiesForCredentialsPost());
			
		} else {
			Log.v("handleNextTokencodeReqeust", "User cancelled the next tokencode dialog");
			authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUserCancelled);
		}
		
		return conn;
	}
	
	/**
	 * Clears all five fields, then fills them from input tags matched by name, ignoring case. It
	 * stops as soon as all five are set and returns false if any is still missing. In that case
	 * the fields keep whatever partial values were found.
	 */
	private boolean parseHiddenVariablesFromHtml(Parser parser) throws ParserException {
		boolean ret = false;
		NodeList nodeList = parser.extractAllNodesThatMatch(new NodeClassFilter(InputTag.class));
		int size = nodeList.size();
		// Resetting first keeps values from an earlier page from satisfying the completeness
		// check.
		m_ctxMacValue = m_ctxVscValue = m_ctxVs0Value = m_viewStateValue = m_eventValidationValue = null;
		
		for (int index = 0; !ret && index < size; index++) {
			InputTag input = (InputTag)nodeList.elementAt(index);
			String name = input.getAttribute("name");

			if ("_CTXMAC".equalsIgnoreCase(name)) {
				m_ctxMacValue = input.getAttribute(VALUE_ATTRIBUTE);
				
			} else if ("_CTXVS0".equalsIgnoreCase(name)) {
				m_ctxVs0Value = input.getAttribute(VALUE_ATTRIBUTE);
				
			} else if ("_CTXVSC".equalsIgnoreCase(name)) {
				m_ctxVscValue = input.getAttribute(VALUE_ATTRIBUTE);
				
			} else if ("__EVENTVALIDATION".equalsIgnoreCase(name)) {
				m_eventValidationValue = input.getAttribute(VALUE_ATTRIBUTE);
				
			} else if ("__VIEWSTATE".equalsIgnoreCase(name)) {
				m_viewStateValue = input.getAttribute(VALUE_ATTRIBUTE);
			}
			
			// Checked after every tag, so a repeated name seen before the set is complete
			// overwrites the earlier value.
			if (m_ctxMacValue != null && m_ctxVs0Value != null && m_ctxVscValue != null && 
				m_eventValidationValue != null && m_viewStateValue != null) {
				
				ret =  true;	
			}
		}
		
		return ret;
	}	
	
	
	/**
	 * Values are copied by array position, so cookies[0] through cookies[4] must stay in the same
	 * order as the five setters below.
	 */
	private void getAdvEditionCookies(HttpsURLConnection conn, AgAuthResultAdvEdition authResult)
	{
		CookieKeyValuePair[] cookies = {
				new CookieKeyValuePair(LOGON_SESSION_ID_COOKIE), 
				new CookieKeyValuePair(LOGON_SESSION_INDEX_COOKIE), 
				new CookieKeyValuePair(MASTER_CTX_PS_KEY_COOKIE),
				new CookieKeyValuePair(MASTER_SESSION_ID_COOKIE),
				new CookieKeyValuePair(CTX_GATEWAY_TICKET_COOKIE)
		};
		
		// getCookies works on the array in place; the values are then read back by index.
		getCookies(conn, cookies);
		
		authResult.setLogonSessionIdCookie(cookies[0].getValue());
		authResult.setLogonSessionIndexCookie(cookies[1].getValue());
		authResult.setMasterCtxPsKeyCookie(cookies[2].getValue());
		authResult.setMasterSessionIdCookie(cookies[3].getValue());
		authResult.setCtxGatewayTicketCookie(cookies[4].getValue());
	}

	
	/**
	 * Returns the site path to request, or null when m_address is null or malformed. It may
	 * rewrite m_address as a side effect.
	 */
	private String resolveCitrixHomePath() {
		String ret = null;
		
		// Runs before the null check, so the secure form of the address is what gets parsed.
		convertAddressToSecureAddress();
		
		if (m_address != null) {
			try {
				URL url = new URL(m_address);
				// URL.getFile returns the path together with any query string, and returns an
				// empty string when the URL has no path.
				ret = url.getFile();
				
				// A URL with no path falls back to DEFAULT_SITE_PATH and leaves m_address as it
				// is. Otherwise m_address keeps only the scheme, host and port, and the path gets a
				// trailing slash so DEFAULT_LOGIN_ASPX can be appended. For example, "/Site"
				// becomes "/Site/".
				if (ret.equals("")) 				
					ret = DEFAULT_SITE_PATH;
				else {
					m_address = "https://" + url.getHost() + (url.getPort() != -1 ? ":" + url.getPort() : "");
					
					if (!ret.endsWith("/")) {
						ret += "/";
					}
				}
				
			} catch (MalformedURLException e) {
				Log.v("resolveCitrixHomePath", "Caught MalformedURLException");
				
				e.printStackTrace();
				ret = null;
			}
		}
		
		return ret;
	}
}

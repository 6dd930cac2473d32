/*
 * Drives a login against an enterprise-edition access gateway over HTTPS and records the outcome,
 * plus a config.xml location, in an AgAuthResultEntEdition. authenticate resolves the address and
 * then picks an unauthenticated GET flow or a credential POST flow. Both flows branch on the
 * response code and on the NSC_AAAC, NSC_EPAC and NSC_DLGE cookies that getEntEditionCookies
 * copies into the result. A 302 carrying NSC_AAAC without NSC_EPAC goes to coreCommonAuth, a 200
 * carrying NSC_AAAC goes to coreCommonAuth81Gateway, and a 200 carrying NSC_DLGE in the credential
 * flow goes to handleAgeeFormInput for extra prompts. Every step writes its status into the one
 * shared result, so the last write decides what the caller sees.
 */
package com.pelvaro.client.accessgateway;

import android.util.Log;

import com.pelvaro.client.accessgateway.AccessGatewaySupport.AgAuthMode;
import com.pelvaro.client.accessgateway.AccessGatewaySupport.AgType;
import com.pelvaro.client.accessgateway.authentication.AgAuthResult;
import com.pelvaro.client.accessgateway.authentication.AgAuthResult.AgAuthTaskResult;
import com.pelvaro.client.accessgateway.authentication.AgAuthResultEntEdition;
import com.pelvaro.client.accessgateway.callbacks.GatewayUserInputCallbackHandler;
import com.pelvaro.client.httputilities.CookieKeyValuePair;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.Div;
import org.htmlparser.tags.FormTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class AgEntEdition extends AccessGateway
{		
	/**
	 * Path that is POSTed with no body once the post-login analysis page has been fetched, asking
	 * the gateway to skip that scan and redirect onward.
	 */
	private static final String	EPASKIP_PATH = "/epaskip";
	/**
	 * Target of the credential POST in coreAuthenticateWithAuthn.
	 */
	private static final String	LOGIN_PATH = "/cgi/login";

	/**
	 * Cookie names looked up in every response. Across all flows, NSC_AAAC without NSC_EPAC is
	 * treated as a usable session.
	 */
	public static final String	NSC_AAAC_COOKIE = "NSC_AAAC";
    /**
     * Whenever this cookie is present, the flows stop with StatusEpaEnabled or
     * StatusPreAuthEnabled instead of continuing.
     */
    public static final String	NSC_EPAC_COOKIE = "NSC_EPAC";
    /**
     * Only checked in the credential flow: a 200 carrying it, but not NSC_AAAC, means the gateway
     * is showing a prompt form.
     */
    public static final String	NSC_DLGE_COOKIE = "NSC_DLGE";

    public AgEntEdition()
	{
		
	}
	
	/**
	 * Always returns a result object; failures are reported through its task result rather than
	 * thrown. The config XML path is set only on StatusSuccess.
	 */
	@Override
	public AgAuthResult authenticate(SSLSocketFactory sslSocketFactory, GatewayUserInputCallbackHandler callback)
	{
		Log.v("authenticate", "AGEE entry");
		// Kept in fields so handleAgeeFormInput can prompt the user later in the same call.
		m_userInputCallback = callback;
		m_sslSocketFactory = sslSocketFactory;
		AgAuthResultEntEdition result = new AgAuthResultEntEdition();
				
		boolean bContinue = true;
		try 
		{
			// Runs before any request. A malformed address ends the call with StatusInvalidAddress
			// and no network traffic.
			resolveAddressAndPath();
		} 
		catch (MalformedURLException e) 
		{
			Log.v("authenticate", "Caught malformed URL exception");
			e.printStackTrace();
			result.setTaskResult(AgAuthTaskResult.StatusInvalidAddress);
			bContinue = false;
		}

		if(bContinue)
		{
		
			// Call the appropriate implementation depending on whether the user has entered authentication details
			if(m_agAuthMode == AgAuthMode.GATEWAY_AUTH_TYPE_NONE)
			{
				Log.v("authenticate", "AGEE being used without authentication");
				coreAuthenticateWithoutAuthn(result);
			}
			else
			{
				Log.v("authenticate", "AGEE being used with authentication");
				coreAuthenticateWithAuthn(result);
			}
			
			// A user-supplied config path replaces the one parsed from the gateway, but only after
			// success. For example, a user path of "/custom.xml" gives m_address + "/custom.xml".
			if(result.getTaskResult() == AgAuthTaskResult.StatusSuccess)
			{
				// If the user specified a config xml path then always use that
				if(m_userConfigXmlPath.equals("") == false)
				{
					result.setConfigXmlPath(m_address + m_userConfigXmlPath);
					Log.v("authenticate", "User specified config XML path specified, setting path to " + result.getConfigXmlPath());
				}
			}
		}

		return result;
	}

	/**
	 * Probes the gateway with no credentials: GET "/", then follow one redirect and decide from
	 * the cookies whether a session was granted.
	 */
	private void coreAuthenticateWithoutAuthn(AgAuthResultEntEdition result) 
	{	
		// Preset so that any branch that never sets a status, including the failure paths inside
		// coreCommonAuth, reports StatusUnexpectedResponse.
		result.setTaskResult(AgAuthTaskResult.StatusUnexpectedResponse);
		String tag = "coreAuthenticateWithoutAuthn";
		HttpsURLConnection	con = null;
		
		try 
		{
			Log.v(tag, "Performing HTTPS GET on /cgi/login/");
			// The first request carries no cookies.
			con = httpsGet("/", null);
			int responseCode = con.getResponseCode();
			Log.v(tag, "GET returned response code " + responseCode);
			
			
			if(302 == responseCode)
			{
				// Gateway has attempted to redirect us
				getEntEditionCookies(con, result);
				
				// An NSC_EPAC cookie on the very first redirect means analysis is required before
				// login, so nothing more is requested.
				if(result.get_nsc_epac_cookie() != null)
				{
					Log.v(tag, "FOUND NSC_EPAC cookie on iniial get - pre auth is enabled");
					result.setTaskResult(AgAuthTaskResult.StatusPreAuthEnabled);
				}
				else
				{
					// Get redirect location
					String redirectLocation = con.getHeaderField("location");
					if(redirectLocation != null)
					{
						Log.v(tag, "RedirectLocation = " + redirectLocation + " performing GET on this URL");
						// Only one redirect hop is followed here; that hop must itself answer 302
						// to continue.
						con = httpsGet(redirectLocation, null);
						responseCode = con.getResponseCode();
						Log.v(tag, "GET on " + redirectLocation + " returned response code " + responseCode);
						
						if(responseCode == 302)
						{
							// Cookies
							getEntEditionCookies(con, result);
							
							// Session cookie present and analysis cookie absent. coreCommonAuth
							// then follows this response's Location header with all three cookies.
							if((result.get_nsc_aaac_cookie() != null) && (result.get_nsc_epac_cookie() == null))
							{
								// Valid session without EPA
								Log.v(tag, "FOUND NSC_AAC cookie and NOT FOUND NSC_EPAC cookie as expected");
								CookieKeyValuePair[] cookies = result.getCookies();
								// The array comes from the result, so it reflects the values just
								// copied from this second response.
								coreCommonAuth(con, result, cookies);
								
							}
							else if(result.get_nsc_epac_cookie() != null)
							{
								// EPA is enabled on this gateway - not supported
								Log.v(tag, "NSC_EPAC cookie detected - unsupported mode");
								result.setTaskResult(AgAuthTaskResult.StatusEpaEnabled);
							}
							else
							{
								Log.v(tag, "No cookies returned from AG EE");
								result.setTaskResult(AgAuthTaskResult.StatusAuthenticationFailed);
							}
						}	
						else
						{
							Log.v(tag, "Received response code" + responseCode + " for second get. Expected 302 response");
							result.setTaskResult(AgAuthTaskResult.StatusUnexpectedResponse);
						}
					}
					else
					{
						Log.v(tag, "Redirect location not returned in response");
						result.setTaskResult(AgAuthTaskResult.StatusUnexpectedResponse);
					}
				}
			}
			else if (200 == responseCode)
			{
				Log.v(tag, "Received 200 response code from gateway - looks like an 8.1 gateway");
				
				// Set cookies
				getEntEditionCookies(con, result);
								
				if(null != result.get_nsc_aaac_cookie())
				{
					Log.v(tag, "Received nsc_aaac cookie - parsing out config.xml");	
					coreCommonAuth81Gateway(con, result);
				}
				else
				{
					Log.v(tag, "Did not receive nsc_aaac cookie in response - invalid credentials");
					result.setTaskResult(AgAuthTaskResult.StatusAuthenticationFailed);
				}
			}
			else
			{
				Log.v(tag, "Received response code " + responseCode + " from gateway, expected 302 response");
				result.setTaskResult(AgAuthTaskResult.StatusUnexpectedResponse);
			}
		}
		catch (MalformedURLException e) 
		{
			Log.v(tag, "Caught MalformedURLException");
			e.printStackTrace();
			result.setTaskResult(AgAuthTaskResult.StatusInvalidAddress);
		}	
		catch (SSLException sslEx)
		{
			Log.v(tag, "Caught SSLException");
			sslEx.printStackTrace();
			result.setTaskResult(AgAuthTaskResult.StatusUserCancelled);
		}
		catch (UnknownHostException uhEx)
		{
			Log.v(tag, "Caught UnknownHostException");
			uhEx.printStackTrace();
			result.setTaskResult(AgAuthTaskResult.StatusInvalidAddress);
		}
		catch (IOException e) 
		{
			Log.v(tag, "Caught IOException");
			e.printStackTrace();
			result.setTaskResult(AgAuthTaskResult.StatusIoException);
		}
		
		// If nobody decided to set authResult.result to something then this should cover it
		if(result.getTaskResult() == null)
		{
			Log.v(tag, "authResult is null - rectifying");
			result.setTaskResult(AgAuthTaskResult.StatusUnexpectedResponse);
		}
	}

	/**
	 * Posts the stored credentials to LOGIN_PATH and branches on the reply. A 302 leads to the
	 * redirect chain, a 200 to the direct config page or the prompt-form loop, and a 403 to
	 * pre-auth.
	 */
	private void coreAuthenticateWithAuthn(AgAuthResultEntEdition result) 
	{
		HttpsURLConnection con = null;
		result.setTaskResult(AgAuthTaskResult.StatusUnexpectedResponse);
		String tag = "coreAuthenticateWithAuthn";
		try 
		{
			// POST auth data to /cgi/login
			Log.v(tag, "Performing HTTPS POST to /cgi/login");
			// The body comes from m_authnData formatted for the enterprise gateway type; no
			// cookies exist yet, so none are sent.
			con = httpsPost(LOGIN_PATH, m_authnData.getHttpLoginString(AgType.GATEWAY_TYPE_ENTERPRISE), null);
			
			int responseCode = con.getResponseCode();
			Log.v(tag, "HTTP operation returned response code " + responseCode);
		
			if(302 == responseCode)
			{
				// Gateway has attempted to redirect us
				getEntEditionCookies(con, result);
				
				// Same acceptance rule as the unauthenticated flow: NSC_AAAC must be present and
				// NSC_EPAC absent.
				if((result.get_nsc_epac_cookie() == null) && (result.get_nsc_aaac_cookie() != null))
				{
					// Valid authentication without any EPA enabled
					CookieKeyValuePair[] cookies = result.getCookies();
					coreCommonAuth(con, result, cookies);
				}
				else if(result.get_nsc_epac_cookie() != null)
				{
					// Server has pre login enabled or this session is pre auth endpoint analysis already
					Log.v(tag, "pre-auth endpoint analysis enabled on this host - failing");
					result.setTaskResult(AgAuthTaskResult.StatusEpaEnabled);
				}
				else 
				{
					Log.v(tag, "No cookies received from gateway");
					result.setTaskResult(AgAuthTaskResult.StatusAuthenticationFailed);
				}
			}
			else if (200 == responseCode)
			{
				getEntEditionCookies(con, result);		
				
				if(null != result.get_nsc_aaac_cookie())
				{
					// Valid authentication on a 8.1 gateway 
					Log.v(tag, "Response code == 200 with nsc_aaac cookie which indicates 8.1 gateway");		
					coreCommonAuth81Gateway(con, result);
				}
				else if(result.get_nsc_dlge_cookie() != null)
				{
					Log.v(tag, "Received nsc_dlge_cookie - need to present user input dialog");
					handleAgeeFormInput(con, result);
				}
				else
				{
					Log.v(tag, "Did not receive nsc_aaac cookie from gateway - invalid credentials");
					result.setTaskResult(AgAuthTaskResult.StatusAuthenticationFailed);
				}
			}
			else if (403 == responseCode)
			{
				Log.v(tag, "Received 403 response from gateway with authentication - indicates pre-auth is enabled");
				result.setTaskResult(AgAuthTaskResult.StatusPreAuthEnabled);
			}
		} 
		catch (MalformedURLException e) 
		{
			Log.v("coreAuthenticateWithAuthn", "Caught MalformedURLException");
			e.printStackTrace();
			result.setTaskResult(AgAuthTaskResult.StatusInvalidAddress);
		}
		catch (SSLException sslEx)
		{
			Log.v("coreAuthenticateWithAuthn", "Caught SSLException");
			sslEx.printStackTrace();
			result.setTaskResult(AgAuthTaskResult.StatusUserCancelled);
		}
		catch (UnknownHostException uhEx)
		{
			Log.v("coreAuthenticateWithAuthn", "Caught UnknownHostException");
			uhEx.printStackTrace();
			result.setTaskResult(AgAuthTaskResult.StatusInvalidAddress);
		}
		catch (IOException e) 
		{
			Log.v("coreAuthenticateWithAuthn", "Caught IOException");
			e.printStackTrace();
			result.setTaskResult(AgAuthTaskResult.StatusIoException);
		}
	}
	
	/**
	 * Loops over the gateway's prompt pages. Each pass parses the page on con, answers it by POST,
	 * and repeats while the gateway keeps returning 200 without a session cookie. It ends on
	 * success, cancel or any error.
	 */
	private void handleAgeeFormInput(HttpsURLConnection con,
			AgAuthResultEntEdition result) 
	{
		String tag = "handleAgeeFormInput";
		// Captured once, so every POST in the loop sends the cookies as they stood when the loop
		// started.
		CookieKeyValuePair[] cookies = result.getCookies();
		boolean bContinueProcessing = true;
		
		while(bContinueProcessing)
		{
			// Cleared at the top of each pass; only the two 200-with-another-form branches set it
			// again, so every other outcome ends the loop.
			bContinueProcessing = false;
			
			try 
			{
				// Parses the body of the current connection twice: once for DIV elements, then,
				// after reset, for FORM elements.
				Parser p = new Parser(con);
				NodeList divNodes = p.parse(new NodeClassFilter(Div.class));
				p.reset();
				NodeList formNodes =  p.parse(new NodeClassFilter(FormTag.class));
				
				int formCount = formNodes.size();
				int divCount = divNodes.size();
				Log.v(tag, "Found " + formCount + " forms and " + divCount + " DIV elements in web page");
				
				// Exactly one form and at least one DIV are required. Any other layout is rejected
				// as unexpected.
				if(formCount == 1 && divCount >= 1)
				{
					String postTarget = getFormPostTarget((FormTag)(formNodes.elementAt(0)));
					Log.v(tag, "postTarget for this form is: " + postTarget);
									
					String caption = getFormCaption(divNodes);
					Log.v(tag, "Caption for this form is " + caption);
					
					
					/* 'Access Denied' errors require special treatment because we need to present the form again without prompting the user for extra input
					 * They should be handled silently in the background */
					if(caption == null)
					{
						Log.v(tag, "No caption found in form page");
						result.setTaskResult(AgAuthTaskResult.StatusUnexpectedResponse);
					}
					else if(caption.toLowerCase().contains("access denied"))
					{
						Log.v(tag, "ACCESS DENIED ERROR RECEIVED - SILENTLY POSTING 12345678");
						char[] postArray = buildPostStringForAgee("12345678");
						
						// con is reassigned so the next pass parses the page returned by this
						// POST.
						con = httpsPost(postTarget, postArray, cookies);
						int responseCode = con.getResponseCode();
						
						if(200 == con.getResponseCode())
						{
							// Loop around and handle current form contents
							Log.v(tag, "got another form sent in response to cancelling access denied error - as expected");
							bContinueProcessing = true;
						}
						else
						{
							Log.v(tag, "Received invalid response code of " + responseCode);
							result.setTaskResult(AgAuthTaskResult.StatusUnexpectedResponse);
						}
					}
					else
					{
						// A false return from the dialog is treated as the user cancelling.
						boolean bStatus = m_userInputCallback.displaySingleUserInputDialog(caption);
					
						if(bStatus)
						{
							Log.v(tag, "Got response from user, preparing to POST");
						
							String response = m_userInputCallback.getSingleLineUserInput();
							char[] postArray = buildPostStringForAgee(response);
						
							con = httpsPost(postTarget, postArray, cookies);
							int responseCode = con.getResponseCode();
						
							if(200 == responseCode)
							{
								// Could be an 8.1 gateway or the authentication sessions may continue 
								getEntEditionCookies(con, result);		

								// A session cookie after a 200 means the prompts are done;
								// otherwise the 200 is assumed to be another prompt page.
								if(null != result.get_nsc_aaac_cookie())
								{
									// Valid authentication on a 8.1 gateway 
									Log.v("coreAuthenticateWithAuthn", "Response code == 200 with nsc_aaac cookie which indicates 8.1 gateway");		
									coreCommonAuth81Gateway(con, result);
								}
								else
								{
									Log.v(tag, "Server has sent another form to process");
									// Loop around and handle the next token form
									bContinueProcessing = true;
								}
							}
							else if(302 == responseCode)
							{
								Log.v(tag, "Received 302 response code - looking for cookies");
							
								getEntEditionCookies(con, result);
							
								// A 302 is accepted only with NSC_AAAC present and NSC_EPAC
								// absent; any other cookie mix is unexpected.
								if((result.get_nsc_aaac_cookie() != null) && (result.get_nsc_epac_cookie() == null))
								{
									Log.v(tag, "All cookies detected - moving to final auth");
									
									// Move immediately to final phase of auth 
									coreCommonAuth(con, result, result.getCookies());
								}
								else
								{
									Log.v(tag, "Received 302 response but no cookies");
									result.setTaskResult(AgAuthTaskResult.StatusUnexpectedResponse);
								}
							}
							else
							{
								Log.v(tag, "Received invalid response code " + responseCode);
								result.setTaskResult(AgAuthTaskResult.StatusUnexpectedResponse);
							}
						}
						else
						{
							// User cancelled authentication
							Log.v(tag, "User cancelled form");
							result.setTaskResult(AgAuthTaskResult.StatusUserCancelled);
						}
					}
				}
				else
				{
					// Unexpected form data 
					Log.v(tag, "Unexpected number of form elements found - aborting");
					result.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUnexpectedResponse);
				}
				
				
			} 
			catch (ParserException e) 
			{
				e.printStackTrace();
				result.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUnexpectedResponse);
			} 
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
				result.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUnexpectedResponse);
			} 
			catch (MalformedURLException e) 
			{
				e.printStackTrace();
				result.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusInvalidAddress);
			} catch (IOException e) {
				e.printStackTrace();
				result.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusIoException);
			}
		}
	}

	/**
	 * Reduces the form's action attribute to a path starting with "/". An absolute URL keeps only
	 * URL.getFile(), which is the path plus any query. A relative value such as "cgi/dlge" fails
	 * URL parsing and becomes "/cgi/dlge".
	 */
	private String getFormPostTarget(FormTag formTag) 
	{
		String action = formTag.getAttribute("action");
		String postRelativePath = null;
		
		// We could receive an absolute URI here so we need to normalise it
		try 
		{
			URL actionUrl = new URL(action);
			String actionPath = actionUrl.getFile();
			postRelativePath = actionPath;
		} 
		catch (MalformedURLException e1) 
		{
			// Action was a relative path
			postRelativePath = action;
		}
		
		// Prefixes a slash only when one is missing, so "/cgi/dlge" is left as is.
		if(postRelativePath.charAt(0) != '/')
			postRelativePath = "/" + postRelativePath;
		
		return postRelativePath;
	}

	/**
	 * Returns the text of the DIV whose id is "dialogueStr", or null if there is none. If several
	 * match, the last one wins.
	 */
	private String getFormCaption(NodeList divNodes) 
	{
		String caption = null;
		
		for(int i =0;i<divNodes.size();i++)
		{
			Div divTag = (Div)(divNodes.elementAt(i));	
			if("dialogueStr".equals(divTag.getAttribute("id")))
			{
				// Normalises the text: line breaks are removed, whitespace is trimmed, one
				// trailing colon is dropped, and a period is added if missing. For example, "Enter
				// PIN:\r\n" becomes "Enter PIN.".
				caption = divTag.getStringText();
				caption = caption.replaceAll("\n", "");
				caption =caption.replaceAll("\r", "");
				caption = caption.trim();
				if(caption.endsWith(":"))
					caption = caption.substring(0, caption.length() - 1);
				if(false == caption.endsWith("."))
					caption = caption + ".";
			}
		}
		
		return caption;
	}

	/**
	 * Builds a form-encoded body with a single field. For example, "a b&c" becomes
	 * "response=a+b%26c".
	 */
	private char[] buildPostStringForAgee(String userResponse) throws UnsupportedEncodingException 
	{			
		String postStr = "response=" + URLEncoder.encode(userResponse,"UTF-8"); 		
		return postStr.toCharArray();
	}

	/**
	 * Used when the gateway answers 200 with a session cookie: the config path is read from this
	 * response's HTML and prefixed with m_address. If no path is found, the status is
	 * StatusConfigXmlPathNotDetermined.
	 */
	private void coreCommonAuth81Gateway(HttpsURLConnection con,
			AgAuthResult result)
	{
		// We've already received all cookies necessary (any/all (dlge, aaac, epac)) - no need to decompose data here as we have no user input to gather
		String configXmlRelativePath = extractRedirectFromHtml(con);
		
		if(configXmlRelativePath != null)
		{
			Log.v("coreCommonAuth81GatewayWithAuthentication", "Authentication successful: config.xml path:" + configXmlRelativePath);
			result.setConfigXmlPath(m_address + configXmlRelativePath);
			result.setTaskResult(AgAuthTaskResult.StatusSuccess);
		}
		else
		{
			Log.v("coreCommonAuth81GatewayWithAuthentication", "Failed to extract config.xml from HTML");
			result.setTaskResult(AgAuthTaskResult.StatusConfigXmlPathNotDetermined);
		}
	}
	
	/**
	 * Fills three named slots from this response's cookies through the inherited getCookies. It
	 * then overwrites all three stored values on the result with whatever the slots hold, so each
	 * call reflects only the latest response.
	 */
	private void getEntEditionCookies(HttpsURLConnection con,
			AgAuthResultEntEdition result) 
	{	
		CookieKeyValuePair cookies[] = new CookieKeyValuePair[3];
		cookies[0] = new CookieKeyValuePair(NSC_AAAC_COOKIE);
		cookies[1] = new CookieKeyValuePair(NSC_EPAC_COOKIE);
		cookies[2] = new CookieKeyValuePair(NSC_DLGE_COOKIE);
		getCookies(con, cookies);
		
		result.set_nsc_aaac_cookie(cookies[0].getValue());
		result.set_nsc_epac_cookie(cookies[1].getValue());
		result.set_nsc_dlge_cookie(cookies[2].getValue());
	}
	
	/**
	 * Follows the login redirect with the session cookies and reads the config.xml path from the
	 * resulting page. If the redirect points to the post-login analysis page, it first posts to
	 * EPASKIP_PATH and follows that redirect too. Failure branches only log and leave the caller's
	 * preset status unchanged.
	 */
	private void coreCommonAuth(HttpsURLConnection con, AgAuthResultEntEdition result, CookieKeyValuePair[] cookies) throws MalformedURLException, IOException 
	{
		
		boolean bPostAuthEpa = false;
		String tag = "coreCommonAuthn";
		String redirectLocation = con.getHeaderField("location");
		Log.v(tag, "redirectLocation = " + redirectLocation + " performing GET on this URL");
		
		if(redirectLocation != null)
		{
			// Two redirect targets are recognised, and only the analysis page changes the flow.
			// Any other target is still fetched and treated like the normal path.
			if(redirectLocation.equalsIgnoreCase("/vpns/postepa.html"))
			{
				Log.v(tag, "Post EPA scans are enabled");
				bPostAuthEpa = true;
			}
			else if(redirectLocation.equalsIgnoreCase("/cgi/setclient?wica"))
			{
				Log.v(tag, "POST EPA scans are not enabled");
			}
			else
			{
				Log.v(tag, "received unexpected redirect URL of " + redirectLocation + " attempting to continue");
			}
			
			// con is reassigned, so later header and HTML reads use this response, not the
			// original 302.
			con = httpsGet(redirectLocation, cookies);
			int responseCode =  con.getResponseCode();
			Log.v(tag, "GET on " + redirectLocation +  " returned HTTP response code " + responseCode);
			
			if(responseCode == 200)
			{
				if(bPostAuthEpa)
				{
					Log.v(tag, "performing POST to " + EPASKIP_PATH );
						
					// Tell the server to skip EPA; it should then redirect us to config.xml
					con = httpsPost(EPASKIP_PATH, null, cookies);
					responseCode = con.getResponseCode();
					Log.v(tag, "POST to /epaskip returned response code " + responseCode);
						
					if(responseCode == 302)
					{
						// Get redirect location
						redirectLocation = con.getHeaderField("location");
						
						if(redirectLocation != null)
						{
							Log.v(tag, "Performing GET on " + redirectLocation);
						
							// GET config.xml
							con = httpsGet(redirectLocation, cookies);
							responseCode = con.getResponseCode();
							Log.v(tag, "GET returned response code " + responseCode);
						
							if(responseCode == 200)
							{
								// Parse the redirect page for the config.xml location
								String configXmlRelativePath = extractRedirectFromHtml(con);
							
								if(configXmlRelativePath != null)
								{
									Log.v(tag, "Authentication successful: config.xml path:" + configXmlRelativePath);
									result.setConfigXmlPath(m_address + configXmlRelativePath);
									result.setTaskResult(AgAuthTaskResult.StatusSuccess);
								}
								else
								{
									Log.v(tag, "Failed to extract config.xml from HTML");
								}									
							}
							else
							{
								Log.v(tag, "Received unexpected response code of " + responseCode);
							}
						}
						else
						{
							Log.v(tag, "Could not extract redirect location from 302 response");
						}
					}
					else
					{
						Log.v(tag, "https post to  /epaskip returned unexpected response");
					}
				}
				else
				{				
					// Parse the redirect page for the config.xml location
					String configXmlRelativePath = extractRedirectFromHtml(con);
					
					if(configXmlRelativePath != null)
					{
						Log.v(tag, "Authentication successful. Config.xml path is:" + configXmlRelativePath);
						result.setConfigXmlPath(m_address + configXmlRelativePath);
						result.setTaskResult(AgAuthTaskResult.StatusSuccess);
					}
					else
					{
						Log.v(tag, "Config.xml path not parsed out - error");
					}
				}
			}
			else
			{
				Log.v(tag, "Received unexpected response code");
			}
		}
		else
		{
			// We didn't get a redirect location back in the response
			Log.v(tag, "Failed to get redirect location from response");
		}
	}
}

/*
 * Authenticates against a standard-edition gateway over HTTPS: it fetches the root page, posts the
 * login string and treats the login as successful only when both the net6_cookie and
 * net6_user_session cookies come back. authenticate resolves the address, then hands off to
 * performAuthentication unless no gateway auth is configured. performAuthentication loops,
 * starting each pass from a fresh root GET, until neither a field swap nor a challenge handler
 * asks for another pass. RSA challenge pages are told apart by parsing their HTML, and the user is
 * asked for a PIN or tokencode through the callback handler that authenticate stores on the
 * instance. On success the result also carries the config.xml URL built from the gateway address.
 */
package com.pelvaro.client.accessgateway;

import android.util.Log;

import com.pelvaro.client.accessgateway.authentication.AgAuthResult;
import com.pelvaro.client.accessgateway.authentication.AgAuthResultStdEdition;
import com.pelvaro.client.accessgateway.authentication.AgRsaAuthnData;
import com.pelvaro.client.accessgateway.authentication.AgRsaDomainAuthnData;
import com.pelvaro.client.accessgateway.callbacks.GatewayUserInputCallbackHandler;
import com.pelvaro.client.httputilities.CookieKeyValuePair;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.InputTag;
import org.htmlparser.tags.ScriptTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class AgStdEdition extends AccessGateway
{
  /**
   * Cookie names passed to getCookies, which copies their values into the result; both must be
   * present for a full login.
   */
  public static final String NET6_USER_SESSION_COOKIE = "net6_user_session";
  public static final String NET6_COOKIE = "net6_cookie";
  /**
   * Default config path, appended to m_address when no user path is set, giving m_address +
   * "/Citrix/pnagent/config.xml".
   */
  public static final String CONFIGXMLPATH = "/Citrix/pnagent/config.xml";
  
  @Override
  public AgAuthResult authenticate(SSLSocketFactory sslSocketFactory, GatewayUserInputCallbackHandler pinTokencodeCallback)
  {
    String tag = "authenticate";
    Log.v(tag, "AGSE entry");
  	// The challenge handlers later read the callback from this field, so it must be stored before
  	// performAuthentication runs.
  	m_userInputCallback = pinTokencodeCallback;
    m_sslSocketFactory = sslSocketFactory;
   
    AgAuthResultStdEdition authResult = new AgAuthResultStdEdition();
    
    boolean bContinue = true;
    try
    {
      resolveAddressAndPath();
    } catch (MalformedURLException e1)
    {
      Log.v(tag,"Caught MalformedURLException");
      e1.printStackTrace();
      bContinue = false;
      authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusInvalidAddress);
    }

    // A resolve failure leaves bContinue false, so no request is made and no config path is set.
    if (bContinue)
    {
      if (m_agAuthMode == AccessGatewaySupport.AgAuthMode.GATEWAY_AUTH_TYPE_NONE)
      {
        authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusSuccess);
      }
      else
      {
        try
        {
          performAuthentication(authResult);
        }
        catch (MalformedURLException e)
        {
          authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusInvalidAddress);
          e.printStackTrace();
        }
        catch (IOException e)
        {
          authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusIoException);
          e.printStackTrace();
        }
      }
  
      // The config path is filled in only on success, including the no-auth case.
      if (AgAuthResult.AgAuthTaskResult.StatusSuccess == authResult.getTaskResult())
      {
        // m_userConfigXmlPath is compared with equals, so it must be non-null here.
        if (m_userConfigXmlPath.equals(""))
          authResult.setConfigXmlPath(m_address + CONFIGXMLPATH);
        else
          authResult.setConfigXmlPath(m_address + m_userConfigXmlPath);
        Log.v(tag, "configXmlPath = " + authResult.getConfigXmlPath());
      }
    }

    return authResult;
  }
  
  /**
   * IOExceptions other than the two caught below escape to authenticate, which maps them to
   * StatusIoException; an exception ends the loop because bRestartAuthn is still false when one is
   * thrown.
   */
  private void performAuthentication(AgAuthResultStdEdition authResult) throws IOException
  {
    String tag = "performAuthentication";
    boolean bRestartAuthn;
    // Limits the primary/secondary field swap to one attempt per call, so a misconfigured gateway
    // costs at most one extra pass.
    boolean bSwapped = false;
    do
    {
      // Reset each pass so another pass only happens when the swap branch or a challenge handler
      // explicitly asks for it.
      bRestartAuthn = false;
      try
      {
        // Always restart from a clean slate.
    		authResult.clearCookies();
    		
    		Log.v(tag, "Perfoming HTTPS GET OF ROOOT");
        HttpsURLConnection connection = httpsGet("/", null);
        int httpResponseCode = connection.getResponseCode();

        // First determine if we have a 200 response - 
        if(httpResponseCode == 200)
        {
          Log.v(tag, "HTTPS GET returned 200 status code - looking for pre-auth page");
          // Well we got a response of type 200 -- but what type of page was it
          // we need to know if it is a pre-auth page.
          if(!isPreAuthPage(connection))
          {
          	Log.v(tag, "performing HTTPS POST to " + m_address);
          	// Posts the credentials without session cookies, since cookies were cleared at the
          	// start of this pass.
          	connection = httpsPost(null, m_authnData.getHttpLoginString(AccessGatewaySupport.AgType.GATEWAY_TYPE_STANDARD), null);
            httpResponseCode = connection.getResponseCode();
      		
          	// If the server responded with 200 OK, we must retrieve the net6_cookie
          	// and net6_user_session cookies.
          	if(HttpURLConnection.HTTP_OK == httpResponseCode)
          	{
          		Log.v(tag, "HTTPS POST returned 200 OK, looking for cookies....");
          		
          		// Each cookie field becomes null when the response lacked that cookie, which
          		// drives the branch choice below.
          		getCookies(connection, authResult);

          		// If we have both cookies -- everything looks good.
          		if(null != authResult.get_net6_cookie() && 
          		  null != authResult.get_net6_user_session())
          		{
          		  Log.v(tag, "Authentication successful - received net6_cookie and net6_user_session");
          			authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusSuccess);
          		}
          		// Only the net6_user_session cookie: partial authentication. This is only
          		// expected when RSA is in use, in which case the RSA challenge form
          		// returned by the server is processed.
          		else if(null == authResult.get_net6_cookie() &&
          			      null != authResult.get_net6_user_session() )
          		{
          			// Only the two RSA modes can answer a challenge; the handler's return value
          			// decides whether the loop runs again.
          			if(m_agAuthMode == AccessGatewaySupport.AgAuthMode.GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID ||
          			   m_agAuthMode == AccessGatewaySupport.AgAuthMode.GATEWAY_AUTH_TYPE_RSA_SECURID_ONLY)
          			{
          			  Log.v(tag, "Partial authentication -- looks like a form was returned - processing form");
          			  bRestartAuthn = processServerChallenge(connection, authResult);
          			}
          			else
          			{
          			  Log.v(tag, "Partial authentication when RSA not in use - bad state, failing");
          				authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUnexpectedResponse);
          			}
          		}
          		else if (m_agAuthMode == AccessGatewaySupport.AgAuthMode.GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID &&
          		        !bSwapped)
          		{
          		  Log.v(tag, "Swapping primary and secondary auth for AGSE - might be a misconfigured gateway");
          			((AgRsaDomainAuthnData)m_authnData).swapPrimaryAndSecondaryFields();
          			bSwapped = true;
          			bRestartAuthn = true;
          		}
          		else
          		{
          			// The credentials were not accepted.
          		  Log.v(tag, "Cookies not returned - failing with auth failed");
          		  authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusAuthenticationFailed);
          		}
          	}
          	else
          	{
          	  Log.v(tag, "Post of credentials returned response code " + httpResponseCode + " when expecting 200 as valid response");
          	  authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUnexpectedResponse);
          	}
          }
          else
          {
          	// The generic pre-auth form was found.
          	Log.v(tag, "Detected pre-auth is in use");
          	authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusPreAuthEnabled);
      }
        }
        else
      	{
        	// The server responded with a response code different to 200 (OK).
          Log.v(tag, "HTTPS GET OF ROOT returned response code " + httpResponseCode);
          authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUnexpectedResponse);
      	}
      } catch (ProtocolException e)
      {
        Log.v(tag,"Caught ProtocolException");
        authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusProtocolException);
        e.printStackTrace();
      } catch (UnsupportedEncodingException e)
      {
        Log.v(tag,"Caught UnsupportedEncodingException");
        // An unsupported encoding is reported as an invalid address, not as an I/O error.
        authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusInvalidAddress);
        e.printStackTrace();
      }
    } while (bRestartAuthn);
  }

  /**
   * Parses the partial-authentication page from the login POST and dispatches to the matching
   * handler; any exception ends the loop with a failure status, because the restart flag stays
   * false.
   */
  private boolean processServerChallenge(HttpsURLConnection connection, AgAuthResultStdEdition authResult)
  {
    String tag = "startAgSeFormProcessing";
    boolean bRestartAuthn = false;
    
    try
    {
      int responseType = determineResponseType(connection);
      
      switch(responseType)
      {
        // Type codes come from determineResponseType: 1 for PIN fields, 2 for tokencode fields, 0
        // when neither is found.
        case 1: /* new PIN request form */
        {
        	Log.v(tag,"Detected new PIN request page");
        	bRestartAuthn = handleNewPinRequest(authResult);
          break;
        }
        
        case 2: /* Next TOKENCODE response page */
        {
        	Log.v(tag, "Detected next tokencode request page");
        	bRestartAuthn = handleNextTokencodeRequest(authResult);
          break;
        }
        
        default:
        {
        	Log.v(tag,"This is neither a next tokencode nor a new PIN request - failing");
          authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUnexpectedResponse);
          break;
        }
      }
    } catch (ParserException e)
    {
      e.printStackTrace();
      authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUnexpectedResponse);
    
    } catch (MalformedURLException e)
    {
      e.printStackTrace();
      authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusInvalidAddress);
      
    } catch (IOException e)
    {
      e.printStackTrace();
      authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusIoException);
    }
    return bRestartAuthn;
  }

  /**
   * Returns true as soon as any script block contains the exact text "var PIN_change_succeeded =
   * true"; spacing or case differences do not match.
   */
  private boolean isPinChangedSuccessfullyPage(HttpURLConnection connection) throws ParserException
  {
  	boolean bPinChanged = false;
  	Parser parser = new Parser(connection);
  	parser.setEncoding("UTF-8");
  	
  	NodeFilter filter = new NodeClassFilter(ScriptTag.class);
  	NodeList nodes = parser.extractAllNodesThatMatch(filter);
  	int nSize = nodes.size();
  	for(int i=0; i < nSize; i++)
  	{
  		ScriptTag script = (ScriptTag)nodes.elementAt(i);
  		String scriptString = script.getScriptCode();
  		if(scriptString.contains("var PIN_change_succeeded = true"))
  		{
  			bPinChanged = true;
  			break;
  		}
  	}
  	return bPinChanged;
  }
  
  /**
   * Scans input tags in document order and stops at the first one whose name matches either pair.
   * If a "pin" input comes before a "next_token" input, the result is 1, not 2. A page with no
   * matching input gives 0, which the caller treats as unexpected.
   */
  private int determineResponseType(HttpsURLConnection connection) throws ParserException
  {
    // we'll use this function to determine what HTML page we are dealing with
    int responseType = 0;
    Parser parser = new Parser(connection);
    
    NodeFilter filter = new NodeClassFilter(InputTag.class);
    NodeList nodes = parser.extractAllNodesThatMatch(filter);
    int nSize = nodes.size();
    for (int i = 0; i < nSize && responseType == 0; i++)
    {
      InputTag node = (InputTag) nodes.elementAt(i);
      String tagValue = node.getAttribute("name");
      // Input tags without a name attribute are skipped.
      if (tagValue == null)
        continue;

      if (tagValue.equalsIgnoreCase("next_token")
          || tagValue.equalsIgnoreCase("verify_next_token"))
      {
        Log.v("determineResponseType", "Detected next tokencode request");
        responseType = 2;
      }
      else if (tagValue.equalsIgnoreCase("pin") || 
               tagValue.equalsIgnoreCase("verify_pin"))
      {
        Log.v("determineResponseType", "Detected new pin page");
        responseType = 1;
      }
    }

    return responseType;
  }
  
  /**
   * Unlike the PIN handler, this one defaults to restarting. A non-200 reply or missing cookies
   * leads to a fresh pass from the root GET, with cookies cleared; only success or a cancelled
   * dialog ends the loop.
   */
  private boolean handleNextTokencodeRequest(AgAuthResultStdEdition authResult)
      throws MalformedURLException, IOException
  {
    String tag = "handleNextTokencodeRequest";
    boolean bRestartAuthn = true;
    // Captures the cookies from the first login POST before the new POST, which then overwrites
    // them through getCookies.
    CookieKeyValuePair[] sessionCookie = authResult.getCookies();

    if(m_userInputCallback.displayNextTokencodeDialog())
    {
    	String nextTokencode = m_userInputCallback.getNextTokencode();
    	// The same tokencode fills both next_token and verify_next_token; see
    	// buildNextTokencodeString.
    	char[] newTokencodeString = buildNextTokencodeString(nextTokencode);
    	
    	HttpsURLConnection connection = httpsPost(null, newTokencodeString, sessionCookie);
    	int httpResponseCode = connection.getResponseCode();
    	
    	if(HttpURLConnection.HTTP_OK == httpResponseCode)
    	{
    		Log.v(tag, "POST of new tokencode returned 200 OK response code");
  		
    		getCookies(connection, authResult);
  		
  		if(authResult.get_net6_cookie() != null &&
  		   authResult.get_net6_user_session() != null)
  		{
  			Log.v(tag, "Authentication succeeded after next tokencode request");
  			// The gateway accepted the next_token and handed out cookies
  			// for authentication.
  			authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusSuccess);
  			bRestartAuthn = false;
  		}
  		else
  			{
  			  Log.v(tag, "Not all cookies were returned-expecting all cookies by this stage");
  			}
    	}
    	else
    	{
    		Log.v(tag, "POST of new tokencode returned invalid response of " + httpResponseCode + " restarting authn");
    	}
    }
    else
    {
      Log.v("handleNextTokencodeRequest", "User cancelled dialog");
      authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUserCancelled);
  		bRestartAuthn = false;
    }
    return bRestartAuthn;
  }

  /**
   * Stores the tokencode the user enters after a PIN change in the authentication data and asks
   * for a restart, so the next pass logs in again from the root GET; a cancel returns false with
   * StatusUserCancelled.
   */
  private boolean getNextTokencodeAfterPinChangedSuccessfully(AgAuthResultStdEdition authResult)
  {
  	String tag = "handleNextTokencodeAfterPinChange";
  	boolean bRestartAuth = false;
  	
  	if(m_userInputCallback.displayPinChangedSuccessfullyNextTokencodeDialog())
  	{
  		String nextTokenCode = m_userInputCallback.getNextTokencode();
  		
  		// Any authentication data that is not an AgRsaAuthnData is cast to AgRsaDomainAuthnData.
  		if(m_authnData instanceof AgRsaAuthnData)
  			((AgRsaAuthnData)m_authnData).setTokenCode(nextTokenCode);
  		else
  			((AgRsaDomainAuthnData)m_authnData).setTokenCode(nextTokenCode);
			Log.v(tag, "Got next tokencode will restart login process with new tokencode");
			bRestartAuth = true;
  	}
  	else
  	{
			Log.v(tag, "User cancelled dialog - ending");
  		authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUserCancelled);
  	}
  	return bRestartAuth;
  }
  
  /**
   * Returns true to restart when the gateway rejected the new PIN, so the user is prompted again
   * on a later pass. Returns false with StatusUnexpectedResponse for a non-200 reply, and false
   * with StatusUserCancelled when the dialog is cancelled.
   */
  private boolean handleNewPinRequest(AgAuthResultStdEdition authResult)
      throws MalformedURLException, IOException, ParserException
  {
    boolean bRestartAuthentication = false;
    String tag = "handleNewPinRequest";
    CookieKeyValuePair[] sessionCookie = authResult.getCookies();
    
    if(m_userInputCallback.displayNewPinDialog())
		{
      char[] newPin = m_userInputCallback.getNewPin();
      char[] newPinSubmitString = buildNewPinString(newPin);

      // Now post this back to the server -- note that we need to use 
      // the session cookie values when sending this request.
      HttpsURLConnection connection = httpsPost(null, newPinSubmitString, sessionCookie);
      int httpResponseCode = connection.getResponseCode();

      // If we get an OK Response we now need to verify that the PIN was indeed 
      // changed successfully.
      if (HttpURLConnection.HTTP_OK == httpResponseCode)
      {
        Log.v(tag, "Received 200 OK response code from post of new PIN - checking to see whether PIN was successfully changed");
        // Parses the body of the POST response, not the earlier challenge page.
        if (isPinChangedSuccessfullyPage(connection))
        {
        	Log.v(tag, "PIN was successfully changed - now need to get the next tokencode and relogin");
					bRestartAuthentication = getNextTokencodeAfterPinChangedSuccessfully(authResult);
        }
        else
        {
          Log.v(tag, "NEW PIN was not accepted - failing - trying again");
          bRestartAuthentication = true;
        }
      }
      else
      {
        Log.v(tag, "POST of new PIN returned response code " + httpResponseCode + " when expecting 200 as valid response");
        authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUnexpectedResponse);
      }
		}
    else
    {
      Log.v("handleNewPinRequest", "User cancelled dialog");
      authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUserCancelled);
    }
    
    return bRestartAuthentication;
  }

  /**
   * Fills both pin and verify_pin with the same value, inserted unchanged into the form body; PIN
   * "1234" gives "...&pin=1234&verify_pin=1234&bgLogin=Log+On".
   */
  private char[] buildNewPinString(char[] newPin)
	{
		String newPinAsString = new String(newPin);
		String newPinString = "LoginType=Explicit&partial_authentication_cookie=&pin=%s&verify_pin=%s&bgLogin=Log+On";
		return String.format(newPinString, newPinAsString, newPinAsString).toCharArray();
	}
  
  /**
   * Same shape as the PIN string; tokencode "567890" gives
   * "...&next_token=567890&verify_next_token=567890&bgLogin=Log+On".
   */
  private char[] buildNextTokencodeString(String nextTokencode)
  {
  	String nextTokencodeString = "LoginType=Explicit&partial_authentication_cookie=&next_token=%s&verify_next_token=%s&bgLogin=Log+On";
  	return String.format(nextTokencodeString, nextTokencode, nextTokencode).toCharArray();
  }
  
  /**
   * Matches "prescan" in any script block, ignoring case. A parse error is swallowed and yields
   * false, so the caller goes on to post credentials.
   */
  private boolean isPreAuthPage(HttpsURLConnection connection)
  {
    boolean bResult = false;
    try
    {
    	Parser parser = new Parser(connection);
      
      NodeFilter filter = new NodeClassFilter(ScriptTag.class);
      NodeList nodes = parser.extractAllNodesThatMatch(filter);
      int nSize = nodes.size();
      for(int i=0;!bResult && i < nSize; i++)
      {
        ScriptTag tag = (ScriptTag)nodes.elementAt(i);
        String scriptString = tag.getScriptCode();
        if(scriptString.toLowerCase().contains("prescan"))
        {
          // we have found the pre-auth script
          bResult = true;
        }
      }
    } catch (ParserException e)
    {
      e.printStackTrace();
    }
    return bResult;
  }
  
  /**
   * Array positions matter: index 0 is net6_cookie and index 1 is net6_user_session, copied by
   * position after the two-argument getCookies fills them from the response.
   */
  private void getCookies(HttpsURLConnection connection, AgAuthResultStdEdition authResult)
  {
    CookieKeyValuePair[] cookieData = new CookieKeyValuePair[] {
				new CookieKeyValuePair(NET6_COOKIE),
				new CookieKeyValuePair(NET6_USER_SESSION_COOKIE)
    };
		        	
    getCookies(connection, cookieData);
		authResult.set_net6_cookie(cookieData[0].getValue());
		authResult.set_net6_user_session(cookieData[1].getValue());
  }
}
